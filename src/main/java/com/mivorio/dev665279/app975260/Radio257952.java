/*
 * Drives a radio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and sends play, pause, stop, previous and next requests to AudioService
 * as service intents. onStart binds AudioService and AudioCacheService and registers three local
 * broadcast receivers, and onStop unbinds and unregisters them again. Loading and expanding the
 * playlist run in Radio257952_PlaylistManager, which hands the result back through its static
 * current playlist plus a broadcast that PlaylistManagerReceiver applies. CacheSyncTask compares
 * cache records with files on disk and with playback state in the background. The context menu
 * routes ringtone, share, track-info and cache actions, and permission requests are finished later
 * from the pending permission fields.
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
 * The activity is its own click listener for the play, pause and stop buttons and its own
 * item-click and track-menu listener for PlaylistAdapter. The playlist field is the list shown; it
 * is given to the service when playback starts, and isPlaylistPlaying compares the two to decide
 * whether service events concern this screen.
 */
public class Radio257952 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Mirrors AudioService broadcasts onto the controls. It acts only while the service holds this
     * activity's playlist (isPlaylistPlaying), so a broadcast about another list is dropped whole,
     * including its position and error updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");

                    intent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);
                    // PlaybackState.valueOf needs the STATE extra to name a constant; a missing
                    // extra throws NullPointerException and an unknown name throws
                    // IllegalArgumentException, both inside onReceive.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        default:
                            break;
                        // Paused shows the play button and starts blinkTimer, whose runnable flips
                        // the time label between visible and invisible on each tick.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        // Playing refreshes title and time from the service, shows pause and stops
                        // blinking; the label is forced visible because the blink may have stopped
                        // on an invisible tick.
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // onStop clears seekBar, so it is looked up again here before the position
                        // is reset to zero.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared unless statusText already holds the no-track
                            // string, which keeps that string on screen across a stop.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Preparing shows the service's now-playing text and the pause button
                        // before audio starts, and zeroes seek bar and time for the new track.
                        case Preparing:
                            if (audioService != null) {
                                Radio257952.this.setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                    }
                    // Redraws every row so the list follows the new playback state; recyclerView
                    // is dereferenced without a check, so it must have been set in onCreate.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action)) {
                    // The SEEK_POSITION extra, 0 when missing, drives both the seek bar and the
                    // time label; without a seek bar only the label changes. For example 75000
                    // would be shown through TimeFormatter.format.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text falls back to the no-track string. A non-empty text
                    // is blanked when the service is stopped and the title is not the no-track
                    // string, matching what the Stopped case does.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    Radio257952.this.setTrackTitle(nowPlayingText);
                } else if (!"com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action)) {
                    // Only the ERROR action reaches this branch; its message replaces the track
                    // title, and a missing message leaves the title as it was.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Radio257952.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the results of load and expand requests made to Radio257952_PlaylistManager. The new
     * list is fetched from the manager's static getCurrentPlaylist, not from the intent, so it
     * reflects whatever list the manager last stored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app975260.Radio257952.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced: the service is given the new list when
                // it holds none or holds the list this activity had, so a different list it is
                // playing is left alone. The flag can be true only when audioService was non-null
                // here.
                boolean adjustingPlaylistOnService = false;
                if (audioService != null) {
                    Playlist oldServicePlaylist = audioService.getPlaylist();
                    adjustingPlaylistOnService = (oldServicePlaylist == null) || oldServicePlaylist.isSameAs(playlist);
                }
                // Repeat mode is reset to OFF on each load, while shuffle comes from
                // getPlaylistMode, which prefers the saved PLAYLIST_MODE preference.
                Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist updatedPlaylist = Radio257952_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = newMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before the adapter update so the current index
                    // carried over from the service's list is already set when the rows are bound.
                    syncServicePlaylist(playlist);
                    updateListAdapter();
                    // The cache check starts here only if the cache service is bound; otherwise
                    // cacheConnection starts it when the connection arrives.
                    if (cacheBound) {
                        startCacheSync();
                    }
                    // Writes the loaded list back through the manager's SAVE action, which reads
                    // it from the static current playlist set inside savePlaylist.
                    savePlaylist();
                    if (adjustingPlaylistOnService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // When the service is left paused on this list, the time label resumes
                    // blinking, as the Paused broadcast would have done.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
                return;
            }
            // A failed load falls back to expanding the playlist from the resource arrays; the
            // outcome arrives later as PLAYLIST_EXPANDED or ERROR.
            if ("com.mivorio.dev665279.app975260.Radio257952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio257952.this.expandPlaylist();
                return;
            }
            // Same steps as PLAYLIST_LOADED except that the list is not saved or cache-checked
            // here (the expand request already asks the manager to save), and the refresh spinner
            // stops whether or not a playlist came back.
            if ("com.mivorio.dev665279.app975260.Radio257952.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean adjustingPlaylistOnService = false;
                if (audioService != null) {
                    Playlist oldServicePlaylist = audioService.getPlaylist();
                    adjustingPlaylistOnService = (oldServicePlaylist == null) || oldServicePlaylist.isSameAs(playlist);
                }
                Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist updatedPlaylist = Radio257952_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = newMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateListAdapter();

                    if (adjustingPlaylistOnService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshSpinner();
                return;
            }
            if (!"com.mivorio.dev665279.app975260.Radio257952.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev665279.app975260.Radio257952.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch. ERROR_EXPANDING stops the spinner
                // started by expandPlaylist; saving and loading errors change nothing.
                // PlaylistStatus.valueOf throws for a name that is not a constant.
                String statusName = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev665279.app975260.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Lower-cases the activity type and appends _event, giving radio_event.
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Background pass over the playlist items: records whose saved file is gone lose the flag,
     * downloaded files are marked saved, queued items start downloading when NetworkState allows,
     * and the current item's record follows the service's playing, streaming or paused state. host
     * must be set before execute. The Boolean result tells onPostExecute whether rows need
     * redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio257952 host;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean listNeedsUpdating = false;
            // With no playlist or no cache service nothing is checked and the result is false.
            if (this.host.playlist != null && this.host.cacheService != null) {
                // The flag is read once per run.
                boolean allowDownload = NetworkState.isDownloadAllowed();
                if (this.host.audioService != null) {
                    // When the service holds a different list, AudioItem.empty() is used as the
                    // current item for the comparisons below instead of the service's item.
                    boolean thisPlaylistIsPlaying = this.host.playlist.isSameAs(this.host.audioService.getPlaylist());
                    AudioItem currentItem = thisPlaylistIsPlaying ? this.host.audioService.getCurrentItem() : AudioItem.empty();
                    int n = this.host.playlist.size();
                    for (int i = 0; i < n; i++) {
                        // Cancellation from startCacheSync or onStop is checked once per item, so
                        // an item already in progress is finished before the loop stops.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = this.host.playlist.getItem(i);
                        if (item != null) {
                            boolean itemIsCurrentItem;
                            String uriStr = item.uri;
                            if (item.isSameAs(currentItem)) {
                                itemIsCurrentItem = true;
                            } else {
                                itemIsCurrentItem = false;
                            }
                            if (this.host.cacheService.isTracked(uriStr)) {
                                CacheItem cacheItem = this.host.cacheService.getItem(uriStr);
                                // An item flagged saved whose file is gone, or whose file
                                // name is empty, loses the flag.
                                if (cacheItem.saved) {
                                    boolean fileExists = false;
                                    if (this.host.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(this.host.cacheService.getCachePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        this.host.cacheService.setItemSaved(uriStr, false);
                                        listNeedsUpdating = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (this.host.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(this.host.cacheService.getCachePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (fileExists) {
                                        this.host.cacheService.setItemSaved(uriStr, true);
                                    } else {
                                        this.host.cacheService.setItemStatus(uriStr, CacheItem.CacheState.NONE);
                                    }
                                    listNeedsUpdating = true;
                                }
                                // Queued items start downloading only when downloads are allowed
                                // and the item is downloadable and not a live stream. A PLAYING or
                                // STREAMING record is set to STOPPED unless it belongs to the
                                // current item of the list the service is playing.
                                CacheItem.CacheState cacheItemStatus = cacheItem.state;
                                if (allowDownload && cacheItemStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.host.cacheService.downloadFile(item.uri);
                                    }
                                } else if (cacheItemStatus == CacheItem.CacheState.PLAYING || cacheItemStatus == CacheItem.CacheState.STREAMING) {
                                    if (!(thisPlaylistIsPlaying && itemIsCurrentItem)) {
                                        this.host.cacheService.setItemStatus(uriStr, CacheItem.CacheState.STOPPED);
                                        listNeedsUpdating = true;
                                    }
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state continue
                            // moves on without touching the record or the redraw flag.
                            if (thisPlaylistIsPlaying && itemIsCurrentItem) {
                                if (this.host.audioService.isPlaying()) {
                                    if (this.host.audioService.isStreaming()) {
                                        this.host.cacheService.setItemStatus(uriStr, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.host.cacheService.setItemStatus(uriStr, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (this.host.audioService.isPaused()) {
                                    this.host.cacheService.setItemStatus(uriStr, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                listNeedsUpdating = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; no download is
                    // started and no playback status is changed.
                    int n = this.host.playlist.size();
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = this.host.playlist.getItem(i);
                        if (item != null) {
                            String uriStr = item.uri;
                            if (this.host.cacheService.isTracked(uriStr)) {
                                CacheItem cacheItem = this.host.cacheService.getItem(uriStr);
                                if (cacheItem.saved) {
                                    boolean fileExists = false;
                                    if (this.host.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(this.host.cacheService.getCachePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        this.host.cacheService.setItemSaved(uriStr, false);
                                        listNeedsUpdating = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (this.host.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(this.host.cacheService.getCachePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (fileExists) {
                                        this.host.cacheService.setItemSaved(uriStr, true);
                                    } else {
                                        this.host.cacheService.setItemStatus(uriStr, CacheItem.CacheState.NONE);
                                    }
                                    listNeedsUpdating = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.host.playlist != null) {
                AudioCacheService audioCacheService = this.host.cacheService;
            }
            // Boxed so the raw AsyncTask can carry it to onPostExecute as an Object.
            return new Boolean(listNeedsUpdating);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled run skips the redraw even if records changed; the task started in its
            // place produces its own result.
            Boolean listNeedsUpdating = (Boolean)result;
            if (!isCancelled()) {
                if (listNeedsUpdating && this.host.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.host.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it with the material key.
     */
    private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();
    private int toolbarColor;
    private View trackInfoView;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The running track-info lookup; cancelled by the progress dialog's cancel listener and in
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Last text passed to setTrackTitle. It is saved in instance state, restored in onCreate, and
     * compared with the no-track string by the audio receiver.
     */
    private String statusText;
    private CacheSyncTask cacheTask;
    /**
     * URI of the last live stream whose info lookup failed; isNewUrl refuses it, so that stream is
     * shown without a new query. Kept in instance state.
     */
    volatile String lastBadUrl;

    /**
     * Contents of the track-info dialog (id 2), filled by showTrackInfo or by the tag lookup
     * callback and read in onPrepareDialog. They are saved in instance state so the dialog can be
     * rebuilt after the activity is recreated.
     */
    String trackInfoArtist;
    int trackInfoScrollY;
    String trackInfoTitle;
    /**
     * True while dialog 2 is meant to be on screen; the dialog's OK and cancel set it back to
     * false.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. onContextItemSelected sets it before showing progress
     * dialog 3, onPrepareDialog starts the lookup from it, and it is saved as a Parcelable so a
     * recreated activity knows a lookup was under way.
     */
    AudioItem pendingItem;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;

    private boolean retainedForConfig;
    private int startRotation = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the track resources hold entries the manager must expand; the list then comes from
     * the manager's saved file and a refresh action is offered.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a spinner request made before onCreateOptionsMenu set refreshItem; that method
     * replays it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept or removed.
     */
    private boolean needRefreshAction;
    /**
     * Pending ringtone (1), notification (2) or alarm (3) request and the playlist index it
     * applies to; -1 means none. They carry the request across the rationale dialog, the
     * write-settings screen and the permission result callbacks.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;
    private Playlist playlist;
    private CacheLoader pendingCacheTask;
    /**
     * Overwritten by applyToolbarTheme from the toolbar theme or from the swatch color.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    int appNameId = -1;
    /**
     * serviceBound turns true once playbackConnection connects. serviceBindRequested marks a bind
     * already in flight so onStart does not bind twice; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    private MenuItem refreshItem;
    /**
     * Start-up playback requests: a track index from the AutoPlayTrack extra, or plain auto-play
     * from track 0. Whichever of onServiceConnected or updateListAdapter first runs with both the
     * service and the playlist present consumes them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrackIndex = -1;
    /**
     * Views looked up lazily; onStop clears trackTitleView and seekBar so they are found again
     * after a restart, and playTrack clears trackTitleView so updatePlaybackUi re-reads the title.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Visibility the blink runnable applies on its next tick; it flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * One Toast reused by showToast, its text replaced before each show.
     */
    private Toast toast = null;
    /**
     * As set here, only sharing is enabled, so onCreateTrackMenu adds no ringtone, notification or
     * alarm items and the matching context cases do nothing.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * Puts the share item in the action bar with an icon; when false, the item is removed from the
     * menu.
     */
    private boolean shareInActionBar = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Set by cacheConnection; cacheBound gates the unbind in onStop and the cache check after a
     * playlist load.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from the lookup callbacks touch dialogs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * On connect, takes the service from the binder's serviceRef, marks it bound, refreshes the
     * controls, reconciles the service's list with ours, and consumes any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Radio257952.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Radio257952.this.serviceBound = true;
            Radio257952.this.updatePlaybackUi();

            if (audioService != null && Radio257952.this.isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list or an empty one gets ours without auto-play. A service
                // holding the same list wins: its Playlist object replaces ours and goes into the
                // adapter, so both share index and state. A different list is left playing.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    boolean sameList = playlist.isSameAs(servicePlaylist);
                    if (sameList) {
                        Radio257952.this.playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit AutoPlayTrack index from the launch intent takes priority over plain
                // auto-play, which starts at track 0. Both flags are cleared so it happens once.
                // Playback starts only when the service is stopped, or paused on a different list.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // For example, with AutoPlayTrack 4 and the service paused on another list, track
                // 4 starts; paused on this list, nothing starts, yet the index is still consumed.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Radio257952.this.serviceBound = false;
        }
    };

    /**
     * On connect, selects the cache data files, requests a load from the screen's own cache file,
     * and then starts the first cache check; on disconnect the bound flag is cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Radio257952.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Radio257952.this.cacheBound = true;
            String filename = "audio_cache.dat";
            Radio257952.this.cacheService.switchFile(filename);
            Radio257952.this.cacheService.requestLoad("Radio257952_cache.dat");
            Radio257952.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Radio257952.this.cacheBound = false;
            Radio257952.this.pendingCacheTask = null;
        }
    };

    /**
     * Ticks while playback is paused on this list; started by the Paused broadcast and by the
     * connection and load paths, stopped on Playing, Stopped, Preparing and in onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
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
     * Copies the service position to the seek bar and time label, showing 0:00 for -1, then
     * reposts itself after 1000 ms only while the service is playing, so it ends by itself on
     * pause or stop. updatePlaybackUi starts it and onStop removes it from currentTimeView.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(positionUpdater, 1000);
                }
            } else if (audioService != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(positionUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text: the title with album, artist and year in parentheses, absent parts
     * skipped, the URI appended for remote items, all inside the listening_to string. For example
     * title T, artist A and year Y with no album give "T (A, Y)". With no title the URI alone is
     * used; a null item gives an empty text inside listening_to.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String description;
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasAlbum || hasArtist || hasYear) {
                String info = title + " (";
                if (hasAlbum) {
                    info += album;
                    if (hasArtist) {
                        info += ", " + artist;
                    }
                    if (hasYear) {
                        info += ", " + year;
                    }
                } else if (hasArtist) {
                    info += artist;
                    if (hasYear) {
                        info += ", " + year;
                    }
                } else if (hasYear) {
                    info += year;
                }
                info += ")";
                title = info;
            }
            boolean sharesUri = item.isRemote();
            if (!sharesUri) {
                nowPlaying = title;
            } else {
                description = item.uri;
                if (title.length() > 0) {
                    nowPlaying = title + " " + description;
                } else {
                    nowPlaying = title + description;
                }
            }
        } else if (item != null) {
            String description = item.uri;
            if (description != null && description.length() > 0) {
                nowPlaying = item.uri;
            }
        }
        return getString(R.string.listening_to, new Object[]{nowPlaying});
    }

    /**
     * The pending request is stored first because the rationale dialog and
     * onRequestPermissionsResult finish the job later from these fields. Request codes 1, 2 and 3
     * lead to the RingtoneManager ringtone, notification and alarm types.
     */
    private void setMediaWithPermission(int requestCode, int item) {
        this.permissionRequestCode = requestCode;
        this.permissionItemIndex = item;
        // With the permission already granted the service starts now and the pending fields are
        // cleared; otherwise the rationale dialog or the system prompt carries the request
        // forward, and the result arrives in onRequestPermissionsResult with the same code.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Any answer other than positive drops the pending request.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio257952.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionItemIndex = -1;
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    startSetRingtoneService(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(item, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.permissionRequestCode = -1;
            this.permissionItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON file; the answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. maxAgeMillis is passed on as the manager's age limit
     * for the file.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257952.PlaylistManager.action.LOAD", null, this, Radio257952_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257952_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Used for live streams and failed asset reads. It clears the lookup state at once, then on
     * the handler's thread swaps progress dialog 3 for info dialog 2. Without info only the item
     * title shows; with info the song title follows after a blank line and the status, listener
     * and bitrate lines fill the shoutcast section.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    String description;
                    removeDialog(3);
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        description = "";
                    } else {
                        String eol = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        description = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol + getString(R.string.metadata_current_listeners, new Object[]{info.currentListeners, info.uniqueListeners}) + eol + getString(R.string.metadata_peak_listeners, new Object[]{info.peakListeners}) + eol + getString(R.string.metadata_max_listeners, new Object[]{info.maxListeners}) + eol + getString(R.string.metadata_bitrate, new Object[]{info.bitrate});
                    }
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument;
     * cancelListener covers dismissal by back or outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A playing flag counts only when the service holds this list, so another list playing leaves
     * the play button showing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && this.isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            int visibility;
            if (playing) {
                // Exactly one of play and pause is visible at a time.
                visibility = View.GONE;
            } else {
                visibility = View.VISIBLE;
            }
            this.playButton.setVisibility(visibility);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            int visibility = View.GONE;
            if (playing) {
                visibility = View.VISIBLE;
            }
            this.pauseButton.setVisibility(visibility);
        }
    }

    /**
     * False for null and for the URI that last failed a live-stream lookup.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * On OK, opens the system write-settings screen for this package with request code 50.
     * onActivityResult checks that code and resumes the stored request through
     * setMediaWithPermission if writing is now allowed.
     */
    private void requestWriteSettingsPermission(int requestCode, int item) {
        this.permissionRequestCode = requestCode;
        this.permissionItemIndex = item;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev665279.app975260"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                });
    }

    /**
     * Null or empty messages show nothing.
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
     * -1 means no color was given: the text color of the toolbar_theme attribute is used, and
     * themeColor is left unchanged if that attribute is missing. accentColor starts from
     * themeColor and is replaced by the theme's accent when the attribute resolves. Only
     * themeColor tints the controls here.
     */
    private void applyToolbarTheme(int defaultColor) {
        int theme;
        if (defaultColor == -1) {
            theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            this.themeColor = defaultColor;
        }
        this.accentColor = this.themeColor;
        theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), this.themeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(themeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(themeColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and phone hardware when setting a ringtone. Each failure shows its own
     * toast.
     */
    private void startSetRingtoneService(int item, int mediaType) {
        // The comparison is with "mounted", the value of Environment.MEDIA_MOUNTED; removed,
        // read-only or shared storage all take the error toast.
        String state = Environment.getExternalStorageState();
        if (!"mounted".equals(state)) {
            String mediaTypeLabel = getMediaTypeLabel(mediaType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{mediaTypeLabel}), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem;
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(item)) {
                audioItem = this.playlist.getItem(item);
            } else {
                audioItem = null;
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    String mediaTypeLabel = getMediaTypeLabel(mediaType);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{mediaTypeLabel}), Toast.LENGTH_LONG).show();
                } else if (!hasPhoneHardware() && mediaType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE", mediaType);
                    this.startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up on first use and kept; onStop does not clear this one.
     */
    private void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Selects the track in the playlist, looks the item up through the adapter, and only when both
     * the item and the service exist gives the list to the service and starts it at that index.
     * recyclerView must already be set. trackTitleView is cleared so updatePlaybackUi reads the
     * new title. If the service is not bound yet, the same intent binds it and onServiceConnected
     * refreshes the UI.
     */
    private void playTrack(int item) {
        AudioItem audioItem;
        if (playlist != null) {
            playlist.setCurrentIndex(item);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(item);
        } else {
            audioItem = null;
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", item);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and
     * restored.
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
     * Only the three RingtoneManager types are valid. Anything else throws IllegalArgumentException.
     */
    private String getMediaTypeLabel(int type) {
        int labelResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelResId);
    }

    /**
     * Registers a playlist built from path, source, shuffle mode, repeat OFF and id as the
     * manager's current list, then starts the EXPAND action, which gets the four resource arrays
     * and saves to the playlist file afterwards. The refresh spinner runs until PLAYLIST_EXPANDED
     * or an ERROR with ERROR_EXPANDING stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257952.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257952_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        String path = "Radio257952/radio_playlist_975260_665279_257952";
        builder.path = path;
        Playlist.PlaylistSource source = Playlist.PlaylistSource.AUTOMATIC;
        builder.source = source;
        Playlist.ShuffleMode mode = getPlaylistMode();
        builder.shuffleMode = mode;
        Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
        builder.repeatMode = repeat;
        // The id is the class name, the same id onCreate gives its resource-built list.
        String playlistId = getClass().getName();
        builder.id = playlistId;
        Playlist temp = builder.build();
        Radio257952_PlaylistManager.setCurrentPlaylist(temp);

        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257952_track_files);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257952_track_titles);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257952_track_descriptions);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257952_track_types);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257952_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use, otherwise swaps the list in, then scrolls to the saved row
     * and consumes a pending auto-play if the service is bound. With no request pending the early
     * return skips clearing autoPlayPending; with no service the flags stay for
     * onServiceConnected.
     */
    private void updateListAdapter() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257952));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences savedPlaylistData = getPreferences(Context.MODE_PRIVATE);
        if (savedPlaylistData != null) {
            // listIndex is the first fully visible row saved by savePlaybackState in onPause; 0
            // when nothing was saved.
            int index = savedPlaylistData.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev665279.app975260.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order: saved PLAYLIST_MODE preference, then this playlist's mode, then the service's, then
     * SEQUENTIAL. ShuffleMode.valueOf throws if the stored name is not a constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
        }
        if (mode == null) {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's state
     * name and current index, written at once with commit. Nothing is stored before the layout
     * manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        AudioService.PlaybackState state = playlist.playbackState;
                        String stateName = state.name();
                        editor.putString("playerState", stateName);
                        int selectedIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", selectedIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a list that isSameAs ours, whether or not audio is actually
     * playing.
     */
    private boolean isPlaylistPlaying() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSameAs(servicePlaylist)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so the check answers
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneHardware() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone hardware.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh action view shows the spinner. If the menu has not set refreshItem
     * yet, the request is kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        boolean startSpin = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startSpin = false;
        }
        startProgressWhenReady = startSpin;
    }

    /**
     * Also drops a remembered request, so a menu built later shows no spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service is present and holds this list. The title is read from the
     * service only when trackTitleView is null, that is after onStop or playTrack cleared it.
     * While playing, the updater is removed from currentTimeView before reposting so a second copy
     * is not queued there.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.isActive()) {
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
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(positionUpdater);
                        currentTimeView.postDelayed(positionUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    private void savePlaylist() {
        // The manager reads the list from its static current playlist, so that is set before the
        // SAVE service starts.
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257952.PlaylistManager.action.SAVE", null, this, Radio257952_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257952_playlist.json");
        Radio257952_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Checks the cache records of the playlist's items against the files on disk, in place of a
    // check that is still running
    private void startCacheSync() {
        // cancel(true) makes the old task stop at its next per-item check and skip its redraw;
        // only the newest task's result is applied.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.host = this;
        cacheTask.execute();
    }

    // Hands the newly loaded playlist to the service, keeping its current track selected.
    private void syncServicePlaylist(Playlist updatedPlaylist) {
        // If the service holds a list that neither matches ours nor is the same as the new one, it
        // is left untouched. For the same list, the old index is kept while it still points at the
        // service's current item; otherwise the item is found in the new list by item, then by
        // URI. For example, if the current item moved from 3 to 5, index 5 becomes current. An
        // index invalid for the new list is not applied.
        if (audioService != null && updatedPlaylist != null) {
            Playlist oldServicePlaylist = audioService.getPlaylist();
            if (oldServicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!oldServicePlaylist.matches(playlist)) {
                    if (!oldServicePlaylist.isSameAs(updatedPlaylist)) {
                        return;
                    }
                    int index = oldServicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(oldServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = updatedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = updatedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (updatedPlaylist.isValidIndex(index)) {
                        updatedPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's state is copied onto the new list so the rows show the same
                // playback state after the swap.
                updatedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(updatedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Class names of the parent activities, taken from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: the stored request resumes only if writing is now
        // allowed and both pending fields are set; if writing is still not allowed the request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionItemIndex != -1) {
                    setMediaWithPermission(permissionRequestCode, permissionItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play gives our list to the service and starts at the playlist's current index, 0 without a
     * list. Pause and stop go to the service whatever list it holds. Previous and next go to the
     * service only when it holds our list; otherwise they just move the local selection and
     * redraw.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the mode
                // getPlaylistMode reports, and shows a toast naming the new state.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
            } else if (id == R.id.indicator_repeat) {
                // A null playlist or repeat mode counts as OFF, so presses cycle OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Group ids name the action and item ids carry the playlist index, both read back in
     * onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. An invalid
     * index adds nothing, and the info item is added only for a non-null item.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneHardware()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id -1 carries no track index and goes to super. Group 6 opens track info; groups 1
        // to 4 and 11 to 19 are handled below, and other groups reach super.
        int index = item.getItemId();
        if (index != -1) {
            int group = item.getGroupId();
            if (group != 6) {
                Intent intent = null;
                boolean refresh = false;
                AudioItem audioItem;
                switch (group) {
                    case 1:
                        if (ringtoneMenuEnabled) {
                            // Without write-settings access the system screen is opened first;
                            // once granted, setMediaWithPermission checks storage permission
                            // before starting the service.
                            if (canWriteSettings()) {
                                setMediaWithPermission(1, index);
                                return true;
                            } else {
                                requestWriteSettingsPermission(1, index);
                                return true;
                            }
                        }
                        break;
                    case 2:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                setMediaWithPermission(2, index);
                                return true;
                            } else {
                                requestWriteSettingsPermission(2, index);
                                return true;
                            }
                        }
                        break;
                    case 3:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                setMediaWithPermission(3, index);
                                return true;
                            } else {
                                requestWriteSettingsPermission(3, index);
                                return true;
                            }
                        }
                        break;
                    case 4:
                        if (shareMenuEnabled) {
                            if (playlist != null) {
                                audioItem = playlist.getItem(index);
                                if (audioItem != null) {
                                    String shareString = formatNowPlaying(audioItem);
                                    // An empty share text falls back to listening_to with the app
                                    // name resolved from appNameId.
                                    if (shareString.length() == 0) {
                                        shareString = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, appNameId)});
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareString);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        // Per-track actions: play cached, download, cancel download, play, pause, stop, reset, delete.
                        switch (group) {
                            // Builds a PendingIntent that plays this index in AudioService and
                            // carries another PendingIntent to reload the playlist file, then
                            // queues the download with auto-play: through the bound cache service
                            // if present, else with a DOWNLOAD service intent. RequestCodes.next
                            // gives each PendingIntent its own request code, so an earlier
                            // PendingIntent with an equal intent is not reused.
                            case 11:
                                if (this.playlist != null) {
                                    audioItem = playlist.getItem(index);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        int code = RequestCodes.next();
                                        Playlist play = this.playlist;
                                        String title = audioItem.title;
                                        Intent playIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", index);
                                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                                        if (play != null) {
                                            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID", play.id);
                                        }
                                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX", Radio257952_PlaylistManager.getPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Radio257952_PlaylistManager.createLoadIntent(this, "Radio257952_playlist.json");
                                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        PendingIntent serviceIntent = PendingIntent.getService(this, code, playIntent, 0);
                                        if (serviceIntent != null) {
                                            if (cacheService != null) {
                                                cacheService.enqueueDownload(audioItem.uri, false, true, serviceIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT", serviceIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                return true;
                            // Downloads without auto-play, directly through the bound cache
                            // service or with a DOWNLOAD service intent.
                            case 12:
                                if (this.playlist != null) {
                                    audioItem = playlist.getItem(index);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        if (cacheService != null) {
                                            cacheService.downloadFile(audioItem.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                return true;
                            // Cancelling needs the bound cache service; without it nothing is
                            // done.
                            case 13:
                                if (this.playlist != null && cacheService != null) {
                                    audioItem = playlist.getItem(index);
                                    if (audioItem != null) {
                                        cacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                return true;
                            // Both groups start the track the same way and then fall through to
                            // the analytics calls after the inner switch.
                            case 14:
                            case 15:
                                playTrack(index);
                                break;
                            case 16:
                                // Acts only on the row that the service is currently playing from
                                // this list; on any other row the menu item does nothing.
                                if (audioService != null && this.playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                return true;
                            case 17:
                                if (audioService != null && this.playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                return true;
                            case 18:
                                // On the playing row the service position is reset and the stored
                                // progress zeroed; on another row only the stored progress is
                                // zeroed, which needs the cache service. The list redraws when
                                // anything changed.
                                if (audioService != null && this.playlist != null) {
                                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        audioService.resetPosition();
                                        if (cacheService != null) {
                                            cacheService.setItemProgress(playlist.getUri(index), 0);
                                        }
                                        refresh = true;
                                    } else if (cacheService != null) {
                                        cacheService.setItemProgress(playlist.getUri(index), 0);
                                        refresh = true;
                                    }
                                    if (refresh) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                return true;
                            case 19:
                                // Deletes the cached file through the bound cache service, or with
                                // a DELETE service intent when it is not bound.
                                if (this.playlist != null) {
                                    audioItem = playlist.getItem(index);
                                    if (audioItem != null) {
                                        if (cacheService != null) {
                                            cacheService.deleteCachedFile(audioItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                return true;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        // Reached by break only, from groups 11, 14 and 15; returns in the cases
                        // skip these calls.
                        buildEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (this.playlist != null) {
                // Stores the item and shows progress dialog 3; onPrepareDialog starts the lookup
                // from pendingItem.
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio257952_activity_title);
        // Controls are inflated from the stub before the play, pause and stop lookups, which need
        // them in place.
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID, the inflated layout keeps its own id.
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // recyclerView is required; later code dereferences it without checks.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 marks the value as not yet read. The result is passed to AppInfo.getAppName for the
        // share fallback text.
        if (this.appNameId == -1) {
            this.appNameId = AppInfo.getAppNameId(this);
        }
        boolean restoringTrackInfo = false;
        // Restores the dialog and title state saved in onSaveInstanceState. restoringTrackInfo is
        // true when the info dialog was showing or a lookup was pending.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = this.showingTrackInfo;
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        boolean fromNotification = false;
        // Launch extras are read only on a fresh start; after recreation autoPlayTrackIndex stays
        // -1 and autoPlayPending false, so playback does not start again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = (savedInstanceState == null) && (!fromNotification);
        // If the manager is idle: an expandable list is loaded from the saved file and refresh is
        // offered, else a fixed list is built straight from the resources. If it is busy, its
        // broadcast will deliver the list and only the flags and spinner are set here.
        if (!Radio257952_PlaylistManager.isLoadingOrExpanding(this)) {
            boolean expandable = Playlist.isExpandable(this, R.array.Radio257952_track_types, R.array.Radio257952_track_files);
            this.playlistExpandable = expandable;
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 0 is passed as the maximum age while track info is showing or being restored;
                // otherwise 86400000.
                this.loadPlaylistFile(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                String path = "Radio257952/radio_playlist_975260_665279_257952";
                builder.path = path;
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Radio257952_track_files, R.array.Radio257952_track_titles, R.array.Radio257952_track_descriptions, R.array.Radio257952_track_types);
                Playlist.PlaylistSource source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.source = source;
                Playlist.ShuffleMode mode = getPlaylistMode();
                tracksBuilder.shuffleMode = mode;
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                tracksBuilder.repeatMode = repeat;
                String playlistId = getClass().getName();
                tracksBuilder.id = playlistId;
                this.playlist = tracksBuilder.build();

                this.updateListAdapter();

            }
        } else {

                if (savedInstanceState == null) {
                    this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio257952_track_types, R.array.Radio257952_track_files);
                    this.needRefreshAction = this.playlistExpandable;
                }
                if (Radio257952_PlaylistManager.isExpanding(this)) {
                    this.startRefreshSpinner();
                }

        }
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.startRotation = display.getRotation();
        }
        // -1 asks applyToolbarTheme to take the color from the toolbar theme; onToolbarSwatchReady
        // re-applies it later with a swatch color.
        this.applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the indeterminate progress shown during a lookup; cancelling it cancels
        // infoTask and forgets pendingItem, but only when a task exists. Dialog 2 is the info
        // dialog, whose view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Radio257952.this.infoTask != null) {
                            Radio257952.this.infoTask.cancel(true);
                            Radio257952.this.infoTask = null;
                            Radio257952.this.pendingItem = null;
                            Radio257952.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                Radio257952.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Radio257952.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio257952_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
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
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Saves the scroll row and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainedForConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2: each section (artist, album, year, shoutcast, description) is hidden with its
        // heading and divider when its text is null or empty, and shown otherwise. Dialog 3 starts
        // the info lookup.
        switch (id) {
            default:
                break;
            case 2:
                // Nothing is filled when the dialog is not meant to show or its view has not been
                // inflated.
                if (!this.showingTrackInfo || this.trackInfoView == null) break;
                TextView tvTitle = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (tvTitle != null) {
                    tvTitle.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                View tvArtistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View tvArtistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView tvArtist = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (tvArtistHeading != null) {
                        tvArtistHeading.setVisibility(View.GONE);
                    }
                    if (tvArtistLine != null) {
                        tvArtistLine.setVisibility(View.GONE);
                    }
                    if (tvArtist != null) {
                        tvArtist.setVisibility(View.GONE);
                    }
                } else {
                    if (tvArtistHeading != null) {
                        tvArtistHeading.setVisibility(View.VISIBLE);
                    }
                    if (tvArtistLine != null) {
                        tvArtistLine.setVisibility(View.VISIBLE);
                    }
                    if (tvArtist != null) {
                        tvArtist.setText(this.trackInfoArtist);
                        tvArtist.setVisibility(View.VISIBLE);
                    }
                }
                View tvAlbumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View tvAlbumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView tvAlbum = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (tvAlbumHeading != null) {
                        tvAlbumHeading.setVisibility(View.GONE);
                    }
                    if (tvAlbumLine != null) {
                        tvAlbumLine.setVisibility(View.GONE);
                    }
                    if (tvAlbum != null) {
                        tvAlbum.setVisibility(View.GONE);
                    }
                } else {
                    if (tvAlbumHeading != null) {
                        tvAlbumHeading.setVisibility(View.VISIBLE);
                    }
                    if (tvAlbumLine != null) {
                        tvAlbumLine.setVisibility(View.VISIBLE);
                    }
                    if (tvAlbum != null) {
                        tvAlbum.setText(this.trackInfoAlbum);
                        tvAlbum.setVisibility(View.VISIBLE);
                    }
                }
                View tvYearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View tvYearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView tvYear = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (tvYearHeading != null) {
                        tvYearHeading.setVisibility(View.GONE);
                    }
                    if (tvYearLine != null) {
                        tvYearLine.setVisibility(View.GONE);
                    }
                    if (tvYear != null) {
                        tvYear.setVisibility(View.GONE);
                    }
                } else {
                    if (tvYearHeading != null) {
                        tvYearHeading.setVisibility(View.VISIBLE);
                    }
                    if (tvYearLine != null) {
                        tvYearLine.setVisibility(View.VISIBLE);
                    }
                    if (tvYear != null) {
                        tvYear.setText(this.trackInfoYear);
                        tvYear.setVisibility(View.VISIBLE);
                    }
                }
                View tvShoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View tvShoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView tvShoutcast = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (tvShoutcastHeading != null) {
                        tvShoutcastHeading.setVisibility(View.GONE);
                    }
                    if (tvShoutcastLine != null) {
                        tvShoutcastLine.setVisibility(View.GONE);
                    }
                    if (tvShoutcast != null) {
                        tvShoutcast.setVisibility(View.GONE);
                    }
                } else {
                    if (tvShoutcastHeading != null) {
                        tvShoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (tvShoutcastLine != null) {
                        tvShoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (tvShoutcast != null) {
                        tvShoutcast.setText(this.trackInfoShoutcast);
                        tvShoutcast.setVisibility(View.VISIBLE);
                    }
                }
                View tvDescHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View tvDescLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView tvDesc = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (tvDescHeading != null) {
                        tvDescHeading.setVisibility(View.GONE);
                    }
                    if (tvDescLine != null) {
                        tvDescLine.setVisibility(View.GONE);
                    }
                    if (tvDesc != null) {
                        tvDesc.setVisibility(View.GONE);
                    }
                } else {
                    if (tvDescHeading != null) {
                        tvDescHeading.setVisibility(View.VISIBLE);
                    }
                    if (tvDescLine != null) {
                        tvDescLine.setVisibility(View.VISIBLE);
                    }
                    if (tvDesc != null) {
                        tvDesc.setText(this.trackInfoDescription);
                        tvDesc.setVisibility(View.VISIBLE);
                        // Only the description section restores scroll, posting so it runs after
                        // layout, using trackInfoScrollY saved in onSaveInstanceState.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio257952.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;
            case 3:
                // Live streams use StreamInfoTask unless their URL last failed, in which case the
                // dialog opens at once with empty info. Assets are read by MetadataTask through an
                // asset file descriptor; other items go to RemoteInfoTask. With no pending item
                // the progress dialog is removed.
                final AudioItem audioItem = this.pendingItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (this.isNewUrl(audioItem.uri)) {
                            this.pendingItem = audioItem;
                            TrackInfoCallback listener = new TrackInfoCallback() {
                                @Override
                                public void onError(String error) {
                                    // An error is passed on as null info, which marks the URL as
                                    // bad and shows the item title only.
                                    onInfoReady(null);
                                }

                                @Override
                                public void onInfoReady(StreamInfo info) {
                                    // A failed lookup marks the URL so it is not queried again.
                                    if (info == null) {
                                        lastBadUrl = audioItem.uri;
                                    }
                                    showTrackInfo(audioItem, info);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            this.infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                            return;
                        }
                        showTrackInfo(audioItem, StreamInfo.empty());
                        return;
                    }
                    this.pendingItem = audioItem;
                    TrackInfoCallback tagListener = new TrackInfoCallback() {
                        @Override
                        public void onError(String error) {
                            // A tag error is passed on as empty info, so the dialog still opens
                            // with the item's description.
                            onInfoReady(StreamInfo.empty());
                        }

                        @Override
                        public void onInfoReady(final StreamInfo info) {
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = info.title;
                                        trackInfoAlbum = info.album;
                                        trackInfoArtist = info.artist;
                                        trackInfoYear = info.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (audioItem.isAsset()) {
                        MetadataTask assetTask = new MetadataTask(tagListener);
                        this.infoTask = assetTask;
                        try {
                            String fileName = audioItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Folder radio and uri a.mp3 give radio/a.mp3; a null or empty folder
                            // leaves the uri unchanged.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // When the asset cannot be opened, the dialog shows the title only
                            // through showTrackInfo with null info.
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, null);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    RemoteInfoTask urlTask = new RemoteInfoTask(tagListener);
                    this.infoTask = urlTask;
                    urlTask.execute(new String[]{audioItem.uri});
                    return;
                }
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareInActionBar) {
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
        // The refresh item stays only when needRefreshAction is set, and a spinner requested
        // before the menu existed starts now.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the superclass variant that takes the inflater as well as the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // The lookup is cancelled, pendingItem is dropped and audioService set to null, so code
        // that checks these fields treats them as gone.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        boolean handled = true;
        // Refresh saves the position and re-expands from resources. Repeat items need a playlist
        // and are otherwise passed to super. Shuffle items apply the mode and still report
        // unhandled, so super sees them too.
        switch (item.getItemId()) {
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                buildEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            case R.id.share:
                String nowPlaying = "";
                // The service's text is used only if it is not the no-track string. For example,
                // text Song on a remote item gives listening_to(Song) plus a space and the URI.
                // Without an active service the current playlist item is formatted, and an empty
                // result falls back to the app name.
                if (this.audioService != null && this.audioService.isActive()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        nowPlaying = this.getString(R.string.listening_to, new Object[]{title});
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = this.playlist.getCurrentItem();
                    nowPlaying = this.formatNowPlaying(audioItem);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appNameId)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", nowPlaying);
                this.startActivity(intent);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from setMediaWithPermission and act only on a first grant result of
        // PERMISSION_GRANTED; other codes go to super.
        switch (requestCode) {
            case 1:
                // The item index comes from the request stored
                // in setMediaWithPermission, and the pending fields are cleared whatever the
                // outcome.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back on an expandable screen: an EXPANDED status expands again, a SAVED status reloads
        // the file, and any other status does nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio257952_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistFile(86400000L);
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
        // Marks that the instance is being retained for a configuration change; onPause clears it.
        this.retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is captured only while the info dialog is shown; otherwise the key
        // is not written and onCreate reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read from preferences on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds AudioService with a START action and player type 3 unless already bound or a bind
        // is pending, then binds the cache service. Each receiver field is non-null exactly while
        // it is registered, which keeps onStart and onStop in step.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev665279.app975260.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.Radio257952.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257952.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257952.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257952.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // Refreshes from any service reference left from an earlier binding; onServiceConnected
        // refreshes again once the new binding arrives.
        this.updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable list unless the manager is already saving or expanding it; then
        // cancels the cache check, unbinds, unregisters, stops the position updater and drops
        // cached views. audioService itself is kept; only serviceBound is cleared.
        if (this.playlistExpandable && !Radio257952_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.positionUpdater);
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int defaultAccentColor) {
        // -1 means no toolbar color: the controls keep their background, but the accent color
        // still re-tints them through applyToolbarTheme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(defaultAccentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Sets the mode on our list and on the service's list, which may be the same object, then
     * stores it as PLAYLIST_MODE, the value getPlaylistMode reads first.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Goes through the service's setRepeatMode first, then sets our list's mode, and stores the
     * mode name under REPEAT_MODE; the toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
}
