/*
 * Shows one fixed radio playlist in a RecyclerView with play, pause, stop, next and previous
 * controls, and drives playback through AudioService while keeping the list, title, seek bar and
 * time text in step with that service's broadcasts. In onStart it binds AudioService and
 * AudioCacheService and registers three local broadcast receivers, and onStop undoes all of it.
 * The shared playlist field is either built straight from resource arrays or produced by the
 * Radio257886_PlaylistManager service, which hands the result back through its static current
 * playlist plus a broadcast. Playlist changes are pushed into the bound service only when the
 * service holds no list or the same list, and most UI updates are gated by isPlaylistActive. The
 * track context menu also covers cache downloads, ringtone and alarm setting, sharing, and a track
 * info dialog filled by background metadata tasks.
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

public class Radio257886 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    private static boolean enabled = true;
    /**
     * One helper is shared by every instance; isParentReachable asks it, with the "material"
     * argument, whether the parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper parentChecker =
            new ActivityHelper();

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles AudioService broadcasts registered in onStart. Every action is dropped unless this
     * activity's playlist is the one the bound service holds (isPlaylistActive), so playback of
     * another list never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            // The state extra is parsed with PlaybackState.valueOf, so a missing extra throws
            // NullPointerException and an unknown name throws IllegalArgumentException; the sender
            // must always send a valid constant name.
            if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is starting: the title is refreshed, the seek bar and time are
                    // reset to zero, and blinking is stopped with the time forced visible, because
                    // the last blink tick may have left it hidden.
                    case Preparing:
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
                        setTimeText("0:00");
                        break;
                    // A paused player is shown by blinking the time text; the blinker toggles
                    // visibility on each tick until stop is called.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // updateNowPlaying restarts the one-second progressUpdater chain, which stops
                    // reposting by itself once the service is no longer playing.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped broadcast after a restart must
                        // look the view up again before it can be reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared only when it is not already the no_track text, so a
                        // no_track message already on screen stays on screen.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows show each track's play state, so every state change redraws the whole list;
                // recyclerView is set in onCreate, before any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A real text is blanked while the
                // service is stopped and the title is not no_track, so a stopped player does not
                // show the name of the last track again.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title; without a message the current
                // title stays.
                String errorMessage = intent.getStringExtra(
                        "com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev665279.app975260.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the results of the LOAD, EXPAND and SAVE requests sent by loadPlaylist,
     * refreshPlaylist and savePlaylist. The new playlist is not in the intent; it is read from the
     * manager's static current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app975260.Radio257886.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    updateService =
                            servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                }
                // Every load resets repeat to OFF, while shuffle comes from getPlaylistMode, that
                // is the stored preference first.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio257886_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Synced before the adapter is updated, so the list opens on the track the
                    // service is really playing.
                    syncPlaylistWithService(playlist);
                    updateAdapter();
                    // When the cache service is not bound yet, cacheConnection starts the sync
                    // itself once it connects.
                    if (cacheBound) {
                        startCacheSync();
                    }
                    // savePlaylist publishes this list as the manager's current playlist and asks
                    // for it to be written back to Radio257886_playlist.json.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // Restores the paused-state blinking, which would otherwise not show until the
                    // next Paused broadcast.
                    if (audioService != null
                            && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev665279.app975260.Radio257886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the list is rebuilt from the resource
                // arrays by an EXPAND request.
                refreshPlaylist();
            } else if ("com.mivorio.dev665279.app975260.Radio257886.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, except that saving and cache sync are skipped here;
                // refreshPlaylist already asked the manager to save after expanding.
                boolean updateService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    updateService =
                            servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio257886_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    updateAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs whether or not an expanded playlist was published, so the refresh action
                // never stays in its busy state.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev665279.app975260.Radio257886.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev665279.app975260.Radio257886.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The first condition is always true when the second is, so this branch handles
                // only ERROR. The status name goes through valueOf and must be a PlaylistStatus
                // constant, and only ERROR_EXPANDING changes the UI, by ending the refresh
                // animation.
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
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

    /**
     * Checks each playlist item's cache record against the files on disk and the service's
     * playback state, off the main thread. The activity field must be set before execute, as
     * startCacheSync does. The loop checks isCancelled between items, and startCacheSync and
     * onStop cancel it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio257886 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Read once per run, so a network change during the loop takes effect only on the
                // next sync.
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service plays another list, serviceItem is AudioItem.empty(), so
                    // isServiceItem is false for every item and no record is marked as playing.
                    boolean playlistsSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem serviceItem = (playlistsSame
                            ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            boolean isServiceItem = item.isSameAs(serviceItem);
                            if (activity.audioCacheService.isTracked(itemUrl)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(itemUrl);
                                // A saved record whose file is gone is marked unsaved. A
                                // downloaded but unsaved record is marked saved if its file exists
                                // and reset to NONE if not, and both cases count as a change.
                                if (cacheItem.saved) {
                                    // The saved file has gone missing
                                    if (!activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(itemUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items are started only while downloads are allowed, and
                                // never for live streams or items that are not downloadable.
                                if (downloadAllowed
                                        && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()
                                            && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!playlistsSame || !isServiceItem)) {
                                    // No longer playing or streaming
                                    activity.audioCacheService.setItemStatus(itemUrl,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playlistsSame && isServiceItem) {
                                // Mirror the play state of the current item
                                AudioCacheService service;
                                CacheItem.CacheState playState;
                                // The service's current item gets STREAMING, PLAYING or PAUSED to
                                // match the player. In any other state continue leaves the record
                                // as it is and does not count as a change.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(itemUrl, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Check for cached items that are no longer downloaded
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            if (activity.audioCacheService.isTracked(itemUrl)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(itemUrl);
                                if (cacheItem.saved) {
                                    if (activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemSaved(itemUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Tells onPostExecute whether any record changed, so an unchanged cache causes no
            // redraw.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread and redraws every row, but only for a run that was not
            // cancelled and changed something.
            Boolean hadChanges = (Boolean) result;
            if (!isCancelled() && hadChanges && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stays -1 until onCreate resolves it with AppInfo.getAppNameId; the share fallbacks pass it
     * to AppInfo.getAppName.
     */
    int appNameId = -1;
    /**
     * The title last passed to setTrackTitle, kept even when the view is missing. It is saved in
     * instance state and compared with the no_track string by the receivers.
     */
    private String statusText;
    /**
     * The pending sound type (1 ringtone, 2 notification, 3 alarm) and list position, held while a
     * permission dialog, permission request or settings screen is open; -1 means nothing is
     * pending, and every outcome resets both.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * serviceBound is set by onServiceConnected. serviceBinding is set as soon as bindService is
     * called, so onStart does not bind a second time while the first bind is still connecting;
     * onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private int toolbarColor;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int iconColor = -536870913;
    private int accentColor = -536870913;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * The list shown on screen. onServiceConnected may swap in the service's own instance of the
     * same list, so the activity and the service then change one shared object.
     */
    private Playlist playlist;
    private CacheLoader cacheLookup;
    private AudioCacheService audioCacheService;
    /**
     * At most one sync runs at a time; startCacheSync cancels the previous one before starting
     * another.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * A Handler with no arguments uses the looper of the thread that builds the activity, the main
     * thread, so Runnables posted from task callbacks can touch dialogs and views.
     */
    private final Handler handler = new Handler();
    private boolean retainingInstance;
    /**
     * True while track info dialog 2 is meant to be shown; the dialog's OK and cancel listeners
     * clear it, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    private boolean timeVisible = false;
    private View trackInfoView;
    /**
     * infoTask is the running track info lookup and pendingItem the item it is for. showTrackInfo
     * clears both when the result arrives. A non-null pendingItem is saved in instance state.
     */
    TrackInfoTask infoTask;
    AudioItem pendingItem;
    /**
     * Set in onCreate only for a fresh launch that did not come from the notification; cleared
     * once a bound service has been asked to play.
     */
    private boolean autoPlayOnStart;
    /**
     * playlistExpandable: the list comes from the playlist manager and not straight from
     * resources. needRefreshAction: keep the refresh menu item. startProgressWhenReady: the
     * refresh animation was asked for before the menu existed.
     */
    private boolean playlistExpandable;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private int lastRotation = -1;
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;

    /**
     * Text for track info dialog 2, filled by setTrackInfo, read by onPrepareDialog and saved
     * across recreation together with the description scroll offset.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    private TextView trackTitleView;

    /**
     * Track index taken from the launching intent's AutoPlayTrack extra on a fresh start; -1 means
     * none, and it is consumed by the first attempt to auto-play.
     */
    private int autoPlayTrack = -1;
    /**
     * URL of the last live stream whose info lookup failed. onPrepareDialog skips the network
     * lookup for that URL and shows empty info at once. It is written from a task callback, so it
     * is volatile.
     */
    volatile String lastBadHtml;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service, and the null checks below cover a null
            // result from that reference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // If the service holds an earlier copy of this list, its instance is adopted so that
            // both share it. If the service holds no list or an empty one, it is given ours. A
            // different non-empty list in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // autoPlayTrack wins over autoPlayOnStart, and both are cleared here so neither
                // fires again on a later reconnect.
                boolean mayStart = audioService.isStopped()
                        || (audioService.isPaused()
                        && !playlist.isSameAs(audioService.getPlaylist()));
                // Example: the service is paused on another list and autoPlayTrack is 2, so
                // mayStart is true and track 2 plays. If it is paused on this list, nothing starts
                // and the paused position is kept.
                if (autoPlayTrack >= 0) {
                    if (mayStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    if (mayStart) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The order matters: the cache service is pointed at its data file before this
            // activity's own cache file is requested, and only then are the playlist's records
            // checked.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio257886_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The bound flag is dropped so the next onStart binds again, and the cache lookup is
            // released with the connection.
            cacheBound = false;
            cacheLookup = null;
        }
    };

    /**
     * Each tick flips the time text between visible and invisible. After calling stop, callers set
     * it VISIBLE themselves, because the last tick may have left it hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility
                        (timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        public void run() {
            // Reposts itself every second while the track is playing
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setTimeText(TimeFormatter.format(progress));
                    } else {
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
     * Builds the share text for an item as "title (album, artist, year) url", leaving out
     * missing parts. For example, title "Song", album "A", artist "B", no year and url "u"
     * give "Song (A, B) u". An item without a title gives just its URL. The result is always
     * wrapped in R.string.listening_to.
     */
    private String getNowPlayingText(AudioItem item) {
        String titleText = "";
        if (item != null) {
            String streamTitle = item.title;
            if (streamTitle != null && streamTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    titleText = streamTitle + " (";
                    if (hasAlbum) {
                        titleText += album;
                        if (hasArtist) {
                            titleText += ", " + artist;
                        }
                        if (hasYear) {
                            titleText += ", " + year;
                        }
                    } else if (hasArtist) {
                        titleText += artist;
                        if (hasYear) {
                            titleText += ", " + year;
                        }
                    } else if (hasYear) {
                        titleText += year;
                    }
                    titleText += ")";
                } else {
                    titleText = streamTitle;
                }
                // The URI is appended only for remote items; a local item with title "Song" and no
                // tags gives just "Song".
                if (item.isRemote()) {
                    if (titleText.length() > 0) {
                        titleText += " ";
                    }
                    titleText += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                titleText = item.uri;
            }
        }
        return getString(R.string.listening_to, titleText);
    }

    /**
     * The sound type doubles as the permission request code, which onRequestPermissionsResult maps
     * back to a RingtoneManager type using the stored item index. The pending values are stored
     * first so the dialog callbacks and the result handler can read them.
     */
    private void setAsSoundWithPermission(final int type, final int index) {
        pendingRequestType = type;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog comes first. OK asks for the permission using the stored type
            // as request code; Cancel, another button, or backing out of the dialog clears the
            // pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog
                        (getString(R.string.file_save_permission_request),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions
                                                        (Radio257886.this,
                                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                pendingRequestType);
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                // Fall through
                                            default:
                                                pendingRequestType = -1;
                                                pendingItemIndex = -1;
                                        }
                                    }
                                }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the request goes straight out; its result arrives in
                // onRequestPermissionsResult, which then clears the pending values.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // With the permission already granted the sound is set at once: 1, 2 and 3 map to
            // ringtone, notification and alarm, and any other type does nothing.
            switch (type) {
                case 1:
                    setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read Radio257886_playlist.json and passes maxAge on as
     * its MAX_AGE_MILLISECS extra. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent playlistIntent =
                new Intent("com.mivorio.dev665279.app975260.Radio257886.PlaylistManager.action.LOAD", null,
                        Radio257886.this,
                        Radio257886_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
                "Radio257886_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(playlistIntent);
    }

    /**
     * Called from task callbacks with the lookup result. The task and pending item are cleared
     * first, so onSaveInstanceState stops saving a finished request. The dialog work is posted to
     * the main thread, where progress dialog 3 is removed before info dialog 2 is shown with its
     * scroll reset to the top.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(final AudioItem item, final StreamInfo info) {
        // Without stream info, or for an item that is not a live stream, only the item title is
        // shown and the shoutcast section stays empty, so onPrepareDialog hides that section.
        if (info == null || info == StreamInfo.empty() || !item.type.isLiveStream()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = item.title;
            // The stream's current song goes under the item title after a blank line, so "Station"
            // and song "Tune" give "Station", an empty line, then "Tune".
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = trackInfoTitle
                        + lineSeparator
                        + lineSeparator
                        + info.getSongTitle();
            }
            // Five lines: online or offline (any status other than 0 counts as online), current
            // and unique listeners, peak listeners, maximum listeners, and bitrate.
            trackInfoShoutcast = getString
                    (info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners,
                                info.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners,
                                info.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        }
        // Artist, album and year come from a file's tags (blank for a stream); onPrepareDialog
        // hides blank rows.
        trackInfoArtist = info != null ? info.artist : "";
        trackInfoAlbum = info != null ? info.album : "";
        trackInfoYear = info != null ? info.year : "";
        // The description comes from the playlist item in every case, not from the lookup.
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers the back key and taps outside the dialog.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener
                                              listener, final
                                      DialogInterface.OnCancelListener cl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cl);
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and while this list
     * is the service's list, so another list's playback leaves the play button here. The views are
     * looked up lazily because they may not exist yet.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistActive();
        // Show play button if we are not playing
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!showPause) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        // Show pause button if we are playing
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
     * False when the cache service is not bound or the name is null or empty; otherwise the
     * service turns the stored name into a full path and the file system is checked.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Checks the cache records of the playlist's items against the files on disk, in place of a
     * check that is still running.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads everything through this field, so it must be set before execute.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private boolean isDifferentFromLastHtml(String url) {
        // A null URL gives false, which makes onPrepareDialog skip the stream lookup and show
        // empty info.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * OK opens the system screen for changing settings for this package, with request code 50.
     * onActivityResult then resumes with the stored type and index if permission was granted.
     * Cancel or dismissing the dialog clears them.
     */
    private void requestWriteSettings(final int type, final int index) {
        pendingRequestType = type;
        pendingItemIndex = index;
        showPermissionDialog
                (getString(R.string.write_settings_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        Intent intent =
                                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                        intent.setData
                                                (Uri.parse
                                                        ("package:com.mivorio.dev665279.app975260"));
                                        startActivityForResult
                                                (intent, 50);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Fall through
                                    default:
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Pushes listPlaylist into the service. If the service holds a copy of the same list that does
     * not match it, the service's current track is carried over first. If the service holds a
     * different list, the method returns and changes nothing. The match test uses the playlist
     * field, which is the object both callers pass.
     */
    private void syncPlaylistWithService(Playlist listPlaylist) {
        if (audioService != null && listPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(listPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if its item is the service's current
                    // item. Otherwise the current item is looked up in our list, first as an item
                    // and then by URI. Example: the service says 4 but its current item sits at
                    // position 2 here, so the result is 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame
                            (servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = listPlaylist.indexOf(item);
                            if (index == -1) {
                                index = listPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range keeps our current index; the playback state
                    // is copied either way.
                    if (listPlaylist.isValidIndex(index)) {
                        listPlaylist.setCurrentIndex(index);
                    }
                }
                listPlaylist.playbackState =
                        audioService.getState();
            }
            audioService.setPlaylist(listPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The mode is set on our list and on whatever list the service holds, then stored as
     * PLAYLIST_MODE, which getPlaylistMode reads first on later loads. commit writes
     * synchronously. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its own setter and the list directly, and the mode is
     * stored as REPEAT_MODE; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * One Toast is reused, so quick messages replace each other's text instead of queuing.
     */
    private void showToast(final String message) {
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
     * The view is looked up on first use and again after onStop drops it; with no view the text is
     * lost.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * -1 means take the text color from the toolbar theme. If that theme attribute is missing,
     * iconColor keeps its earlier value. The accent comes from the themed context, with iconColor
     * as its fallback, and only iconColor tints play, pause, stop, the title and the time.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            // Fall back to the primary color of the toolbar theme
            int themeAttr =
                    ThemeUtils.resolveAttribute(this,
                            R.attr.toolbar_theme);
            if (themeAttr != 0) {
                color = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, themeAttr));
                iconColor = color;
            }
        } else {
            iconColor = color;
        }
        accentColor = iconColor;
        int themeAttr =
                ThemeUtils.resolveAttribute(this,
                        R.attr.toolbar_theme);
        if (themeAttr != 0) {
            accentColor =
                    ThemeUtils.getAccentColor(
                            ThemeUtils.getThemedContext(this, themeAttr), iconColor);
        }
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(iconColor,
                    PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(iconColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView trackView =
                (TextView) findViewById(R.id.track_title);
        if (trackView != null) {
            trackView.setTextColor(iconColor);
        }
        TextView timeView =
                (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(iconColor);
        }
        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(iconColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The checks run in this order, each failure ending with a long toast: external storage
     * mounted, a playlist exists, the position is valid, the item is not a live stream, and a
     * ringtone is set only on a device with telephony. The work itself is done by
     * SetRingtoneService.
     */
    private void setItemAsSound(int position, int type) {
        // See if the external storage is writable, if not, don't do anything,
        // but notify the user that we can't
        if (!Environment.MEDIA_MOUNTED.equals
                (Environment.getExternalStorageState())) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item =
                playlist.isValidIndex(position)
                        ? playlist.getItem(position) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Also don't do anything for live streams
        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Or for ringtones on devices with no phone
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Start a service so the rest can get done in the background
        Intent intent =
                new Intent(this, SetRingtoneService.class);
        // The item, the playlist folder and the RingtoneManager type are what SetRingtoneService
        // gets; the folder is needed to find bundled files.
        intent.putExtra(
                "com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM",
                item);
        intent.putExtra(
                "com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        intent.putExtra(
                "com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE",
                type);
        startService(intent);
    }

    /**
     * The current index is set before anything else, so it changes even when nothing plays. The
     * item is taken from the adapter at the same position, and without an item or a service no
     * play request is sent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (playlistAdapter != null
                ? playlistAdapter.getItem(position) : null);
        if (item != null && audioService != null) {
            // The service gets this list before the play intent, so TRACK_INDEX is read against
            // this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent =
                    new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", position);
            startService(intent);

            // Force a redraw of the track title
            trackTitleView = null;
            // When not bound yet, the play intent is also used to bind, and onServiceConnected
            // then refreshes the UI; otherwise the UI is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view is missing, so onSaveInstanceState can restore the
        // title after recreation.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getSoundTypeName(int type) {
        int r = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                r = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                r = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                r = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(r);
    }

    private static String getAnalyticsEventName() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Publishes an empty playlist carrying the fixed path, this class's name as id, the stored
     * shuffle mode and repeat OFF as the manager's current playlist, then asks the manager to fill
     * it from the four resource arrays and save it. The result arrives as PLAYLIST_EXPANDED or
     * ERROR.
     */
    private void refreshPlaylist() {
        // Expand the playlist again
        Intent expandIntent =
                new Intent("com.mivorio.dev665279.app975260.Radio257886.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(),
                        Radio257886_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder =
                new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Radio257886/radio_playlist_975260_665279_257886";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();
        Radio257886_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257886_track_files);
        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257886_track_titles);
        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257886_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257886_track_types);
        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
                "Radio257886_playlist.json");
        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    /**
     * The adapter is created once, with this activity as click and menu listener; later calls only
     * swap in the current list. The view then scrolls back to the listIndex stored by
     * savePreferences, 0 if none was stored.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist,
                    R.layout.audio_list_row_radio257886));
        } else {
            PlaylistAdapter playlistAdapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scroll back to the saved list position
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // A track is started only if the service is preparing, or paused on a different list, so
        // audio already playing is not cut off. autoPlayTrack is consumed even when nothing
        // starts. autoPlayOnStart is cleared only when a service is bound, so it can still fire
        // from onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !same)) {
                    // Start this track
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayOnStart) {
                    return;
                }
                boolean same =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !same)) {
                    // Start this track
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * One preferences file holds PLAYLIST_MODE and REPEAT_MODE; its name is not tied to this
     * activity class.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev665279.app975260.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Order of sources: the stored preference, then this list's mode, then the service's mode,
     * then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", null);
            if (modeName != null) {
                shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
            }
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, for updateAdapter to
     * scroll back to, plus the list's playback state and current index. Nothing is stored before
     * the layout manager exists.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            // Want to save the first obviously visible item
            int i =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == RecyclerView.NO_POSITION) {
                i = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound, a list exists, and the service holds this same list.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android M no runtime grant is needed to change system settings, so the answer is
        // always true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService
                        (Context.TELEPHONY_SERVICE);
        return (telephonyManager == null
                || telephonyManager.getPhoneType()
                != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before the options menu exists there is no item to expand, so the request is remembered and
     * onCreateOptionsMenu starts the animation.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The pending flag is always cleared, so a menu created later does not start an animation that
     * has already ended.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless this list is the active one. The title is set only while trackTitleView
     * is null. The time shows the position, or 0:00 when it is -1 or there is no track. While
     * playing, the progress chain is restarted with any pending run removed first.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int progress = audioService.getPosition();
                setTimeText(progress != -1
                        ? TimeFormatter.format(progress) : "0:00");
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager saves its static current playlist, so this list must be published before the
     * SAVE request starts.
     */
    private void savePlaylist() {
        Intent playlistIntent =
                new Intent("com.mivorio.dev665279.app975260.Radio257886.PlaylistManager.action.SAVE", null,
                        Radio257886.this,
                        Radio257886_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
                "Radio257886_playlist.json");
        Radio257886_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the action as group id and the list position as item id;
     * onContextItemSelected reads the position back from getItemId and picks the action by group.
     * Track info is offered only when the item exists, and the ringtone entry only on a device
     * with telephony.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6,
                    position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1,
                    position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(2,
                    position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3,
                    position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257886_activity_title);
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

    /**
     * The reachability check is made by the shared static helper with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettings. If writing settings is now allowed and
        // a request is pending, setAsSoundWithPermission resumes it and may still ask for storage
        // permission; otherwise the pending values are cleared.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingItemIndex != -1) {
                        setAsSoundWithPermission
                                (pendingRequestType, pendingItemIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }
        Intent intent;

        switch (v.getId()) {
            case R.id.next:
                // Advance the list itself when it is not the one playing
                if (isPlaylistActive()) {
                    intent =
                            new Intent(audioService.getNextAction(),
                                    null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.prev:
                // Go back in the list itself when it is not the one playing
                if (isPlaylistActive()) {
                    intent = new Intent(
                            audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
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
                break;
            // The service gets this list before the play intent, which plays the list's current
            // index, or 0 when there is no list.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(
                            audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE",
                            3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(
                            audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            // The stored preference decides, so any mode other than SEQUENTIAL switches to
            // SEQUENTIAL.
            case R.id.indicator_shuffle:
                if (getPlaylistMode()
                        == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; with no
                // list it counts as OFF and moves to ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set by onCreateTrackMenu; -1 marks an item that is not
        // a track action and goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // A case that breaks instead of returning still ends at the final return true, so a
        // disabled or failed action is consumed as well.
        int groupId = item.getGroupId();
        Intent intent;
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                    return true;
                }
                break;
            // Shares the same text that getNowPlayingText builds for the selected track; a toast
            // reports a missing list or item, and then no share screen opens.
            case 4:
                if (shareEnabled) {
                    String message = "";
                    intent = null;
                    if (playlist != null) {
                        AudioItem selectedTrack =
                                playlist.getItem(position);
                        if (selectedTrack != null) {
                            String nowPlaying =
                                    getNowPlayingText(selectedTrack);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameId));
                            }
                            message = nowPlaying;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop, group 17 below, act only on the current track of the list the
            // service is playing, so the entry on another row does nothing.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean active =
                            playlist
                                    .isSameAs(audioService.getPlaylist())
                                    && playlist
                                    .isCurrentIndex(position);
                    if (active) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(
                                audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean active =
                            playlist
                                    .isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(position);
                    if (active) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(
                                audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    // For the active current track the service's position and the cached progress
                    // are both reset. For any other track only the cached progress is reset, which
                    // needs the cache service bound. Either reset redraws every row.
                    boolean reset = false;
                    if (playlist
                            .isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            String url = playlist.getUri(position);
                            audioCacheService.setItemProgress(url, 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        String url = playlist.getUri(position);
                        audioCacheService.setItemProgress(url, 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return true;
                    }
                }
                break;
            // Only records the item and opens progress dialog 3; onPrepareDialog starts the lookup
            // for pendingItem.
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        pendingItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            // Builds a PLAY intent for this list and position, wrapped in a PendingIntent whose
            // request code comes from RequestCodes.next(). A nested PendingIntent asks the manager
            // to load the playlist file. The cache service fires the play intent after the
            // download, or the DOWNLOAD intent carries it when the service is not bound.
            case 11:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = null;
                        Playlist playlist = this.playlist;
                        String playTitle = trackItem.title;
                        intent =
                                new Intent(
                                        "com.mivorio.dev665279.app975260.audio.action.PLAY",
                                        null, this,
                                        AudioService.class);
                        intent.putExtra(
                                "com.mivorio.dev665279.app975260.extra.TRACK_INDEX", position);
                        intent.putExtra(
                                "com.mivorio.dev665279.app975260.extra.PLAYER_TYPE",
                                3);
                        if (playlist != null) {
                            intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        intent.putExtra(
                                "com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio257886_PlaylistManager.getActionPrefix());
                        if (playTitle != null
                                && !playTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE",
                                    playTitle);
                        }
                        Intent loadIntent = Radio257886_PlaylistManager
                                .createLoadIntent(this, "Radio257886_playlist.json");
                        // The load intent gets its own request code from RequestCodes.next(), so
                        // it does not share a PendingIntent slot with the play intent.
                        playIntent = PendingIntent
                                .getService(this, RequestCodes.next(), loadIntent, 0);
                        intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT", playIntent);
                        playIntent = PendingIntent
                                .getService(this, requestCode, intent, 0);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload
                                        (trackItem.uri, false, true, playIntent);
                            } else {
                                intent = new Intent(
                                        "com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Downloads without playing; a bound cache service is called directly, otherwise a
            // DOWNLOAD intent with AUTOPLAY false starts it.
            case 12:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(trackItem.uri);
                        } else {
                            intent = new Intent(
                                    "com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the selection is consumed with
            // no effect.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                        return true;
                    }
                }
                break;
            // Deleting works through the bound service or, when it is not bound, through a DELETE
            // intent.
            case 19:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(trackItem.uri);
                            return true;
                        } else {
                            intent = new Intent(
                                    "com.mivorio.dev665279.app975260.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up controls and the list, restores dialog and title state, and reads the auto-play
     * extras. It then gets the playlist: if the manager is busy its broadcast is awaited;
     * otherwise an expandable list is loaded through the manager and a fixed list is built
     * straight from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257886_activity_title);
        // The controls layout is inflated into the stub. setInflatedId(NO_ID) keeps the stub's own
        // id, so R.id.music_controls still finds the inflated layout, as onToolbarSwatchReady
        // expects.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View loadedView = stub.inflate();
            if (loadedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Set up the listeners for the player controls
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

        // recyclerView must exist in audio_main; the receivers and playTrack use it without null
        // checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean resume = false;
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml =
                    savedInstanceState.getString("LastBad7Html");
            pendingItem =
                    savedInstanceState.getParcelable
                            ("GettingTrackInfo");
            // resume is true when a track info dialog was shown or pending; it makes the load
            // below use a max age of 0.
            resume =
                    showingTrackInfo || pendingItem != null;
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
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh start, so recreation does not play the track
            // again.
            autoPlayTrack = savedInstanceState == null
                    ? intent
                            .getIntExtra("AutoPlayTrack",
                                    -1) : -1;
            fromNotification =
                    intent.getBooleanExtra
                            ("fromNotification", false);
        }
        // Auto-play on start happens only on a fresh launch, not on recreation or when opened
        // from the notification.
        autoPlayOnStart =
                savedInstanceState == null && !fromNotification;

        if (!Radio257886_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Radio257886_track_types,
                            R.array.Radio257886_track_files);
            // Example: a fresh launch passes 86400000 ms, one day, as maxAge; recreation with the
            // info dialog open passes 0.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Need to launch the service to read the data file
                long maxAge =
                        !showingTrackInfo && !resume
                                ? 86400000L
                                : 0L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder playlistBuilder =
                        new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Radio257886/radio_playlist_975260_665279_257886";
                Playlist.PlaylistBuilder resourceBuilder =
                        playlistBuilder
                                .fromResources(this,
                                        R.array.Radio257886_track_files,
                                        R.array.Radio257886_track_titles,
                                        R.array.Radio257886_track_descriptions,
                                        R.array.Radio257886_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                // A fixed list is complete here, so updateAdapter can show it and try auto-play at
                // once; the service gets it in onServiceConnected.
                playlist = resourceBuilder.build();
                updateAdapter();
            }
        } else {
            // While the manager is busy, its broadcast will deliver the playlist; only a fresh
            // start needs to decide whether to keep the refresh action.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist
                        .isExpandable(
                                this,
                                R.array.Radio257886_track_types,
                                R.array.Radio257886_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio257886_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // The screen rotation at creation is recorded in lastRotation.
        Display display = ((WindowManager) getSystemService
                (Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 takes the colors from the toolbar theme
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Dialog 2 shows track info. Its view is kept in trackInfoView so onPrepareDialog can fill
        // it and onSaveInstanceState can read its scroll offset. OK and cancel clear
        // showingTrackInfo so it is not restored.
        switch (id) {
            case 2:
                trackInfoView =
                        LayoutInflater.from(this)
                                .inflate(
                                        R.layout.audio_track_info,
                                        null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            // Dialog 3 waits for a lookup. Cancelling stops the task and removes the dialog, so
            // the next showDialog(3) builds it again and onPrepareDialog starts a fresh lookup.
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dlg) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is pinned to the toolbar with its icon when enabled and removed otherwise.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Refresh is kept only for a list the manager can refresh, and an animation requested
        // before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The info task is cancelled and the service reference dropped, so late callbacks and
        // connections find nothing to update.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        boolean handled = false;
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                // The service's now-playing text is used unless it is the no_track text, with the
                // URI appended for a remote item. Without a track the list's current item is used,
                // and otherwise the app name. Example: text "Tune" from a remote item gives the
                // listening_to text for "Tune", a space, then the URI.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null
                            && titleText.length() > 0
                            && !titleText.equals(
                            getString(R.string.no_track))) {
                        message = getString(R.string.listening_to,
                                titleText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    String nowPlaying =
                            getNowPlayingText
                                    (playlist.getCurrentItem());
                    message = nowPlaying;
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                                  AppInfo.getAppName(this, appNameId));
                }
                Intent intent =
                        new Intent(
                                Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(
                        Intent.EXTRA_TEXT,
                        message);
                startActivity(intent);
                handled = true;
                break;
            // The shuffle entries leave handled false, so the superclass also sees these items.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode
                        (Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode
                            (Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode
                            (Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // The scroll position is saved first, because updateAdapter scrolls back to it once
            // the expanded list arrives.
            case R.id.refresh:
                savePreferences();
                refreshPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent =
                            new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        boolean result = false;
        if (!handled) {
            result = super.onOptionsItemSelected(item);
        }
        return handled || result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving the scroll position here means it is stored whenever the activity leaves the
        // foreground.
        savePreferences();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView = null;
        View v = null;
        switch (id) {
            case 2:
                // Dialog 2: each of the five sections, artist, album, year, stream status and
                // description, has a heading, a line and a text, all hidden together when the text
                // is null or empty; a missing title shows track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    textView =
                            (TextView) trackInfoView
                                    .findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null
                                        && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    v = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View artistLine =
                            trackInfoView.findViewById
                                    (R.id.artist_line);
                    textView =
                            (TextView) trackInfoView
                                    .findViewById(R.id.artist_text);
                    if (trackInfoArtist != null
                            && trackInfoArtist.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView
                            .findViewById(R.id.album_heading);
                    View albumLine =
                            trackInfoView.findViewById
                                    (R.id.album_line);
                    textView =
                            (TextView) trackInfoView
                                    .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null
                            && trackInfoAlbum.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView
                            .findViewById(R.id.year_heading);
                    View yearLine =
                            trackInfoView.findViewById
                                    (R.id.year_line);
                    textView =
                            (TextView) trackInfoView
                                    .findViewById(R.id.year_text);
                    if (trackInfoYear != null
                            && trackInfoYear.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    View shoutcastLine =
                            trackInfoView.findViewById
                                    (R.id.shoutcast_line);
                    textView =
                            (TextView) trackInfoView
                                    .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView
                            .findViewById(R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById
                                    (R.id.description_line);
                    textView =
                            (TextView) trackInfoView
                                    .findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView
                                            .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so that it runs after the new text has been
                                // laid out; run at once, the offset could exceed the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo
                                                (0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Dialog 3 starts the lookup for pendingItem. Live streams use StreamInfoTask unless
            // the URL failed last time, which shows empty info at once. Assets use MetadataTask on
            // the bundled file, and other items use RemoteInfoTask; every path ends in
            // showTrackInfo.
            case 3:
                AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastHtml(item.uri)) {
                            final AudioItem shoutcastItem = item;
                            pendingItem = shoutcastItem;
                            StreamInfoTask streamInfoTask =
                                    new StreamInfoTask(new TrackInfoCallback() {
                                        public void onInfoReady(StreamInfo info) {
                                            handleInfo(info, null);
                                        }

                                        public void onError(String error) {
                                            // A failed stream lookup shows empty info and records
                                            // the URL in lastBadHtml, so the next request for this
                                            // stream skips the network.
                                            handleInfo(StreamInfo.empty(), shoutcastItem.uri);
                                        }

                                        public void handleInfo
                                                (final StreamInfo info,
                                                 String html) {
                                            showTrackInfo
                                                    (shoutcastItem, info);
                                            if (html != null) {
                                                lastBadHtml = html;
                                            }
                                        }
                                    });
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo
                                    (item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        final AudioItem infoItem =
                                item;
                        TrackInfoCallback infoHandler =
                                new TrackInfoCallback() {
                                    @Override
                                    public void onInfoReady
                                            (StreamInfo info) {
                                        showTrackInfo(infoItem, info);
                                    }

                                    @Override
                                    public void onError(String error) {
                                        // A failed file lookup still opens the dialog, with empty
                                        // StreamInfo.
                                        onInfoReady(StreamInfo.empty());
                                    }
                                };
                        if (item.isAsset()) {
                            MetadataTask metadataTask = new MetadataTask(infoHandler);
                            infoTask = metadataTask;
                            try {
                                String itemUrl = item.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a
                                // null or empty folder gives "a.mp3".
                                String assetPath = audioFolder != null
                                        && !"".equals(audioFolder)
                                        ? audioFolder + "/" + itemUrl
                                        : itemUrl;
                                metadataTask.execute
                                        (new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                // openFd failed, so the dialog is opened with no stream info;
                                // setTrackInfo then fills only the title and description.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Show the dialog without any track data
                                            removeDialog(3);
                                            setTrackInfo(infoItem, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoHandler);
                            infoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, such as a restored dialog with no saved item, the
                    // progress dialog is removed.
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
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the sound types used as request codes by setAsSoundWithPermission. An
        // empty grant array means the request was cancelled, and then nothing is set.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Every result, granted or not and including codes handled by the superclass, clears the
        // pending request.
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only a list managed by the playlist manager is refreshed here: an EXPANDED status is
        // expanded again, and a SAVED list is reloaded with the one-day maxAge.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus currentStatus =
                    Radio257886_PlaylistManager.getStatus(this);
            if (currentStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (currentStatus == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is older than one day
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
        // Set while a configuration change is retaining state; onPause sets it back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones onCreate reads, including "LastBad7Html" and
        // "GettingTrackInfo"; a null pendingItem is simply not stored.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog, so it is only updated while the dialog
        // is showing; otherwise the last stored value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean
                ("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding goes through the START action; serviceBinding prevents a second bind while the
        // first one is connecting.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev665279.app975260.audio.action.START", null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE",
                    3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop nulls it after
        // unregistering, so every start registers each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED");
            intentFilter
                    .addAction("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev665279.app975260.Radio257886.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev665279.app975260.Radio257886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev665279.app975260.Radio257886.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev665279.app975260.Radio257886.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev665279.app975260.Radio257886.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        intentFilter);
            }
        }
        // This refreshes the UI only if the service is already connected; otherwise
        // onServiceConnected does it.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A managed list is saved on each stop, unless the manager is already saving or expanding,
        // when a second request is skipped.
        if (playlistExpandable) {
            if (!Radio257886_PlaylistManager
                    .isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Everything onStart set up is undone: the sync is cancelled, both services unbound, and
        // all three receivers unregistered.
        if (serviceBound) {
            unbindService(audioConnection);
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
        // The time text is made visible and its progress chain stopped. The cached title and seek
        // bar views are dropped so they are looked up again after restart, and the refresh
        // animation is stopped.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accent) {
        // A color of -1 leaves the controls background unchanged. The accent is passed on even
        // when it is -1, and applyToolbarColors then takes the colors from the toolbar theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
