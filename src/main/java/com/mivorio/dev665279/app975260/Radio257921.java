/*
 * Drives a radio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and steers playback by sending action intents to a bound AudioService,
 * while a bound AudioCacheService tracks downloads. Loading, expanding and saving go out as
 * intents to Radio257921_PlaylistManager, and the results come back as local broadcasts;
 * PlaylistManagerReceiver handles them by replacing the shared playlist field and syncing it into
 * the service. onStart binds both services and registers the receivers, and onStop unbinds and
 * unregisters them, so service-dependent paths test audioService first. Track context-menu choices
 * lead to playback, cache, share, track-info and system-sound actions, the last through permission
 * round trips.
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
 * The activity implements the click, row-click and row-menu callbacks itself, so refreshTrackList
 * creates PlaylistAdapter with this activity in all three listener roles.
 */
public class Radio257921 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Static, so one helper serves every instance of this activity; the code here uses it only to
     * answer isParentReachable.
     */
    private static MivorioActivity.ActivityHelper mivorioHelper = new MivorioActivity.ActivityHelper();
    /**
     * Assigned in onCreate and then dereferenced without null checks in playTrack and in the
     * prev/next handlers, so those paths depend on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    /**
     * Kept as a field so commonSavePlaybackState can read the first fully visible row and
     * refreshTrackList can scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Set together with pendingItemIndex before a WRITE_SETTINGS or storage permission round trip
     * and read back when the result arrives. It holds 1, 2 or 3 (ringtone, notification, alarm),
     * and -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * The track position chosen in the context menu. The callers pass the item id here, and
     * onRequestPermissionsResult hands it to setAsSound as the position.
     */
    private int pendingItemIndex = -1;
    /**
     * Tint for the control icons and text; applyThemeColors overwrites it with either the supplied
     * text color or one resolved from the toolbar theme attribute.
     */
    private int toolbarThemeColor = -536870913;
    /**
     * Set by applyThemeColors to the toolbar theme's accent color, falling back to
     * toolbarThemeColor when the theme attribute cannot be resolved.
     */
    private int actionThemeColor = -536870913;
    /**
     * True from the moment a bind to AudioService is requested until onStop unbinds, so onStart
     * does not issue a second bind while the first connection is still pending.
     */
    private boolean bindRequested = false;
    /**
     * These three flags gate both the context-menu entries added in onCreateTrackMenu and the
     * matching branches in onContextItemSelected, so no sound change can start while the flag for
     * that sound is false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Gates the per-track share entry and its handler; shareMenuVisible controls the toolbar share
     * item separately.
     */
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the refresh item. It is set for expandable playlists
     * and carried across recreation in the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a request to show refresh progress that came before the menu item existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is found.
     */
    private boolean progressWhenReady;
    /**
     * Null whenever the refresh item is absent, which is how showRefreshAction and
     * hideRefreshAction know whether to defer or skip.
     */
    private MenuItem refreshMenuItem;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh creation.
     * Whichever of onServiceConnected or refreshTrackList first sees both a playlist and a service
     * consumes it and resets it to -1, so it starts playback at most once.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * True on a fresh launch that did not come from a notification. It asks for track 0 to start
     * once the playlist and the service are both present, and it is cleared after that single
     * attempt.
     */
    private boolean autoPlayOnStart;
    /**
     * Resolved once in onCreate and used to build the fallback share text when no track
     * description is available.
     */
    int appNameId = -1;
    /**
     * True when the track resources describe a playlist that the manager service must expand. It
     * switches the activity to file-based loading, to saving in onStop and to refreshing in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * One app-local broadcast manager, used to register and unregister all three receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The activity's copy of the playlist. Manager broadcasts replace it, and it may become the
     * very object the service holds, so mode and index changes made here can also reach the
     * service's playlist.
     */
    private Playlist playlist;
    /**
     * The receiver fields are non-null only between onStart and onStop; onStart's null checks use
     * this to register each receiver once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Obtained in onServiceConnected and nulled in onDestroy. Most methods test it for null
     * because the bind completes asynchronously, some time after onStart.
     */
    private AudioService audioService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheLoader pendingLoad;
    /**
     * Present once the cache service connects. The cache menu actions call it directly when it is
     * present and otherwise fall back to intents sent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * Tracks the cache binding so onStart binds once and onStop unbinds only when bound;
     * PlaylistManagerReceiver also checks it before starting a cache sync.
     */
    private boolean cacheServiceBound;
    private boolean shareMenuVisible = true;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainedInstance;
    /**
     * View caches looked up lazily; onStop nulls trackTitleView and seekBar so that the next use
     * looks them up again.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * The last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * True while the track info dialog (id 2) should be visible. Its OK button and cancel listener
     * clear it, and onCreate uses it to load the playlist with no age limit.
     */
    boolean showingTrackInfo;
    /**
     * The inflated body of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog; showTrackInfo resets it to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * Text sections of the info dialog; onPrepareDialog hides the heading, line and text of any
     * section whose string is null or empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * The running info lookup started in onPrepareDialog. It is cancelled when the progress dialog
     * is cancelled or the activity is destroyed, and showTrackInfo clears it.
     */
    TrackInfoTask pendingTask;
    /**
     * The item whose info is being fetched. It is parcelled into the saved state so that a
     * recreated activity knows a lookup was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * A location compared against stream items in onPrepareDialog: when an item's uri equals it,
     * no stream lookup runs and empty info is shown. It is volatile so that a write from another
     * thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * A single reusable Toast, so a new shuffle or repeat message replaces the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Background color last supplied by onToolbarSwatchReady; a callback color of -1 leaves it
     * unchanged.
     */
    private int toolbarColor;
    /**
     * At most one sync is kept: startCacheSync cancels the previous task, and onStop cancels the
     * current one.
     */
    private Radio257921.CacheSyncTask syncTask;
    /**
     * Set by the connection callbacks and cleared in onStop after unbinding; playTrack uses it to
     * decide whether it must bind before the service can be reached.
     */
    private boolean audioServiceBound = false;
    /**
     * Looked up in onCreate and again, lazily, in updatePlayButtons if still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Phase of the paused-time blink: true means the next tick shows the time text, and false
     * means it hides it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation read in onCreate; it stays -1 until then.
     */
    private int rotation = -1;
    /**
     * On connect it adopts or seeds the service playlist and then runs any pending auto-play. The
     * order matters because the auto-play decision compares the activity's playlist with the
     * service's.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // The service object comes from the binder's serviceRef; get() may yield null, which
            // is why the later steps test audioService again.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            audioServiceBound = true;

            // Now that the service is connected, refresh the UI state
            refreshNowPlaying();
            // The elapsed time blinks while paused, so a reconnect to a service that is paused on
            // this playlist restarts the blink.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinkTimer != null) {
                    progressBlinkTimer.start();
                }
            }
            // If the activity has a local copy of the playlist, make sure the service has it too
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A missing or empty service playlist is seeded with ours, with autoplay off, so a
                // later play intent has a list to play without playback starting now.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Same playlist, use service version
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // Pointing the adapter at the service's instance keeps the list's markers in
                    // step with the object the service uses.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // If there is a track to auto-play on start, do so now
                boolean mayAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // Auto-play runs only when the service is stopped, or paused on a different
                // playlist. For example, a service paused on this same playlist gives mayAutoPlay
                // false, so reconnecting never overrides that pause. Both flags are cleared
                // whether or not playback started.
                if (autoPlayTrackIndex >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    // There is no track to auto-play but there was a request to play the
                    // first track
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the flag keeps onStop from calling unbindService for a connection that is
            // already gone.
            audioServiceBound = false;
        }
    };
    /**
     * Points the cache service at its data file, asks it to load this activity's cache record
     * file, then starts a sync of the playlist's cache states.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio257921_cache.dat");
            // The sync starts right after the load request. PlaylistManagerReceiver starts another
            // whenever a new playlist arrives while bound, and each start cancels the previous
            // task.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingLoad = null;
        }
    };
    // Toggles the visibility of the elapsed time text while playback is paused
    private BlinkTimer progressBlinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // blinkVisible holds the phase for the coming tick, so successive ticks alternate
                // VISIBLE and INVISIBLE.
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
     * Refreshes the seek bar and elapsed time from the service, then reposts itself after 1000 ms
     * only while the service reports playing, so a pause or stop ends the loop on its own.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means the service has none, and the text falls back to
                    // 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar only the time text is updated. The repost then goes
                    // through timeCurrentView, the same view refreshNowPlaying and onStop use to
                    // add and remove this callback.
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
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

    /**
     * Hook the base class calls to install the audio_main layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Names of parent activity classes, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return mivorioHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257921_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Lower-cases the type string and appends the suffix, giving radio_event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Resolves the tint and accent colors, then applies the tint to the play, pause and stop icons
     * and to the title and time text. A color of -1 means use the toolbar theme's text color; if
     * that theme attribute resolves to 0, toolbarThemeColor keeps its previous value. onCreate
     * calls this with -1, and onToolbarSwatchReady calls it with the swatch text color.
     */
    private void applyThemeColors(int color) {
        // The value -1 indicates that no theme color was supplied so use
        // the toolbar theme
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                toolbarThemeColor = color;
            }
        } else {
            toolbarThemeColor = color;
        }

        // Default the action theme to the toolbar theme in case it isn't found
        actionThemeColor = toolbarThemeColor;

        // The accent lookup runs whether or not a color was supplied, so actionThemeColor follows
        // the theme accent whenever the attribute exists.
        int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            actionThemeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), toolbarThemeColor);
        }

        // Each view is looked up and null-checked because the controls come from a stub that may
        // not have inflated.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(toolbarThemeColor);
        }
        TextView timeDisplay = (TextView) findViewById(R.id.time_current);
        if (timeDisplay != null) {
            timeDisplay.setTextColor(toolbarThemeColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the toolbar menu from radio_list_options_menu, then removes or adjusts items
     * according to the activity's flags before handing the menu to the base class.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        // Inflate the playlist options menu
        mi.inflate(R.menu.radio_list_options_menu, menu);
        // When enabled, the share item is forced into the toolbar with a fixed icon; otherwise it
        // is removed entirely.
        if (shareMenuVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is stored for showRefreshAction and hideRefreshAction, and a progress
        // request made before the menu existed is replayed here through progressWhenReady.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * resultSet true marks an item as fully handled here. Everything else also goes to the base
     * class, including shuffle after its mode is applied and repeat when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean resultSet = false;
        int itemId = item.getItemId();
        switch (itemId) {

            case R.id.goto_current_track:
                commonGoToCurrentTrack();
                resultSet = true;
                break;
            // Stop is sent as an intent carrying the service's own stop action rather than as a
            // direct method call.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                resultSet = true;
                break;
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on: {
                // shuffle_mode_on maps to SHUFFLE and shuffle_mode_off to SEQUENTIAL; the null
                // message means no toast.
                Playlist.ShuffleMode mode = (itemId == R.id.shuffle_mode_on) ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, /*message*/null);
                resultSet = false;
                break;
            }
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                // Repeat choices apply only when a playlist exists: repeat_mode_single gives
                // ONE_TRACK, repeat_mode_all gives ALL_TRACKS, and any other gives OFF.
                if (playlist != null) {
                    Playlist.RepeatMode mode;
                    if (itemId == R.id.repeat_mode_single) {
                        mode = Playlist.RepeatMode.ONE_TRACK;
                    } else if (itemId == R.id.repeat_mode_all) {
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                    } else {
                        mode = Playlist.RepeatMode.OFF;
                    }
                    setRepeatMode(mode, null);
                    resultSet = true;
                }
                break;
            // The share text prefers the service's now-playing text, skipping the no_track
            // placeholder, and appends the uri for remote items. For example, text X with remote
            // uri U gives listening_to(X), a space, then U. Without a service track it describes
            // the playlist's current item, and the app name is the last fallback.
            case R.id.share:
                String listeningToMessage = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        listeningToMessage = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningToMessage.length() > 0) {
                            listeningToMessage += " ";
                        }
                        listeningToMessage += currentItem.uri;
                    }
                } else if (playlist != null) {
                    // -1 means the playlist has no current item, so the message stays empty and
                    // the app-name fallback applies.
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        listeningToMessage = buildListeningText(currentItem);
                    }
                }
                if (listeningToMessage.length() == 0) {
                    listeningToMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningToMessage);
                startActivity(intent);
                resultSet = true;
                break;
            // Refresh saves the list position and playback state first, then asks the manager to
            // rebuild the playlist from the resources.
            case R.id.refresh:
                commonSavePlaybackState();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                resultSet = true;
                break;
            default:
                break;
        }

        if (resultSet) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Creates a String containing a concatenated listening-to message with a description of
     * the given item.
     *
     * @param item The AudioItem used to build the resulting string
     * @return The String containing a description of the item
     */
    private String buildListeningText(AudioItem item) {
        String listeningToItemText = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemAlbum = item.album;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                String itemArtist = item.artist;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                String itemYear = item.year;
                boolean hasYear = itemYear != null && itemYear.length() > 0;
                // Album, artist and year go in parentheses, separated by commas, with empty ones
                // skipped. For example, title T with album A, no artist and year Y gives T (A, Y),
                // and title T with only artist B gives T (B).
                if (hasAlbum || hasArtist || hasYear) {
                    itemTitle += " (";
                    if (hasAlbum) {
                        itemTitle += itemAlbum;
                        if (hasArtist) {
                            itemTitle += ", " + itemArtist;
                        }
                        if (hasYear) {
                            itemTitle += ", " + itemYear;
                        }
                    } else if (hasArtist) {
                        itemTitle += itemArtist;
                        if (hasYear) {
                            itemTitle += ", " + itemYear;
                        }
                    } else {
                        if (hasYear) {
                            itemTitle += itemYear;
                        }
                    }

                    itemTitle += ")";
                }

                // Remote items get the uri after a space, so T (B) with uri U becomes T (B) U.
                if (item.isRemote()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    listeningToItemText = itemTitle + item.uri;
                } else {
                    listeningToItemText = itemTitle;
                }
            } else {
                // With no title, the uri alone describes the item. A null item, or a blank title
                // with a blank uri, leaves the inner text empty, and the listening_to wrapper is
                // still applied.
                String itemLocation = item.uri;
                if (itemLocation != null && itemLocation.length() > 0) {
                    listeningToItemText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningToItemText);
    }

    /**
     * Saves the list position and the playlist state
     */
    private void commonSavePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is saved, and NO_POSITION, meaning no row is fully
            // visible, is stored as 0; refreshTrackList scrolls back to this value.
            int visibleTrackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleTrackIndex == RecyclerView.NO_POSITION) {
                visibleTrackIndex = 0;
            }
            // getPreferences is the activity's own private file, separate from the shared player
            // prefs that hold the shuffle and repeat modes.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visibleTrackIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // continues.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets up the controls and the list, restores saved dialog and status state, and reads the
     * auto-play request. It then chooses how the playlist is obtained: built directly from
     * resources, loaded from file by the manager, or left to a manager operation already in
     * progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize the LocalBroadcastManager for the Activity
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257921_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // setInflatedId(View.NO_ID) leaves the inflated root's own id in place; if inflation
            // yields nothing, the stub is hidden.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The null checks let these lookups run repeatedly without harm; updatePlayButtons uses
        // the same lazy pattern.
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

        // A fixed size tells the RecyclerView that adapter changes do not alter its own
        // dimensions.
        recyclerView.setHasFixedSize(true);

        // Set the layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean gettingTrackInfo = false;

        // Restores the info state; a non-null GettingTrackInfo item means a lookup was running
        // before recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These flags restore the refresh-action state, so the menu built after recreation
            // shows the same progress.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean startedByNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra counts only on first creation, so a rotation does not start
            // the track again, and a launch from a notification turns off the play-first-track
            // default.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            startedByNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = savedInstanceState == null && !startedByNotification;

        // When the manager is idle, the activity decides the source itself; otherwise it waits for
        // the manager's broadcast and only restores the refresh indicator.
        if (!Radio257921_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio257921_track_types, R.array.Radio257921_track_files);
            // A fixed playlist is built synchronously from the four resource arrays, with repeat
            // OFF and the stored shuffle mode, and the list is shown at once.
            if (!playlistExpandable) {
                // Setup the playlist
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.path = "Radio257921/radio_playlist_975260_665279_257921";
                Playlist.PlaylistBuilder expander = pb.fromResources(this, R.array.Radio257921_track_files,
                        R.array.Radio257921_track_titles,
                        R.array.Radio257921_track_descriptions, R.array.Radio257921_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id here, and expandPlaylist uses the same
                // id.
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            } else {
                needRefreshAction = true;
                // The maximum age passed is 0 while a track info lookup or dialog is pending, and
                // otherwise 24*60*60*1000 = 86,400,000 ms, one day.
                loadPlaylist(gettingTrackInfo || showingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            }
        } else {
            // While the manager is busy, the expandable flag is recomputed only on a fresh start,
            // and after recreation the saved values stand. The playlist field stays null until a
            // manager broadcast supplies one.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio257921_track_types,
                        R.array.Radio257921_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio257921_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Routes the hardware volume keys to the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            rotation = disp.getRotation();
        }

        // -1 asks applyThemeColors to take its colors from the toolbar theme; onToolbarSwatchReady
        // later reapplies them with the swatch colors.
        applyThemeColors(-1);
    }

    /**
     * Binds to AudioService and AudioCacheService and registers the three local receivers. Each
     * step is guarded so repeated starts neither double-bind nor double-register, and onStop
     * undoes each one.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackSource = PodcastPreferences.getPlayerType(this);

        /*
         * Unless we are currently bound or binding, bind to the audio service.
         */
        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;
            // The START action and player type 3 ride on the bind intent; player type 3 is the
            // value this activity puts on every play intent and service assignment.
            Intent startIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are registered with the LocalBroadcastManager, so only broadcasts sent
        // through that manager inside this app reach them.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev665279.app975260.Radio257921.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev665279.app975260.Radio257921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev665279.app975260.Radio257921.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev665279.app975260.Radio257921.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev665279.app975260.Radio257921.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Brings the title, time and buttons up to date if the service is already bound; on a
        // fresh bind, onServiceConnected repeats this step.
        refreshNowPlaying();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads the banner into the same container when the base class signals a delayed ad
        // load.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info lookup and drops the pending item and the service reference before
     * the base teardown.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save our current position in the playlist
        commonSavePlaybackState();

        retainedInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only expandable playlists refresh on return: an EXPANDED status reruns the expansion, a
     * SAVED status loads the file with a one-day maximum age of 86,400,000 ms, and other statuses
     * leave the current list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            /*
             * Refresh playlist
             */
            PlaylistStatus status = Radio257921_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then tears
     * down what onStart set up, along with the progress and blink loops.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio257921_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // bindRequested is cleared only together with an actual unbind, so the next onStart can
        // bind again.
        if (audioServiceBound) {
            // Detach from the audio service
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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

        // Removing the updater stops the one-second loop; nulling the view caches makes
        // setTrackTitle and the state receiver look the views up again.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;

        // The time text is forced visible so it is not left hidden mid-blink.
        if (progressBlinkTimer != null) {
            progressBlinkTimer.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
        hideRefreshAction();
    }

    /**
     * A color of -1 means the swatch had no background color. The text color is passed on, and
     * there -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys here must match those read in onCreate, including the LastBad7Html spelling.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing and its view exists;
        // otherwise no TrackInfoScrollY entry is written.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds the two managed dialogs: id 2 shows track info from the trackInfo fields, and id 3 is
     * an indeterminate progress dialog shown while a lookup runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes dialog 3, so a
                // later showDialog(3) builds a fresh one; with no task pending, the cancel does
                // nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = progressDialog;
                break;
            default:
                result = super.onCreateDialog(id);
        }
        return result;
    }

    /**
     * Runs before each showing. For id 2 it fills the sections; for id 3 it starts the lookup
     * whose listener later calls showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // A dialog 2 restored while showingTrackInfo is false is left unfilled.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (trackInfoTitleView != null) {
                String title;
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    title = trackInfoTitle;
                } else {
                    title = getString(R.string.track_has_no_title);
                }
                trackInfoTitleView.setText(title);
            }

            // Each optional section has a heading, a separator line and a text view that are shown
            // or hidden together, depending on whether its string is non-empty.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View lineSeparator = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (lineSeparator != null) {
                    lineSeparator.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (lineSeparator != null) {
                    lineSeparator.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            lineSeparator = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (lineSeparator != null) {
                    lineSeparator.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (lineSeparator != null) {
                    lineSeparator.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            lineSeparator = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (lineSeparator != null) {
                    lineSeparator.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (lineSeparator != null) {
                    lineSeparator.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (lineSeparator != null) {
                    lineSeparator.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (lineSeparator != null) {
                    lineSeparator.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            lineSeparator = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (lineSeparator != null) {
                    lineSeparator.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll restore is posted so it runs after the new text has been laid
                    // out, and only when a description is shown.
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
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (lineSeparator != null) {
                    lineSeparator.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // The kind of lookup depends on the item: live streams query stream info, assets read
            // file metadata, and other items are fetched remotely. An IOException or a missing
            // item is reported through a posted runnable.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose uri equals lastBadHtml, or which has no uri, skips the lookup
                    // and goes straight to showTrackInfo with empty info.
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingTrackItem = item;
                        Radio257921StreamInfoListener callback = new Radio257921StreamInfoListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        StreamInfo trackInfo = StreamInfo.empty();
                        showTrackInfo(item, trackInfo);
                    }
                } else {
                    pendingTrackItem = item;
                    Radio257921AssetInfoListener callback = new Radio257921AssetInfoListener(this, item);
                    if (item.isAsset()) {
                        MetadataTask task = new MetadataTask(callback);
                        pendingTask = task;
                        try {
                            // With playlist folder F and uri a.mp3, the asset opened is F/a.mp3; a
                            // null or empty folder leaves the uri as it is.
                            String assetName = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetName = assetFolder + "/" + assetName;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        } catch (IOException e) {
                            // On failure, both pending fields are cleared before the failure
                            // runnable is posted.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Radio257921AssetFailureRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (uiHandler != null) {
                // With no pending item, the missing-item runnable is posted, so its work runs
                // after onPrepareDialog returns.
                uiHandler.post(new Radio257921MissingItemRunnable(this));
            }
        }
    }

    /**
     * A null location counts as not different, which sends such items to the empty-info path.
     */
    private boolean isDifferentFromLastBad(String location) {
        return location != null && !location.equals(lastBadHtml);
    }

    /**
     * Control buttons. Play, pause and stop go to the service as intents. Previous and next go to
     * the service only when it holds this playlist, and otherwise move the activity's own cursor.
     * The two indicators cycle the shuffle and repeat modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The activity's playlist is handed to the service before the play intent, so
                    // the TRACK_INDEX extra refers to this list; with no playlist the index sent
                    // is 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    int newTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    play.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", newTrack);
                    play.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                    startService(play);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    // Without a service on this playlist, the cursor moves locally and the list is
                    // redrawn so the highlighted row follows it.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, so it flips whatever getPlaylistMode reports.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or a null repeat mode counts as OFF. Each tap advances OFF to
                // ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF, with a toast
                // each time.
                Playlist.RepeatMode currentRepeatMode = playlist != null && playlist.repeatMode != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (currentRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Request codes 1, 2 and 3 map to sound types 1, 2 and 4, which getSoundTypeName reads as
     * ringtone, notification and alarm. pendingItemIndex carries the track position. Both pending
     * fields are cleared afterwards in every case, including unknown codes passed to super, so a
     * refused or dismissed prompt leaves nothing behind.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults array, which the system delivers when the request is
                // interrupted, is handled like a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Request code 50 comes from the WRITE_SETTINGS confirmation in requestWriteSettingsThenSet.
     * The permission is checked directly rather than through resultCode; if it is granted, the
     * storage step continues with the saved request code and position, and otherwise both pending
     * values are dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the system screen for the WRITE_SETTINGS permission
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestSoundPermissionThenSet(pendingRequestCode, pendingItemIndex);
                }
            } else {
                // The user did not grant WRITE_SETTINGS, so just clear pending items
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        // Every result, including code 50, is also passed on to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The menu item id is the track position, and the group id selects the action; an id of -1 or
     * an unknown group goes to the base class. Groups 1, 2, 3, 4 and 6 match the entries that
     * onCreateTrackMenu adds.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 14 and 15 both play the chosen position.
            case 14:
            case 15:
                playTrack(id);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 17:
                // Stop (17) and pause (16) act only when the service holds this playlist and the
                // chosen row is its current track, so choosing them on any other row does nothing.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 16:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 11:
                if (playlist != null) {
                    final AudioItem cacheItem = playlist.getItem(id);
                    // The PLAY intent is wrapped in a PendingIntent for the cache service to fire
                    // after the download. It carries a second PendingIntent that reloads the
                    // playlist JSON. Each one gets a fresh RequestCodes request code so it does not
                    // reuse an earlier PendingIntent. Without a bound cache service, the same
                    // request goes out as a DOWNLOAD intent.
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist cachePlaylist = playlist;
                        final String cacheTitle = cacheItem.title;
                        Intent precacheIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.PLAY", null, this, AudioService.class);
                        precacheIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", id);
                        precacheIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                        if (cachePlaylist != null) {
                            precacheIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID", cachePlaylist.id);
                        }
                        precacheIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX", Radio257921_PlaylistManager.getActionPrefix());
                        if (cacheTitle != null && !cacheTitle.isEmpty()) {
                            precacheIntent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", cacheTitle);
                        }
                        // A fixed list is saved here, as the load intent reads its file.
                        if (!playlistExpandable) {
                            savePlaylist();
                        }
                        Intent loadPlaylistIntent = Radio257921_PlaylistManager.buildLoadIntent(this, "Radio257921_playlist.json");
                        precacheIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                        // The PLAY wrapper uses the request code drawn first, so its slot differs
                        // from the load intent's, which drew the next code.
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, precacheIntent, 0);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                // A bound cache service receives the request directly, with touch
                                // false and autoplay true, and fires playIntent itself after the
                                // download.
                                audioCacheService.enqueueDownload(cacheItem.uri, /*touch*/false, /*autoplay*/ true, playIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", cacheItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT", playIntent);
                                startService(cacheIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            // A null PendingIntent leaves nothing to hand to the cache, so the
                            // user is told instead.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    // Plain download (12) follows the same eligibility rule as 11; without a bound
                    // service it sends a DOWNLOAD intent with AUTOPLAY false.
                    AudioItem cacheItem = playlist.getItem(id);
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(cacheItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", cacheItem.uri);
                            intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling (13) needs the bound cache service and has no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem cacheItem = playlist.getItem(id);
                    if (cacheItem != null) {
                        audioCacheService.cancelDownload(cacheItem.uri);
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    // Deleting (19) falls back to a DELETE intent when the cache service is not
                    // bound.
                    AudioItem cacheItem = playlist.getItem(id);
                    if (cacheItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(cacheItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", cacheItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case 18:
                // Reset (18) rewinds the service only if this row is its current track, and zeroes
                // stored progress when the cache is bound; the list is redrawn only if one of
                // these happened.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        changed = true;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(id), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 1:
                // Each sound group first makes sure of WRITE_SETTINGS and then of storage
                // permission; codes 1, 2 and 3 carry the row position through both round trips.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermissionThenSet(1, id);
                    } else {
                        requestWriteSettingsThenSet(1, id);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermissionThenSet(2, id);
                    } else {
                        requestWriteSettingsThenSet(2, id);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermissionThenSet(3, id);
                    } else {
                        requestWriteSettingsThenSet(3, id);
                    }
                }
                break;
            case 6:
                // Track info (6) stores the item, then showDialog(3) triggers onPrepareDialog,
                // which starts the lookup.
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(id);
                    if (cacheItem != null) {
                        cacheItem.type.isLiveStream();
                        pendingTrackItem = cacheItem;
                        showDialog(3);
                    }
                }
                break;
            case 4:
                // Share (4) builds a text-only ACTION_SEND from the row's description and shows a
                // toast when the playlist or item is missing.
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String listeningToMessage = buildListeningText(audioItem);
                            if (listeningToMessage.length() == 0) {
                                listeningToMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningToMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds entries whose group id selects the action in onContextItemSelected and whose item id is
     * the row position; nothing is added for an invalid position.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                String trackTitle = audioItem.title;
                menu.setHeaderTitle(trackTitle);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, the same check setAsSound applies again.
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Applies service broadcasts to the controls, ignoring all of them while the service does not
     * hold this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for anything
                // else.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing resets the display to 0:00 and shows the pause button ahead of
                    // playback; the blink is stopped only when the time view is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (progressBlinkTimer != null) {
                            if (timeCurrentView != null) {
                                progressBlinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        refreshNowPlaying();
                        updatePlayButtons(true);
                        if (progressBlinkTimer != null) {
                            if (timeCurrentView != null) {
                                progressBlinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused is the only state that starts the blink; Playing, Preparing and
                    // Stopped stop it.
                    case Paused:
                        updatePlayButtons(false);
                        if (progressBlinkTimer != null) {
                            progressBlinkTimer.start();
                        }
                        break;
                    // Stopped rewinds the display and clears any title other than the no_track
                    // message, for example an error text or the name of the track that just ended.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (progressBlinkTimer != null) {
                            if (timeCurrentView != null) {
                                progressBlinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // Clear any status text other than the "no track" message
                        String noTrackText = getString(R.string.no_track);
                        if (statusText != null && !statusText.equals(noTrackText)) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0 and shows 0:00.
                    int position = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track message. While stopped, non-empty text blanks
                // the title unless it currently shows no_track; for example, stopped with title
                // Song and new text Next gives an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        String noTrackText = getString(R.string.no_track);
                        if (statusText != null && !statusText.equals(noTrackText)) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
                // An error message replaces the title text, and a null message is ignored.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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
     * Receives manager results. A loaded or expanded playlist replaces the activity's list and is
     * synced into the service, a failed load falls back to expansion, and an expansion error stops
     * the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev665279.app975260.Radio257921.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sameList is computed before the field changes: it is true when the service has
                // no playlist or holds one matching the old list. It also implies audioService is
                // non-null, which guards the later setPlaylist call.
                boolean sameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Repeat resets to OFF and shuffle takes the stored mode, overwriting whatever the
                // loaded list carried.
                Playlist.RepeatMode prevRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode prevShuffleMode = getPlaylistMode();
                Playlist pl = Radio257921_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshTrackList();
                    if (cacheServiceBound) {
                        startCacheSync();
                    }

                    // The loaded list is saved back through the manager and then, if the service
                    // was on the same list, handed to it.
                    savePlaylist();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshNowPlaying();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinkTimer != null) {
                            progressBlinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev665279.app975260.Radio257921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load rebuilds the playlist from resources, and the PLAYLIST_EXPANDED
                // broadcast then delivers it.
                expandPlaylist();
            } else if ("com.mivorio.dev665279.app975260.Radio257921.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode prevRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode prevShuffleMode = getPlaylistMode();
                Playlist pl = Radio257921_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshTrackList();

                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh indicator is hidden even when the manager has no playlist to offer.
                hideRefreshAction();
            } else if ("com.mivorio.dev665279.app975260.Radio257921.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // STATUS must name a PlaylistStatus constant. Only ERROR_EXPANDING changes the
                    // UI, since it ends the refresh that the indicator was showing.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Carries the service's current position and state over to a newly loaded playlist
     * and hands it to the service.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's playlist does not match the activity's but is the same list
                // by isSameAs, the service's current track is located in the new list; an
                // unrelated service playlist makes the method return and leaves it untouched.
                if (!servicePlaylist.matches(playlist)) {
                    // The playlists aren't the same so leave the playlist and service alone.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int servicePositionIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is used only when it points at the item the service is
                    // actually on. Otherwise the item is searched for in the new list, first as an
                    // item and then by uri; for example, index 3 holding a different item than the
                    // service's current one triggers the search.
                    if (servicePositionIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePositionIndex), audioService.getCurrentItem())) {
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            servicePositionIndex = newPlaylist.indexOf(nowPlayingItem);
                            if (servicePositionIndex == -1) {
                                servicePositionIndex = newPlaylist.indexOfUri(nowPlayingItem.uri);
                            }
                        } else {
                            servicePositionIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(servicePositionIndex)) {
                        newPlaylist.setCurrentIndex(servicePositionIndex);
                    }
                }
                // The service's playback state is copied even when the indices already matched.
                newPlaylist.playbackState = audioService.getState();
            }
            // Any non-null new playlist reaches the service, including when the service had none.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void commonGoToCurrentTrack() {
        Toast.makeText(Radio257921.this, R.string.no_current_track,
                Toast.LENGTH_LONG).show();
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing freshEnoughMilliSecs as its
     * maximum age: 0 from onCreate while track info is pending, and 86,400,000 ms, one day,
     * otherwise. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long freshEnoughMilliSecs) {
        // Load the playlist
        Intent playlistLoadIntent = new Intent("com.mivorio.dev665279.app975260.Radio257921.PlaylistManager.action.LOAD", null,
                Radio257921.this, Radio257921_PlaylistManager.class);
        playlistLoadIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257921_playlist.json");
        playlistLoadIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", freshEnoughMilliSecs);
        startService(playlistLoadIntent);
    }

    /**
     * Called by the info listeners with the lookup result. It clears the pending task at once and
     * moves the dialog changes onto the UI thread.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo trackInfo) {
        pendingTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next lookup gets
                    // a fresh one.
                    removeDialog(3);

                    String newShoutcastInfoText;
                    final String lineSeparator = System.getProperty("line.separator");

                    // StreamInfo.empty() is compared by identity. With no stream data the title is
                    // just the item title and the shoutcast section stays empty and hidden.
                    if (trackInfo != null && trackInfo != StreamInfo.empty()) {
                        String titleText = trackInfo.getSongTitle();
                        // A non-empty song title is added after two line separators, so item title
                        // T and song S give T, a blank line, then S.
                        if (titleText.length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // The statistics block has five lines: online or offline by status != 0,
                        // current and unique listeners, peak listeners, maximum listeners, and
                        // bitrate.
                        newShoutcastInfoText = getString(trackInfo.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        newShoutcastInfoText = "";
                    }

                    trackInfoShoutcast = newShoutcastInfoText;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // the description comes from the item, and scrolling starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the activity's and the service's playlists and stores it under
     * PLAYLIST_MODE in the player prefs, where getPlaylistMode reads it; a null or empty message
     * shows no toast.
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
        SharedPreferences prefs = getPlayerPrefs();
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
     * Sets repeat through the service and on the activity's playlist, then stores it under
     * REPEAT_MODE in the player prefs; as with shuffle, a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlayerPrefs();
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
     * Reuses the single Toast, creating it on first use, so rapid toggles update one message
     * instead of stacking several.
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
     * statusText is stored even when the view is missing, so onSaveInstanceState keeps the text.
     * The view is looked up lazily because onStop and playTrack null the cache.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Looks the time view up on first use; when the controls were not inflated, the text is
     * dropped.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * True when the service holds a playlist that isSameAs the activity's, whatever the playback
     * state; the service broadcasts and most refresh paths depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * True only when the cache service is bound and a file exists at its cache path for this name;
     * a null or empty name gives false.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    // Checks the cache records of the playlist's items against the files on disk, in place of a
    // check that is still running
    private void startCacheSync() {
        // The activity reference is set before execute because doInBackground reads the activity's
        // fields on the worker thread.
        if (syncTask != null) {
            syncTask.cancel(true);
        }
        syncTask = new CacheSyncTask();
        syncTask.activity = this;
        syncTask.execute();
    }

    /**
     * Expands the refresh item's action view to show progress, or records the request in
     * progressWhenReady when the menu is not built yet.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears progressWhenReady in every case, so a deferred request is not replayed after the
     * operation has ended.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Seeds the manager with an empty playlist carrying this activity's path, modes and id, then
     * sends EXPAND with the four resource array ids and a request to save afterwards; the result
     * arrives as PLAYLIST_EXPANDED or ERROR. The seed is placed before the intent goes out, and
     * the refresh indicator starts last.
     */
    private void expandPlaylist() {
        Intent playlistExpandIntent = new Intent("com.mivorio.dev665279.app975260.Radio257921.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio257921_PlaylistManager.class);
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.path = "Radio257921/radio_playlist_975260_665279_257921";
        pb.source = Playlist.PlaylistSource.AUTOMATIC;
        pb.shuffleMode = getPlaylistMode();
        pb.repeatMode = Playlist.RepeatMode.OFF;
        pb.id = getClass().getName();
        Radio257921_PlaylistManager.setCurrentPlaylist(pb.build());
        playlistExpandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257921_track_files);
        playlistExpandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257921_track_titles);
        playlistExpandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257921_track_descriptions);
        playlistExpandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257921_track_types);
        playlistExpandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257921_playlist.json");
        playlistExpandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistExpandIntent);

        showRefreshAction();
    }

    /**
     * The intent carries only the filename; the playlist itself is handed over through
     * setCurrentPlaylist just before the service is started.
     */
    private void savePlaylist() {
        Intent playlistSaveIntent = new Intent("com.mivorio.dev665279.app975260.Radio257921.PlaylistManager.action.SAVE", null,
                Radio257921.this, Radio257921_PlaylistManager.class);
        playlistSaveIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257921_playlist.json");
        Radio257921_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistSaveIntent);
    }

    /**
     * Attaches the playlist to the adapter, creating the adapter on first use, scrolls to the
     * saved row, and then performs any pending auto-play once the service is available.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257921));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int visibleTrackIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(visibleTrackIndex);
            }
        }

        if (playlist != null && audioService != null) {
            boolean samePlayer;
            // Same rule as onServiceConnected: play only when the service is stopped, or paused on
            // another list. An explicit track index wins over the play-first default.
            // autoPlayOnStart is cleared after either branch, and with neither request the method
            // returns early.
            if (autoPlayTrackIndex >= 0) {
                samePlayer = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlayer)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayOnStart) {
                samePlayer = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlayer)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Refreshes the title, time and buttons only when the service holds this playlist.
     */
    private void refreshNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            boolean hasTrack = audioService.hasTrack();
            if (hasTrack) {
                // The title is written only when the view cache is empty, which happens after
                // playTrack or onStop reset it; otherwise the broadcasts keep it current.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Any pending updater is removed before reposting, so only one one-second loop
                    // runs.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows exactly one of play and pause: pause only when the service is playing this playlist.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * A fixed, shared preferences file rather than the activity's own holds the shuffle and repeat
     * modes.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.mivorio.dev665279.app975260.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Resolution order: the stored PLAYLIST_MODE, then the activity playlist's mode, then the
     * service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode state = null;
        SharedPreferences prefs = getPlayerPrefs();
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            state = Playlist.ShuffleMode.valueOf(storedMode);
        }

        if (state == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            state = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return state;
    }

    /**
     * Moves the playlist cursor, then sends PLAY for that index when the adapter has the item and
     * the service reference exists; otherwise only the cursor moves.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ?
                adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio257921.this,
                    audioService.getClass());
            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Nulling the title cache makes refreshNowPlaying write the title for the new track.
            trackTitleView = null;
            // When not yet bound, the refresh is left to onServiceConnected, which runs it after
            // the bind with the same play intent completes.
            if (!audioServiceBound) {
                // The service is not yet available, so wait for the service connection
                bindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshNowPlaying();
        }
    }

    /**
     * The negative button shares the positive listener, and the callers' listeners treat any
     * button other than BUTTON_POSITIVE as a refusal that clears the pending request; back or
     * outside taps go to cancelListener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener positiveListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * requestCode 1, 2 or 3 becomes sound type 1, 2 or 4, and position is the track
     * position. With the permission already granted the sound is set at once and the pending
     * fields are cleared. Otherwise the result arrives in onRequestPermissionsResult.
     */
    private void requestSoundPermissionThenSet(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingItemIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The rationale dialog reads pendingRequestCode when the user confirms, so the
                // request code sent is the one stored at that moment.
                DialogInterface.OnClickListener positiveAction = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio257921.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                // Show an explanation to the user; the permission is requested again
                // once the user confirms.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        positiveAction, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The permission is already held, so the sound is set at once and nothing stays
            // pending.
            switch (requestCode) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the user to allow system-settings changes, then opens the system screen for this app's
     * package with request code 50, and onActivityResult resumes the flow. Declining or cancelling
     * clears the pending request.
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingItemIndex = position;
        DialogInterface.OnClickListener positiveAction = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev665279.app975260"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                positiveAction, cancelListener);
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid position, not a live
     * stream, and telephony for ringtones; a failed check shows a toast. Otherwise the work goes
     * to SetRingtoneService with the item, the playlist folder and the sound type.
     */
    private void setAsSound(int position, int soundType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ?
                        playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Radio257921.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Devices without telephony cannot use ringtones
                        if (!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Radio257921.this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                            return;
                        }
                        Intent intent = new Intent(Radio257921.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Radio257921.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio257921.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(Radio257921.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names. Every caller here passes one of those
     * three, and any other value throws.
     */
    private String getSoundTypeName(int soundType) {
        int stringResId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(stringResId);
    }

    /**
     * Before API 23 there is no runtime check, so the permission counts as held.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE counts as no
     * telephony.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * A background pass over the playlist that reconciles cache records with the files on disk and
     * with what the service is playing, then redraws the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio257921 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Queued downloads start only when NetworkState allows downloading.
                boolean autoDownload = NetworkState.isDownloadAllowed();
                boolean playlistIsPlaying, trackIsPlaying;
                AudioItem playingItem;
                CacheItem cacheItem;
                int size;
                if (activity.audioService != null) {
                    // playingItem is the service's current item only when the service holds this
                    // playlist; otherwise AudioItem.empty() is the comparison target.
                    playlistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    playingItem = playlistIsPlaying ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    size = activity.playlist.size();
                    // The loop tests isCancelled for each item, so a cancelled sync stops without
                    // finishing the list.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            trackIsPlaying = item.isSameAs(playingItem);
                            if (activity.audioCacheService.isTracked(path)) {
                                cacheItem = activity.audioCacheService.getItem(path);
                                // A saved item whose file is gone loses its saved flag. A
                                // DOWNLOADED item becomes saved if its file exists and NONE
                                // otherwise.
                                if (cacheItem.saved) {
                                    boolean isDownloaded = activity.isCachedFilePresent(cacheItem.fileName);
                                    if (!isDownloaded) {
                                        activity.audioCacheService.setItemSaved(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isDownloaded = activity.isCachedFilePresent(cacheItem.fileName);
                                    if (isDownloaded) {
                                        activity.audioCacheService.setItemSaved(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // A QUEUED item that is downloadable and not a stream starts
                                // downloading when allowed; a PLAYING or STREAMING record for a
                                // row that is not the service's current track becomes STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) &&
                                        (!playlistIsPlaying || !trackIsPlaying)) {
                                    activity.audioCacheService.setItemStatus(path,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Now update the status if the item is currently playing or paused.
                            if (playlistIsPlaying && trackIsPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    // Streaming playback is recorded as STREAMING and local
                                    // playback as PLAYING; a paused current track becomes PAUSED.
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(path,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(path,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file-presence checks run, and playback states
                    // are left as they are.
                    size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.audioCacheService.isTracked(path)) {
                                cacheItem = activity.audioCacheService.getItem(path);
                                if (cacheItem.saved) {
                                    boolean isDownloaded = activity.isCachedFilePresent(cacheItem.fileName);
                                    if (!isDownloaded) {
                                        activity.audioCacheService.setItemSaved(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isDownloaded = activity.isCachedFilePresent(cacheItem.fileName);
                                    if (isDownloaded) {
                                        activity.audioCacheService.setItemSaved(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
            }

            // The flag is boxed so onPostExecute can read it from the untyped result.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only for a pass that was not cancelled, changed at least one
            // record, and finds the activity still holding its RecyclerView.
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
