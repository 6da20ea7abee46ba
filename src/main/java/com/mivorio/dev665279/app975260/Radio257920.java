/*
 * Shows a radio playlist screen: tracks are listed in a RecyclerView, playback is driven through a
 * bound AudioService using start-service intents, and per-track download state is kept in step
 * with a bound AudioCacheService. The playlist is built straight from resource arrays, or, when
 * expandable, obtained from Radio257920_PlaylistManager, which loads, expands and saves it in the
 * background and answers with local broadcasts handled by PlaylistManagerReceiver. onStart binds
 * both services and registers three receivers, and onStop saves, unbinds and unregisters them, so
 * the service fields can be null and most methods check for that. The player bar follows
 * AudioService broadcasts only while the service holds this activity's playlist, and a per-track
 * context menu offers track info, sharing, and setting the track as a ringtone, notification or
 * alarm sound after permission checks.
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
 * Handles the transport and mode buttons itself and passes itself three times to the
 * PlaylistAdapter constructor in refreshAdapter, receiving row clicks through onItemClick and row
 * context-menu creation through onCreateTrackMenu.
 */
public class Radio257920 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    // Context menu groups; the first three also serve as permission request codes.
    private static final int SET_AS_RINGTONE = 1;
    private static final int SET_AS_NOTIFICATION = 2;
    private static final int SET_AS_ALARM = 3;
    /**
     * Every ITEM_ and SET_AS_ value is used as a context-menu group id: onCreateTrackMenu adds an
     * entry under its group with the row position as the item id, and onContextItemSelected
     * switches on the group and reads the row back from the item id.
     */
    private static final int ITEM_SHARE = 4;
    private static final int ITEM_TRACK_INFO = 6;
    private static final int ITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int ITEM_DOWNLOAD_ONLY = 12;
    private static final int ITEM_CANCEL_DOWNLOAD = 13;
    private static final int ITEM_PLAY_TRACK = 14;
    private static final int ITEM_CONTINUE_TRACK = 15;
    private static final int ITEM_PAUSE_TRACK = 16;
    private static final int ITEM_STOP_TRACK = 17;
    private static final int ITEM_RESET_TRACK = 18;
    private static final int ITEM_DELETE_DOWNLOAD = 19;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * ringtone action that was waiting for that grant, and it stays clear of the SET_AS codes 1 to
     * 3 used for runtime permission requests.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Adopts a loaded or expanded playlist from the manager, falls back to an expansion when
     * loading did not succeed, and collapses the refresh indicator when an expansion finishes or
     * fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev665279.app975260.Radio257920.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced, so it compares against the old
                // list: true when the service has no playlist or holds one that is the same as the
                // old one, and false when the service is not bound.
                boolean isPlaying = (audioService != null)
                        &&   ( (audioService.getPlaylist() == null)
                                || audioService.getPlaylist().isSameAs(playlist) );
                // A loaded playlist always starts with repeat OFF, while shuffle comes from the
                // saved preference, or from the playlist, the service or SEQUENTIAL through
                // getShuffleMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio257920_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track and playback state into the new list
                    // before refreshAdapter shows it, so the highlighted row does not jump back to
                    // the list's stored index.
                    applyPlaylistToService(playlist);
                    refreshAdapter();
                    // The sync needs the bound cache service; if it is not bound yet,
                    // cacheServiceConnection starts a sync itself when it connects.
                    if (cacheBound) {
                        startCacheSync();
                    }
                    // Hands this list to the manager as its current playlist and asks it to write
                    // the JSON file, so the next load finds the freshly loaded state.
                    savePlaylist();
                    // Also reaches the case where applyPlaylistToService returned early without
                    // handing over the list, giving the service the new instance whenever it had
                    // none or held the old list.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlayerUi();

                    // A track of this playlist that is paused resumes the blinking elapsed time
                    // after the UI refresh, matching what the Paused state broadcast would do.
                    if ( (audioService != null)
                            &&  isPlayingThisPlaylist()
                            &&  (audioService.getState() == AudioService.PlaybackState.Paused) ) {

                        if (blinkTimer != null)
                            blinkTimer.start();
                    }

                }
            }
            else if ("com.mivorio.dev665279.app975260.Radio257920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // A saved playlist that is missing or too old is rebuilt by asking the manager to
                // expand the resource playlist, which later answers with PLAYLIST_EXPANDED.
                refreshPlaylist();
            }
            else if ("com.mivorio.dev665279.app975260.Radio257920.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same check as for a loaded playlist, made before the expanded list replaces the
                // field.
                boolean isPlaying = (audioService != null)
                        &&   ( (audioService.getPlaylist() == null)
                                || audioService.getPlaylist().isSameAs(playlist) );
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Radio257920_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);
                    refreshAdapter();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                }
                // Runs even when the manager returned no playlist, so the refresh indicator never
                // stays expanded after an expansion broadcast.
                hideRefresh();
            }
            else if ("com.mivorio.dev665279.app975260.Radio257920.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.mivorio.dev665279.app975260.Radio257920.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status extra carries a PlaylistStatus name; valueOf throws
                // IllegalArgumentException for a name the enum does not define.
                String statusString = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        // Only a failed expansion closes the refresh indicator; load and save
                        // errors leave the screen as it is.
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Mirrors AudioService broadcasts into the player bar and rows; every broadcast is ignored
     * while the service is unbound or is playing some other playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {

            String action = intent.getAction();

            // isPlayingThisPlaylist is false when either the service or the playlist is null, so
            // nothing below runs before both exist.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action)) {

                String stateString = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);

                // A missing state extra or a name PlaybackState does not define makes valueOf
                // throw, so the service must always send the state with this broadcast.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Stopped:
                        // The seek bar reference is dropped in onStop and fetched again lazily
                        // here; a layout without one leaves it null and only the time text is
                        // reset.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        // The blink may have stopped on its invisible phase, so the time view is
                        // forced visible whenever the timer is stopped.
                        if ( (blinkTimer != null)
                                && (timeCurrentView != null) ) {

                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked after a stop unless it already shows the no-track
                        // string, which is left in place.
                        if ( (statusText != null)
                                && !statusText.equals(getString(R.string.no_track)) ) {

                            setTrackTitle("");
                        }
                        break;

                    // Paused shows the play button and starts the blink timer, whose callback
                    // toggles the elapsed-time view on each tick.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    // Preparing means a new track is loading: its title comes from the service,
                    // the pause button shows, the blink stops and the time restarts at 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        if ( (blinkTimer != null) && (timeCurrentView != null) ) {

                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    // refreshPlayerUi writes the time and restarts the once-a-second progress
                    // loop, which a Playing state needs to advance the seek bar and time.
                    case Playing:
                        refreshPlayerUi();

                        updatePlayPauseButtons(true);

                        if ( (blinkTimer != null) && (timeCurrentView != null) ) {

                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    default:
                        break;
                }

                // Every state change rebinds all rows, so anything the rows draw from playback
                // state follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action)) {

                // Without a seek bar, only the time text follows the broadcast position; both
                // branches format the same extra, defaulting to 0.
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText( TimeFormatter.format(position) );
                }
                else {
                    int position =
                            intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    setTimeText( TimeFormatter.format(position) );
                }
            }
            else if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows the no-track string; a real title arriving while
                // the service is stopped blanks the title instead, unless the no-track string is
                // already showing.
                if (text == null || text.length() == 0) {

                    text = getString(R.string.no_track);
                }
                else if ( (audioService != null)
                        && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null)
                        && !statusText.equals(getString(R.string.no_track)) ) {

                    text = "";
                }

                setTrackTitle(text);
            }
            else if ("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action)) {
                // Service errors replace the title text; an error without a message leaves the
                // title unchanged.
                String message = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
                if (message != null) {

                    setTrackTitle(message);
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

            }
            else if ("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }
    /**
     * Walks the playlist off the main thread, reconciling each cache record with the files on disk
     * and with what the service is playing, and rebinds the rows if any record changed. The
     * activity field must be set before execute, as startCacheSync does.
     */
    final class CacheSyncTask extends AsyncTask<Object,Object,Object> {

        Radio257920 activity;

        @Override
        protected Object doInBackground(Object[] parameters) {

            boolean changed = false;

            // Nothing is checked until both a playlist and the bound cache service exist.
            if ( (activity.playlist != null) && (activity.audioCacheService != null) ) {

                // The network flag is read once per run, so one pass sees a single consistent
                // network state.
                boolean isOnline = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs( activity.audioService.getPlaylist() );

                    // The service's current item is only used when the service plays this
                    // playlist; otherwise an empty item is compared against each track.
                    AudioItem playingItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is tested on each track, so a sync replaced by startCacheSync or
                    // cancelled in onStop stops part way through the list.
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {

                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {

                            String fromUri = track.uri;
                            boolean isPlayingTrack = track.isSameAs(playingItem);

                            // Only tracks the cache service already records are reconciled;
                            // untracked tracks still have their playing state written by the block
                            // after this one.
                            if ( activity.audioCacheService.isTracked(fromUri) ) {

                                CacheItem item = activity.audioCacheService.getItem(fromUri);
                                // For a saved track, a missing file clears the saved flag.
                                if (item.saved) {

                                    // Verify persisted file is still present.

                                    boolean contains = activity.cacheFileExists(item.fileName);

                                    if (!contains) {

                                        activity.audioCacheService.setItemSaved(fromUri, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {

                                    // Verify file is still in temp dir.

                                    boolean contains = activity.cacheFileExists(item.fileName);

                                    // A downloaded record whose file is present becomes saved; if
                                    // the file is gone it drops back to NONE. Either outcome
                                    // counts as a change.
                                    if (contains)
                                        activity.audioCacheService.setItemSaved(fromUri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);

                                    changed = true;
                                }

                                CacheItem.CacheState state = item.state;

                                // Queued tracks start downloading only while downloads are
                                // allowed; live streams and tracks that are not downloadable stay
                                // queued.
                                if ( isOnline && (state == CacheItem.CacheState.QUEUED) ) {

                                    if (track.isDownloadable() && !track.type.isLiveStream()) {

                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                }
                                else if ( (state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING) ) {

                                    // A PLAYING or STREAMING record for a track the service is not
                                    // on is left over from earlier playback and is reset to
                                    // STOPPED.
                                    if (!isPlayingThisPlaylist || !isPlayingTrack) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The track the service is on is marked STREAMING or PLAYING depending
                            // on how the service plays it, or PAUSED; a stopped service leaves its
                            // record as it was.
                            if (isPlayingThisPlaylist && isPlayingTrack) {

                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState cacheState =
                                            activity.audioService.isStreaming()
                                                    ? CacheItem.CacheState.STREAMING
                                                    : CacheItem.CacheState.PLAYING;

                                    activity.audioCacheService.setItemStatus(fromUri, cacheState);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {

                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only file presence is reconciled; queued
                    // downloads and playing states are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {

                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {

                            String fromUri = track.uri;

                            if ( activity.audioCacheService.isTracked(fromUri) ) {

                                CacheItem item = activity.audioCacheService.getItem(fromUri);
                                if (item.saved) {

                                    // Verify persisted file is still present.

                                    boolean contains = activity.cacheFileExists(item.fileName);

                                    if (!contains) {

                                        activity.audioCacheService.setItemSaved(fromUri, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {

                                    // Verify file is still in temp dir.

                                    boolean contains = activity.cacheFileExists(item.fileName);

                                    if (contains) {

                                        activity.audioCacheService.setItemSaved(fromUri, true);
                                    }
                                    else {

                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {

                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            // The changed flag reaches onPostExecute boxed as the task's result.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();

            // A cancelled task leaves the list alone; only a completed pass that changed some
            // record rebinds the rows.
            if (!isCancelled()) {

                if ( changed && (activity.recyclerView != null) ) {

                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }
    /**
     * Stays -1 until onCreate resolves the app name resource id, which the share actions use for
     * their fallback text.
     */
    int appNameId = -1;

    /**
     * Last text written to the title, kept even when no view exists so onSaveInstanceState can
     * store it and the receivers can compare it with the no-track string.
     */
    private String statusText;

    private AudioService audioService;
    /**
     * On connect, takes the service instance from the binder, refreshes the player, then either
     * gives the service this playlist or adopts the service's own copy, and finally runs any
     * pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Called when the connection with the service is established

        public void onServiceConnected(ComponentName className, IBinder service) {

            // The binder holds the service in its serviceRef field, and get() returns the
            // AudioService instance.
            Radio257920.this.audioService = (AudioService)((ServiceBinder)service).
                    serviceRef.get();
            // onStop unbinds only when this flag is set.
            Radio257920.this.serviceBound = true;

            refreshPlayerUi();

            if (Radio257920.this.audioService != null) {

                // A paused track of this playlist restarts the elapsed-time blink, as the Paused
                // broadcast would.
                if (isPlayingThisPlaylist())
                    if (Radio257920.this.audioService.getState() == AudioService.PlaybackState.Paused)
                        if (blinkTimer != null)
                            blinkTimer.start();
            }

            // If we're playing this playlist, leave audio service as is and update our list
            //  with any changes to playlist.

            // If not, start playing the current playlist.

            if ( (Radio257920.this.playlist != null) && (Radio257920.this.audioService != null) ) {

                // An empty or missing service playlist receives this list with autoplay off; a
                // service already on the same list lends its instance, so activity, adapter and
                // service share one current index and state.
                Playlist audioPlaylist = Radio257920.this.audioService.getPlaylist();
                if ( (audioPlaylist == null) || (audioPlaylist.size() == 0) ) {

                    Radio257920.this.audioService.setPlaylist(Radio257920.this.playlist);
                    Radio257920.this.audioService.playerType = 3;
                    Radio257920.this.audioService.setAutoPlay(false);

                }
                else if ( Radio257920.this.playlist.isSameAs(audioPlaylist) ) {

                    Radio257920.this.playlist = audioPlaylist;
                    Radio257920.this.audioService.playerType = 3;
                    Radio257920.this.audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) Radio257920.this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(audioPlaylist);
                }
                else {

                    // Don't change service to new playlist here. If the autoplay intent started
                    //  a different playlist, let the old one keep playing.
                }

                // Autoplay runs only when the service is stopped, or paused on another playlist.
                // Example: service paused on this list with autoPlayTrack 4 plays nothing, yet
                // autoPlayTrack is still reset to -1.
                boolean mayAutoPlay = Radio257920.this.audioService.isStopped()
                        || (Radio257920.this.audioService.isPaused()
                            && !Radio257920.this.playlist.isSameAs(Radio257920.this.audioService.getPlaylist()));
                // A track index from the launching intent takes priority over autoPlayOnStart,
                // which plays index 0.
                if (Radio257920.this.autoPlayTrack >= 0) {

                    if (mayAutoPlay)
                        playTrack(Radio257920.this.autoPlayTrack);

                    // Both flags are cleared so a later reconnect after onStart does not autoplay
                    // again.
                    Radio257920.this.autoPlayTrack = -1;
                    Radio257920.this.autoPlayOnStart = false;
                }
                else if (Radio257920.this.autoPlayOnStart) {

                    if (mayAutoPlay)
                        playTrack(0);

                    Radio257920.this.autoPlayOnStart = false;
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {

            // Only the flag is cleared; audioService keeps pointing at the last instance.
            Radio257920.this.serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheLoader cacheLoader;
    /**
     * On connect, points the cache service at its data file and asks it to load this screen's
     * records, then checks the list against them.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Called when the connection with the service is established

        public void onServiceConnected(ComponentName className, IBinder service) {

            Radio257920.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).
                    serviceRef.get();
            Radio257920.this.cacheBound = true;

            Radio257920.this.audioCacheService.switchFile( "audio_cache.dat" );
            Radio257920.this.audioCacheService.requestLoad( "Radio257920_cache.dat" );
            // Started here because a sync needs the cache service; a playlist that arrived earlier
            // could not be checked yet.
            startCacheSync();
        }

        public void onServiceDisconnected(ComponentName className) {

            Radio257920.this.cacheBound = false;
            // The loader reference is dropped with the binding.
            Radio257920.this.cacheLoader = null;
        }
    };

    private static boolean enabled = true;
    /**
     * Shared by every instance of this class; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * True only on a fresh start not launched from a notification; cleared once refreshAdapter or
     * the service connection has acted on it.
     */
    private boolean autoPlayOnStart;
    /**
     * True when the playlist is built and stored by the playlist manager; onRestart and onStop
     * only talk to the manager when it is set.
     */
    private boolean playlistExpandable;
    /**
     * Set when a configuration-change instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * The list on screen; after the service connects it may be the very instance the service
     * holds.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when showRefresh ran before the menu existed, so onCreateOptionsMenu expands the refresh
     * item once it finds it.
     */
    private boolean startProgressWhenReady;

    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast reused by showToast, so quickly repeated mode changes replace the text instead of
     * queuing several toasts.
     */
    private Toast toast = null;

    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;

    private int toolbarSwatch;

    private int themeColor = 0xdfffffff;
    private int themeAccentColor = 0xdfffffff;
    /**
     * True from the bind request until onStop, so onStart does not bind the audio service twice
     * while a connection is pending.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * onCreateTrackMenu adds, and onContextItemSelected runs, each of these entries only while its
     * flag is true.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * True while the track info dialog is up; saved across recreation and cleared by the dialog's
     * OK and cancel handlers.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; fetch callbacks compare their item with it and drop
     * results once it is cleared or points elsewhere.
     */
    AudioItem pendingTrack;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and restored when the
     * dialog is prepared.
     */
    int trackInfoScrollY;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose info fetch failed, declared volatile so writes from fetch
     * callbacks are seen by other threads; isNewHtml refuses a new fetch for that URI.
     */
    volatile String lastBadHtml;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted work runs on the main thread; used to close and open
     * dialogs after fetches.
     */
    private final Handler handler = new Handler();
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Each tick flips the elapsed-time view between visible and invisible, producing the paused
     * blink; blinkVisible carries the phase between ticks.
     */
    private BlinkTimer blinkTimer = new BlinkTimer( new Runnable() {
        @Override
        public void run() {

            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    }
    );
    /**
     * Updates the seek bar and time once from the service, then reposts itself after 1000 ms while
     * the service is playing, so the loop ends by itself once playback stops. The do-while(false)
     * lets each branch leave with break.
     */
    private Runnable progressRunnable = new Runnable() {

        public void run() {

            do {

                if (audioService == null)
                    break;

                if (seekBar != null) {

                    int position = audioService.getPosition();
                    // A position of -1 means none is known: the time shows 0:00 while -1 still
                    // goes to the seek bar.
                    if (position != -1) {

                        seekBar.setProgress(position);
                        setTimeText( TimeFormatter.format(position) );

                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if ( audioService.isPlaying() )
                        seekBar.postDelayed(progressRunnable, 1000);

                    break;
                }

                int position = audioService.getPosition();
                if (position != -1) {

                    setTimeText( TimeFormatter.format(position) );

                }
                else {

                    setTimeText("0:00");
                }

                if ( audioService.isPlaying() )
                    timeCurrentView.postDelayed(progressRunnable, 1000);

            } while (false);
        }
    };

    /**
     * Builds the share sentence for a track: the title, then a parenthesised album, artist and
     * year list of those present, then the URI for remote items; without a title, just the URI.
     * Example: title A, artist B, year C gives "A (B, C)", and a remote item appends " " plus its
     * URI. The result always passes through the listening_to format.
     */
    private String getListeningToText(AudioItem audioItem) {

        String text = "";

        if (audioItem != null) {

            String title = audioItem.title;

            if ((title != null) && (title.length() > 0)) {

                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;

                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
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
                    }
                    else if (haveArtist) {

                        title += artist;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear) {

                        title += year;
                    }

                    title += ")";
                }

                text = title;

                // Append stream url

                if (audioItem.isRemote()) {

                    if (text.length() > 0)
                        text += " ";
                    text += audioItem.uri;
                }
            }
            else {

                String path = audioItem.uri;
                if ((path != null) && (path.length() > 0))
                    text = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {

        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * A device without a telephony service is treated as having a phone; otherwise PHONE_TYPE_NONE
     * marks no phone, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {

            return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return true;
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise checks the
     * path the cache service resolves for that name.
     */
    private boolean cacheFileExists(String filename) {

        return (audioCacheService != null) && (filename != null) && (filename.length() > 0)
                && new File(audioCacheService.getCachePath(filename)).exists();
    }

    /**
     * Checks the cache records of the playlist's items against the files on disk, in place of a
     * check that is still running.
     */
    private void startCacheSync() {

        // A running sync is cancelled with interruption, and a fresh task is created each time
        // because an AsyncTask instance can be executed only once.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // Must be set before execute, since doInBackground reads every field through it.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Remembers the action and track, then asks in a dialog; OK opens the system write-settings
     * screen for this package and onActivityResult resumes, while Cancel or dismissing clears the
     * pending pair.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {

        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any button other than OK is treated as Cancel.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev665279.app975260"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                        }
                    }
                }
            ,   new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Second gate after write-settings: needs WRITE_EXTERNAL_STORAGE. Without it, requests the
     * permission using the action type as request code, first showing a rationale dialog when the
     * platform asks for one, and onRequestPermissionsResult finishes the job. With it, maps the
     * type to a RingtoneManager type and sets the sound at once.
     */
    private void setRingtoneWithPermission(final int type, int trackIndex) {

        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:

                                        // Uses the stored pending type, set on entry, as the
                                        // request code so onRequestPermissionsResult can tell
                                        // which sound was asked for.
                                        ActivityCompat.requestPermissions(Radio257920.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }
                ,   new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {

            // A type other than the three SET_AS codes does nothing here.
            switch (type) {
                case SET_AS_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_AS_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_AS_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The action ran at once, so nothing is left pending.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument it receives.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create().show();
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing how old the saved
     * file may be; the answer arrives as one of the broadcasts PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {

        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257920.PlaylistManager.action.LOAD",
                null, this, Radio257920_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257920_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Clears the pending fetch, then on the main thread closes the progress dialog, fills the
     * track-info fields and shows the info dialog. Stream info, when present, adds the current
     * song below the item title and a status and listener block; without it only the title and
     * description are set.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {

        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public void run() {

                                 removeDialog(DIALOG_TRACK_INFO_IN_PROGRESS);

                                 String statusText = "";
                                 String newLine = System.getProperty("line.separator");
                                 // An absent or empty StreamInfo leaves the stream block empty,
                                 // which onPrepareDialog then hides.
                                 if ( (streamInfo == null) || (streamInfo == StreamInfo.empty()) ) {

                                     trackInfoTitle = audioItem.title;

                                 }
                                 else {

                                     if ( streamInfo.getSongTitle().length() > 0 ) {

                                         trackInfoTitle  = audioItem.title + newLine + newLine + streamInfo.getSongTitle();
                                     }
                                     else {

                                         trackInfoTitle = audioItem.title;
                                     }

                                     // A status of 0 shows the offline text and any other value
                                     // the online text.
                                     statusText =
                                             getString( streamInfo.status != 0
                                                     ? R.string.metadata_status_online
                                                     : R.string.metadata_status_offline )
                                                     + newLine;

                                     statusText +=
                                             getString(R.string.metadata_current_listeners,
                                                     streamInfo.currentListeners, streamInfo.uniqueListeners) + newLine
                                                     + getString(R.string.metadata_peak_listeners,
                                                     streamInfo.peakListeners) + newLine
                                                     + getString(R.string.metadata_max_listeners,
                                                     streamInfo.maxListeners) + newLine
                                                     + getString(R.string.metadata_bitrate,
                                                     streamInfo.bitrate);
                                 }

                                 trackInfoShoutcast = statusText;
                                 // Artist, album and year are always blanked here, so those
                                 // sections stay hidden in the dialog.
                                 trackInfoArtist = "";
                                 trackInfoAlbum = "";
                                 trackInfoYear = "";
                                 trackInfoDescription = audioItem.description;
                                 // The scroll offset is reset so new content opens at the top.
                                 trackInfoScrollY = 0;

                                 showingTrackInfo = true;
                                 Radio257920.this.showDialog(DIALOG_TRACK_INFO);

                                 isNewHtml(audioItem.uri);
                             }
                         }
            );
        }
    }
    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Shows pause only while running and the service holds this playlist, and play otherwise, so
     * exactly one of the two is visible when both exist. Button references are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean running) {

        boolean runningThisPlaylist = running && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {

            if (runningThisPlaylist) {
                playButton.setVisibility(View.GONE);

            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {

            if (runningThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);

            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title) {

        // Stored even when no title view exists, so the text survives recreation through the saved
        // state.
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setTimeText(String text) {

        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    @Override
    protected boolean isDetailActivity() {

        return false;
    }

    @Override
    protected boolean isParentReachable() {

        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    /**
     * A color of -1 means use the toolbar theme's text color, and any other value is used as
     * given; if the theme attribute is missing, themeColor keeps its previous value. The accent
     * color is derived afterwards, and the main color tints play, pause, stop and the title and
     * time texts.
     */
    private void applyThemeColor(int color) {

        if (color == -1) {
            int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (attr != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
                themeColor = color;
            }
        }
        else {
            themeColor = color;
        }

        themeAccentColor = themeColor;
        int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (attr != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), themeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Ids for the managed showDialog and onCreateDialog calls; they are a separate id space from
     * the context-menu groups.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_IN_PROGRESS = 3;
    private View trackInfoView;

    /**
     * Builds each dialog once per id; the info dialog's content is filled in onPrepareDialog every
     * time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int whichDialog) {

        Dialog dialog;
        switch (whichDialog) {
            default:
                dialog = super.onCreateDialog(whichDialog);
                break;
            case DIALOG_TRACK_INFO_IN_PROGRESS:
                ProgressDialog progress = new ProgressDialog(Radio257920.this);
                String message = getString(R.string.getting_track_info);
                progress.setMessage(message);
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and forgets pendingTrack, so a
                // result arriving later is dropped by the callbacks.
                progress.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;

                            removeDialog(DIALOG_TRACK_INFO_IN_PROGRESS);
                        }
                    }
                }
        );
                dialog = progress;
                break;

            case DIALOG_TRACK_INFO:

                LayoutInflater inflater = LayoutInflater.from(Radio257920.this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(Radio257920.this)
                        .setTitle( R.string.track_info_dialog_title )
                        .setView( trackInfoView )

                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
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
        }

        return dialog;
    }

    /**
     * For the info dialog, fills each section or hides its heading, divider and text when empty.
     * For the progress dialog, starts the fetch for pendingTrack: stream info for live streams,
     * embedded tags for assets, and remote tags for anything else.
     */
    @Override
    protected void onPrepareDialog(int whichDialog, Dialog dialog) {

        super.onPrepareDialog(whichDialog, dialog);

        if (whichDialog == DIALOG_TRACK_INFO) {

            // Nothing is filled when no info is meant to show or the dialog layout was never
            // inflated.
            if (!showingTrackInfo || (trackInfoView == null))
                return;

            // Set the title in the dialog
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                titleView.setText( (trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title)
                );
            }

            // Fill the artist textview (and hide it if no artist info in audio item)
            View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistTitle != null)
                    artistTitle.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistView != null) {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistTitle != null)
                    artistTitle.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistView != null)
                    artistView.setVisibility(View.GONE);
            }

            // Fill the album textview (and hide it if no album info in audio item)
            View albumTitle = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumTitle != null)
                    albumTitle.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumView != null) {
                    albumView.setText(trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumTitle != null)
                    albumTitle.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumView != null)
                    albumView.setVisibility(View.GONE);
            }

            // Fill the year textview (and hide it if no year info in audio item)
            View yearTitle = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearTitle != null)
                    yearTitle.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearView != null) {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearTitle != null)
                    yearTitle.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearView != null)
                    yearView.setVisibility(View.GONE);
            }

            // Fill the shoutcast textview (and hide it if no shoutcast info in audio item)
            View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastTitle != null)
                    shoutcastTitle.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastView != null) {
                    shoutcastView.setText(trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastTitle != null)
                    shoutcastTitle.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastView != null)
                    shoutcastView.setVisibility(View.GONE);
            }

            // Fill the description textview (and hide it if no description info in audio item)
            View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionTitle != null)
                    descriptionTitle.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionView != null) {
                    descriptionView.setText(trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {

                        // Posted so the scroll happens after the new text has been laid out,
                        // restoring the offset saved before recreation.
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionTitle != null)
                    descriptionTitle.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionView != null)
                    descriptionView.setVisibility(View.GONE);
            }
        }
        else if (whichDialog == DIALOG_TRACK_INFO_IN_PROGRESS) {

            final AudioItem item = pendingTrack;
            // With no pending track, for example after the fetch was cancelled, the progress
            // dialog removes itself on the next pass of the main loop.
            if (item == null) {

                if (handler != null) {

                    handler.post(new Runnable() {
                                     public void run() {

                                         removeDialog(DIALOG_TRACK_INFO_IN_PROGRESS);
                                     }
                                 }
                    );
                }
                return;
            }

            if (item.type.isLiveStream()) {

                // A stream whose last fetch failed is not retried; its dialog opens at once
                // without stream details.
                boolean newUrl = isNewHtml(item.uri);
                if (!newUrl) {
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                pendingTrack = item;

                TrackInfoCallback listener =
                        new TrackInfoCallback() {
                            @Override
                            public void onInfoReady(final StreamInfo streamInfo) {

                                // Drops a result for a track that is no longer pending, such as
                                // after cancelling or starting another fetch.
                                if ( (pendingTrack != null) && pendingTrack.isSameAs(item) )
                                    showTrackInfo(item, streamInfo);
                            }

                            @Override
                            public void onError(final String error) {

                                // Recording the failing URI makes the next request for this stream
                                // skip the network fetch.
                                lastBadHtml = item.uri;
                                showTrackInfo(item, StreamInfo.empty());
                            }
                        };

                StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                trackInfoTask = streamInfoTask;
                streamInfoTask.execute(item.uri);
                return;
            }

            pendingTrack = item;

            TrackInfoCallback listener =
                    new TrackInfoCallback() {
                        @Override
                        public void onInfoReady(final StreamInfo tags) {

                            if ( (pendingTrack == null) || !pendingTrack.isSameAs(item) )
                                return;

                            // The item shown carries the file's title tag; tags carry no
                            // description.
                            AudioItem metadataItem = new AudioItem(item.uri, tags.title, "", item.type);

                            // Empty tag fields fall back to the playlist item's own title and
                            // description.
                            String title = metadataItem.title;
                            if ((title == null) || (title.length() == 0))
                                metadataItem.title = item.title;

                            String description = metadataItem.description;
                            if ((description == null) || (description.length() == 0))
                                metadataItem.description = item.description;

                            showTrackInfo(metadataItem, StreamInfo.empty());
                        }

                        @Override
                        public void onError(final String error) {

                            showTrackInfo(item, StreamInfo.empty());
                        }
                    };

            // Asset tracks are opened from the app's assets, under the playlist folder when it has
            // one. Example: folder "f" and uri "a.mp3" open "f/a.mp3".
            if (item.isAsset()) {

                MetadataTask metadataTask = new MetadataTask(listener);
                trackInfoTask = metadataTask;

                try {
                    String path = item.uri;
                    String folder = (playlist != null) ? playlist.folder : null;
                    if ((folder != null) && !"".equals(folder)) {

                        path = folder + "/" + path;
                    }
                    AssetFileDescriptor descriptor = getAssets().openFd(path);
                    metadataTask.execute(descriptor);

                } catch (IOException e) {
                    e.printStackTrace();

                    trackInfoTask = null;
                    pendingTrack = null;

                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                removeDialog(DIALOG_TRACK_INFO_IN_PROGRESS);

                                showTrackInfo(item, StreamInfo.empty());
                            }
                        });
                    }
                }
                return;
            }

            // Any track that is neither a live stream nor an asset has its tags fetched by URI.
            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
            trackInfoTask = remoteInfoTask;
            remoteInfoTask.execute(item.uri);
        }
    }

    /**
     * True for a non-null URI other than the last one whose stream-info fetch failed.
     */
    private boolean isNewHtml(String html) {

        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Routes transport and mode buttons. Play hands this playlist to the service and asks it to
     * play the playlist's current index; pause and stop only send actions. Prev and next act on
     * the service when it holds this list, and otherwise only move this playlist's index and
     * rebind the rows.
     */
    @Override
    public void onClick(View v) {

        if (v == null)
            return;

        int id = v.getId();

        if (id == R.id.play) {

            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                // The playlist's current index, or 0 when there is no playlist.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();

                return;
            }

        } else if (id == R.id.pause) {

            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
                return;
            }

        } else if (id == R.id.stop) {

            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
                return;
            }

        } else if (id == R.id.prev) {

            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
            do {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                }

                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } while (false);

        } else if (id == R.id.next) {

            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
            do {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                }

                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } while (false);

        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on) );

            } else {
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off) );
            }
        }
        else if (id == R.id.indicator_repeat) {

            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song) );
                    break;

                case ONE_TRACK:
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs) );
                    break;

                case ALL_TRACKS:
                    setRepeatMode( Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off) );
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Selects the index in the playlist, then, only if the adapter has an item there, hands the
     * playlist to the service and starts it at that index. Binds the service if not yet bound,
     * else refreshes the player bar.
     */
    private void playTrack(int index) {

        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioItem audioItem;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", index);
                startService(intent);

                // Dropping the title view reference makes refreshPlayerUi write the service's
                // now-playing text, since it sets the title only when this reference is null.
                trackTitleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {

                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists and the service's playlist is the
     * same list.
     */
    private boolean isPlayingThisPlaylist() {

        boolean playing = (audioService != null)
                    &&  (playlist != null)
                    &&  playlist.isSameAs(audioService.getPlaylist());
        return playing;
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Stores the first fully visible row and the playback state so refreshAdapter can scroll
        // back to it later.
        savePosition();

        retainingInstance = false;
    }

    /**
     * Returns the display name for the three RingtoneManager types and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String text = "";
        switch (ringtoneType) {

            case RingtoneManager.TYPE_RINGTONE:
                text = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                text = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                text = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType );
        }
        return text;
    }

    /* Called when creating the context menu (long press on a track). */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {

        // Entries use their action as group id and the row position as item id, which
        // onContextItemSelected reads back.
        if (playlist == null)
            return;

        if ( !playlist.isValidIndex(position) )
            return;

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);

            menu.add(ITEM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);

        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone, so devices without telephony never offer it.
        if (canSetRingtone && hasPhone()) {
            menu.add(SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (canSetNotification) {
            menu.add(SET_AS_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (canSetAlarm) {
            menu.add(SET_AS_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (canShare) {
            menu.add(ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Returning from the write-settings screen resumes the pending action only if the grant is now
     * present and both pending values are set; otherwise the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_WRITE_SETTINGS) {

            if (canWriteSettings()) {
                // Restart operation as it was pending permission request
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                    setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else {

                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the SET_AS type stored when asking; a grant sets that sound for the
     * stored track. grantResults is empty when the request was interrupted, which counts as a
     * refusal. The pending pair is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_AS_RINGTONE:

                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case SET_AS_NOTIFICATION:

                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case SET_AS_ALARM:

                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks external storage, the playlist, the index, live streams and, for ringtones, the
     * phone, toasting the reason for any failure; otherwise passes item, folder and type to
     * SetRingtoneService, whose outcome is broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int index, int ringtoneType) {

        String extStorageState = Environment.getExternalStorageState();
        if ( Environment.MEDIA_MOUNTED.equals(extStorageState) ) {

            do {

                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                }

                AudioItem track = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (track == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    break;
                }

                if (track.type.isLiveStream()) {

                    String chosenThe = getRingtoneTypeName(ringtoneType);
                    String text = getString(R.string.unable_to_set_live_stream, chosenThe);
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    break;
                }

                if ( !hasPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE) ) {

                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    break;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", track);
                intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                startService(intent);

            } while (false);

        }
        else {

            String chosenThe = getRingtoneTypeName(ringtoneType);
            String text = getString(R.string.unable_to_set_no_external_storage, chosenThe);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /* Called when a user has selected a menu item. */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The group id selects the action and the item id is the row; an item id of -1 goes to the
        // superclass. The three SET_AS actions first check the write-settings grant, then the
        // storage permission.
        do {

            int index = item.getItemId();
            if (index == -1)
                break;

            int group = item.getGroupId();

            switch (group) {
                default:
                    // Groups this screen does not handle go to the superclass, which decides the
                    // return value.
                    return super.onContextItemSelected(item);

                case SET_AS_RINGTONE:

                    if (!canSetRingtone)
                        break;

                    if (canWriteSettings())
                        setRingtoneWithPermission(SET_AS_RINGTONE, index);
                    else
                        requestWriteSettingsPermission(SET_AS_RINGTONE, index);

                    break;

                case SET_AS_NOTIFICATION:

                    if (!canSetNotification)
                        break;

                    if (canWriteSettings())
                        setRingtoneWithPermission(SET_AS_NOTIFICATION, index);
                    else
                        requestWriteSettingsPermission(SET_AS_NOTIFICATION, index);

                    break;

                case SET_AS_ALARM:

                    if (!canSetAlarm)
                        break;

                    if (canWriteSettings())
                        setRingtoneWithPermission(SET_AS_ALARM, index);
                    else
                        requestWriteSettingsPermission(SET_AS_ALARM, index);

                    break;

                case ITEM_TRACK_INFO: {

                    if (playlist == null)
                        break;
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem == null)
                        break;
                    audioItem.type.isLiveStream();

                    // Set before showDialog, because onPrepareDialog reads it to start the fetch
                    // for this track.
                    pendingTrack = audioItem;

                    showDialog(DIALOG_TRACK_INFO_IN_PROGRESS);

                    break;
                }

                case ITEM_SHARE: {

                    if (!canShare)
                        break;

                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {

                            String listeningToText = getListeningToText(track);
                            // Falls back to naming the app when the track yields no share text.
                            if (listeningToText.length() == 0) {

                                listeningToText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningToText);

                        } else {

                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                    } else {

                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);

                    break;
                }

                case ITEM_DELETE_DOWNLOAD: {

                    if ( playlist == null ) {
                        break;
                    }

                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem == null) {
                        break;
                    }

                    // Deletes through the bound cache service, or asks the service by start intent
                    // when it is not bound.
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    }
                    else {
                        Intent intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra( "com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri );
                        startService(intent);
                    }
                    break;
                }

                case ITEM_DOWNLOAD_ONLY: {

                    if ( playlist == null ) {
                        break;
                    }

                    final AudioItem audioItem = playlist.getItem(index);
                    if ( (audioItem == null) || !audioItem.isDownloadable() || audioItem.type.isLiveStream() ) {
                        break;
                    }

                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(audioItem.uri);
                    }
                    else {
                        Intent intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra( "com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri );
                        intent.putExtra( "com.mivorio.dev665279.app975260.extra.AUTOPLAY", false );
                        startService(intent);
                    }
                    break;
                }

                case ITEM_DOWNLOAD_AND_PLAY: {

                    if ( playlist == null ) {
                        break;
                    }

                    final AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem == null) || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                        break;
                    }

                    // Builds a play intent for this track with the playlist id, the manager's
                    // action prefix and a pending playlist-load intent, wraps it in a
                    // PendingIntent and passes it with the download request. Fresh request codes
                    // keep each PendingIntent from matching an earlier one created with the same
                    // code.
                    int playRequestCode = RequestCodes.next();
                    String title = audioItem.title;
                    final Intent playIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                    if (playlist != null) {
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX", Radio257920_PlaylistManager.getActionPrefix());
                    if ((title != null) && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", title);
                    }

                    final Intent loadIntent =
                            Radio257920_PlaylistManager.createLoadIntent(this, "Radio257920_playlist.json");
                    PendingIntent loadPendingIntent =
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                    playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                    PendingIntent pendingIntent =
                            PendingIntent.getService(this, playRequestCode, playIntent, 0);
                    if (pendingIntent != null) {

                        if (audioCacheService != null) {

                            // With the cache service bound, the download is queued with the play
                            // PendingIntent; otherwise the same request goes out by start intent
                            // with AUTOPLAY true.
                            audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);

                        } else {

                            Intent intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT", pendingIntent);

                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case ITEM_CANCEL_DOWNLOAD:

                    if ( (playlist != null) && (audioCacheService != null) ) {

                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case ITEM_PLAY_TRACK:
                case ITEM_CONTINUE_TRACK:

                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case ITEM_PAUSE_TRACK:

                    // Pause and stop act only when the service holds this playlist and this row is
                    // its current track.
                    if ( (audioService != null) && (playlist != null)
                            && playlist.isSameAs( audioService.getPlaylist() )
                            && playlist.isCurrentIndex(index) ) {

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case ITEM_STOP_TRACK:

                    if ( (audioService != null) && (playlist != null) && playlist.isSameAs( audioService.getPlaylist() )
                            && playlist.isCurrentIndex(index) ) {

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // For the service's current track, rewinds the service and zeroes the stored
                // progress; for other rows only the stored progress is zeroed, which needs the
                // cache service. Rows are rebound when either happened.
                case ITEM_RESET_TRACK: {

                    boolean updated = false;
                    if ( (audioService != null) && (playlist != null) ) {

                        if ( playlist.isSameAs( audioService.getPlaylist() )
                                && playlist.isCurrentIndex(index) ) {

                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            audioService.resetPosition();

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }

                            updated = true;
                        }
                        else if (audioCacheService != null) {

                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            updated = true;
                        }

                        if (updated) {

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {

                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }
            }

            // Every handled group returns true, even when a check broke out before doing anything.
            return true;

        } while (false);

        return super.onContextItemSelected(item);
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    /* Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        do {
            setToolbarTitle(R.string.Radio257920_activity_title);

            // Fills the player-bar stub with the radio controls layout; a failed inflation hides
            // the stub.
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            if (stub != null) {
                stub.setLayoutResource(R.layout.radio_controls);
                stub.setInflatedId(View.NO_ID);
                View view = stub.inflate();
                if (view == null) {
                    // Hide the music controls
                    stub.setVisibility(View.GONE);
                }
            }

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

            // Set up the list.

            recyclerView = (RecyclerView) findViewById(R.id.recycler);

            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView

            recyclerView.setHasFixedSize(true);

            // use a linear layout manager

            layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);


            if (appNameId == -1)
                appNameId = AppInfo.getAppNameId(this);

            boolean showingFirstTime = false;
            // Restores dialog, refresh and title state. showingFirstTime marks that a dialog is
            // being restored, which makes the playlist load below pass a maximum age of 0 instead
            // of one day.
            if (savedInstanceState != null) {

                showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
                if (showingTrackInfo)
                    showingFirstTime = true;

                lastBadHtml = savedInstanceState.getString("LastBad7Html");

                pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
                if (pendingTrack != null) {
                    showingFirstTime = true;
                }

                trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
                trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
                trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
                trackInfoYear = savedInstanceState.getString("TrackInfoYear");
                trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
                trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
                trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

                statusText = savedInstanceState.getString("StatusText");
                if (statusText != null)
                    setTrackTitle(statusText);

                startProgressWhenReady
                        = savedInstanceState.getBoolean("StartProgressWhenActionReady");
                needRefreshAction
                        = savedInstanceState.getBoolean("NeedRefreshAction");
                playlistExpandable
                        = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }

            Intent intent = getIntent();
            boolean fromNotification = false;
            if (intent != null) {
                // Read only on a fresh start, so a rotation does not replay the launch track.
                autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

                fromNotification = intent.getBooleanExtra("fromNotification", false);
            }

            autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

            // When the manager is idle, an expandable playlist is loaded from its saved file with
            // a one-day limit (24 * 60 * 60 * 1000 = 86,400,000 ms); otherwise the playlist is
            // built at once from the four resource arrays and shown.
            if (!Radio257920_PlaylistManager.isLoadingOrExpanding(this)) {

                // If playlist is preset in resources, create playlist here and use it.

                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio257920_track_types, R.array.Radio257920_track_files);
                if (playlistExpandable) {

                    // Load saved playlist if it is not too old.

                    needRefreshAction = true;

                    long maxAge = showingFirstTime ? 0 : (long)24 * 60 * 60 * 1000;
                    loadPlaylist(maxAge);
                }
                else {

                    Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                    playlistBuilder.path = "Radio257920/radio_playlist_975260_665279_257920";
                    Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this,
                                    R.array.Radio257920_track_files,
                                    R.array.Radio257920_track_titles,
                                    R.array.Radio257920_track_descriptions,
                                    R.array.Radio257920_track_types);

                    resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                    resourceBuilder.shuffleMode = getShuffleMode();
                    resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                    resourceBuilder.id = this.getClass().getName();

                    playlist = resourceBuilder.build();

                    refreshAdapter();
                }
            }
            else {

                // While the manager is busy, its coming broadcast will deliver the playlist; on a
                // fresh start only the expandable flags are set, and a running expansion shows the
                // refresh indicator.
                if (savedInstanceState == null) {
                    needRefreshAction
                            = playlistExpandable
                            = Playlist.isExpandable(
                                    this, R.array.Radio257920_track_types,
                            R.array.Radio257920_track_files);
                }

                if (Radio257920_PlaylistManager.isExpanding(this)) {

                    showRefresh();
                }
            }

            // Set up the volume control.

            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            // Load ads

            AdManager.loadBanner(this,
                    (LinearLayout) findViewById(R.id.contentAdLayout));

        } while (false);

        // Store the current screen rotation value

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Stores the rotation at creation time.
        if (display != null)
            displayRotation = display.getRotation();

        // Apply initial accent color

        applyThemeColor(-1);
    }

    private int displayRotation = -1;

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * For expandable playlists, catches up with the manager's work while stopped: an EXPANDED
     * status starts another expansion, and a SAVED status reloads the file if it is under a day
     * old.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        do {

            if (playlistExpandable) {

                AdManager.refresh();

                PlaylistStatus status = Radio257920_PlaylistManager.readStatus(this);
                if (status == PlaylistStatus.EXPANDED) {

                    refreshPlaylist();
                }
                else if (status == PlaylistStatus.SAVED) {

                    long oneDayInMilliseconds = (long)24 * 60 * 60 * 1000;
                    loadPlaylist(oneDayInMilliseconds);
                }
            }

        } while (false);
    }

    private void savePlaylist() {

        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257920.PlaylistManager.action.SAVE",
                null, this, Radio257920_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257920_playlist.json");

        // The manager's current playlist is set before the save request goes out.
        Radio257920_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);

    }

    /**
     * Registers a playlist built only from path, source, modes and id as the manager's current
     * one, then asks the manager to expand it from the four resource arrays and save the result.
     * PLAYLIST_EXPANDED or ERROR arrives later, and either closes the refresh indicator.
     */
    private void refreshPlaylist() {

        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257920.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257920_PlaylistManager.class);

        // Set this activity as the current list

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio257920/radio_playlist_975260_665279_257920";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();

        Playlist list = builder.build();
        Radio257920_PlaylistManager.setCurrentPlaylist(list);

        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257920_track_files);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257920_track_titles);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257920_track_descriptions);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257920_track_types);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257920_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefresh();
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise records that
     * onCreateOptionsMenu must do it once the item exists.
     */
    private void showRefresh() {

        boolean activateProgress;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);

            activateProgress = false;
        } else {
            activateProgress = true;
        }

        // If refresh action is not ready, notify it to show progress
        //  when it becomes ready.

        startProgressWhenReady = activateProgress;
    }

    private void hideRefresh() {

        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service holds this playlist. Writes the title only while
     * trackTitleView is null, shows the position or 0:00 for -1, restarts the one-second progress
     * loop while playing and sets the play and pause buttons.
     */
    private void refreshPlayerUi() {

        do {

            if (audioService == null)
                break;

            if ( !isPlayingThisPlaylist() )
                break;

            if ( audioService.hasTrack() ) {

                if (trackTitleView == null) {
                    setTrackTitle( audioService.getNowPlayingText() );
                }

                int position = audioService.getPosition();
                if (position != -1) {

                    setTimeText( TimeFormatter.format(position) );

                }
                else {

                    setTimeText("0:00");
                }

                if ( audioService.isPlaying() && (timeCurrentView != null) ) {

                    // Removing before posting keeps a single progress loop running however often
                    // this is called.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
            else {

                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());

        } while (false);
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    /**
     * A named preferences file holding the shuffle and repeat modes, separate from the activity's
     * own preferences used for the list position.
     */
    private SharedPreferences getPrefs() {

        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev665279.app975260.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    private void savePosition() {

        do {

            if (layoutManager == null)
                break;

            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, and 0 is stored instead.
            if (firstVisiblePosition == -1)
                firstVisiblePosition = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {

                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }

        } while (false);
    }

    private int autoPlayTrack = -1;
    /**
     * Creates the adapter on the first call and swaps in the playlist afterwards, scrolls to the
     * saved row, and runs any pending autoplay if the service is already bound; otherwise the
     * service connection runs it.
     */
    private void refreshAdapter() {

        do {

            if (recyclerView == null)
                break;

            if (recyclerView.getAdapter() == null) {

                int layoutId = R.layout.audio_list_row_radio257920;
                PlaylistAdapter adapter =
                        new PlaylistAdapter(this, this, this,
                                playlist, layoutId);
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {

                int i = prefs.getInt("listIndex", 0);

                if (layoutManager != null)
                    layoutManager.scrollToPosition(i);
            }

            if ( (playlist != null) && (audioService != null) ) {

                if (autoPlayTrack >= 0) {

                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());

                    // Autoplay starts when the service is stopped, or when it is paused on another
                    // playlist. A service paused on this playlist is left paused.
                    if (audioService.isStopped()) {

                        playTrack(autoPlayTrack);
                    }
                    else if (audioService.isPaused() && !isPlaying) {

                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                }
                else {

                    if (!autoPlayOnStart)
                        break;

                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped()) {

                        playTrack(0);
                    }
                    else if (audioService.isPaused() && !isPlaying) {

                        playTrack(0);
                    }
                }

                // Cleared after either autoplay path so it runs at most once per fresh start.
                autoPlayOnStart = false;
            }

        } while (false);
    }

    /**
     * Applies the mode to the service and the playlist, stores it under REPEAT_MODE, and shows the
     * toast when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {

        if (audioService != null) {

            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {

            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ( (toast != null) && (toast.length() > 0) ) {

            showToast(toast);
        }
    }

    /**
     * Sets the mode on this playlist and on the service's list, which may be the same object, then
     * stores it under PLAYLIST_MODE, which getShuffleMode reads before anything else.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {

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

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ( (toast != null) && (toast.length() > 0) ) {

            showToast(toast);
        }
    }

    /**
     * Skips empty text; the one toast object is created on first use and then only has its text
     * replaced.
     */
    private void showToast(String text) {

        do {

            if ((text == null) || (text.length() <= 0))
                break;

            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast == null)
                break;

            toast.setText(text);
            toast.show();

        } while (false);
    }

    /**
     * Hands the given list to the service. When the service holds a list with other content but
     * the same identity, the track the service is on is selected in the new list first; a list of
     * another identity returns without any handover. The content check uses the playlist field,
     * which every caller here also passes as the argument.
     */
    private void applyPlaylistToService(Playlist playlist) {

        if ( (audioService != null) && (playlist != null) ) {

            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                Playlist.ensureInitialized();

                if ( !servicePlaylist.matches(this.playlist) ) {

                    if ( !servicePlaylist.isSameAs(playlist) )
                        return;

                    // Keep the track the service is on selected in the new playlist.

                    int index = servicePlaylist.getCurrentIndex();
                    if ( (index == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) ) {

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {

                            index = playlist.indexOf(currentItem);
                            if (index == -1)
                                index = playlist.indexOfUri(currentItem.uri);
                        }
                        else {

                            index = -1;
                        }
                    }

                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }

                // Copies the service's playback state so the rows draw the right state for the
                // selected track.
                playlist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Order of precedence: the saved PLAYLIST_MODE, then this playlist, then the service, then
     * SEQUENTIAL. A saved name the enum does not define makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        do {
            if (shuffleMode != null)
                break;

            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
                break;
            }

            if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
                break;
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        } while (false);
        return shuffleMode;
    }

    /**
     * The share action is pinned to the toolbar with its icon or removed; the refresh item is kept
     * only when needRefreshAction is set, and is expanded here if a refresh started before the
     * menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {

            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {

            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {

            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                showRefresh();
        }
        else {

            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes false as the third argument of the base class's three-argument menu setup.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Radio257920_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {

        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /* Handle item selection */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Items this method does not handle go to the superclass; the shuffle cases leave handled
        // false, so the superclass also sees them.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {

                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.refresh:

                savePosition();
                refreshPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:

                // Share text comes from the service's now-playing text plus the URI for remote
                // items, otherwise from the playlist's current item, and finally falls back to
                // naming the app.
                String listeningToText = "";
                if ( (audioService != null) && audioService.hasTrack() ) {

                    final String nowPlaying = audioService.getNowPlayingText();
                    if ( (nowPlaying != null) && (nowPlaying.length() > 0)
                            && !nowPlaying.equals(getString(R.string.no_track)) ) {

                        listeningToText = getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if ( (audioItem != null) && audioItem.isRemote() ) {

                        if (listeningToText.length() > 0)
                            listeningToText += " ";
                        listeningToText += audioItem.uri;
                    }
                }
                else if ( (playlist != null) && (playlist.getCurrentIndex() != -1) ) {

                    listeningToText = getListeningToText(playlist.getCurrentItem());
                }

                if (listeningToText.length() == 0) {

                    listeningToText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningToText);

                startActivity(intent);

                handled = true;
                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            default:
                break;
        }

        if (!handled) {
            boolean bRet = super.onOptionsItemSelected(item);
            if (bRet)
                return true;
            else
                return false;
        }
        else
            return true;
    }

    @Override
    protected void onDestroy() {

        do {

            // Cancelling the fetch and dropping pendingTrack keeps a late result from trying to
            // show a dialog on a destroyed activity.
            if (trackInfoTask != null) {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
            }
            pendingTrack = null;

            // The reference is dropped so nothing holds the service through this activity after
            // destruction.
            audioService = null;

            super.onDestroy();

        } while (false);
    }

    /**
     * Builds the event name "radio_event" from the lowercased activity type.
     */
    private static String getEventName() {

        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // onPause clears this again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Negative positions are ignored; any other row is played through playTrack.
     */
    @Override
    public void onItemClick(int position) {

        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The keys written here are read back in onCreate. The info dialog's scroll offset is taken
     * from its live view before being stored.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ( showingTrackInfo && (trackInfoView != null) ) {

            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {

                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds both services and registers the three receivers; each guard skips a binding or
     * receiver already in place. refreshPlayerUi runs at the end for a service that is already
     * bound.
     */
    @Override
    protected void onStart() {

        super.onStart();

        do {
            playerType = PodcastPreferences.getPlayerType(this);

            if (!serviceBound && !serviceBinding) {

                serviceBinding = true;

                // The bind intent names the START action and player type 3.
                Intent intent = new Intent("com.mivorio.dev665279.app975260.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            if (!cacheBound) {
                bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
            }

            if (audioReceiver == null) {

                IntentFilter locfIntentFilter = new IntentFilter("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED");
                locfIntentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED");
                locfIntentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED");
                locfIntentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED");
                locfIntentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.ERROR");
                locfIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

                audioReceiver = new AudioServiceReceiver();
                if (audioReceiver != null) {
                    broadcastManager.registerReceiver(audioReceiver, locfIntentFilter);
                }
            }

            if (ringtoneReceiver == null) {

                IntentFilter locfIntentFilter = new IntentFilter("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
                locfIntentFilter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
                locfIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

                ringtoneReceiver = new SetRingtoneReceiver();
                if (ringtoneReceiver != null) {
                    broadcastManager.registerReceiver(ringtoneReceiver, locfIntentFilter);
                }
            }

            if (playlistReceiver == null) {

                IntentFilter locfIntentFilter = new IntentFilter("com.mivorio.dev665279.app975260.Radio257920.PlaylistManager.broadcast.PLAYLIST_LOADED");
                locfIntentFilter.addAction("com.mivorio.dev665279.app975260.Radio257920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                locfIntentFilter.addAction("com.mivorio.dev665279.app975260.Radio257920.PlaylistManager.broadcast.PLAYLIST_SAVED");
                locfIntentFilter.addAction("com.mivorio.dev665279.app975260.Radio257920.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                locfIntentFilter.addAction("com.mivorio.dev665279.app975260.Radio257920.PlaylistManager.broadcast.ERROR");
                locfIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

                playlistReceiver = new PlaylistManagerReceiver();
                if (playlistReceiver != null) {
                    broadcastManager.registerReceiver(playlistReceiver, locfIntentFilter);
                }
            }

            refreshPlayerUi();

        } while (false);
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * sync, unbinds both services, unregisters the receivers, and stops the progress loop and
     * blink.
     */
    @Override
    protected void onStop() {

        super.onStop();

        do {
            if (playlistExpandable) {

                boolean isLoadingOrSaving = Radio257920_PlaylistManager.isSavingOrExpanding(this);
                if (!isLoadingOrSaving) {

                    savePlaylist();
                }
            }

            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
                cacheSyncTask = null;
            }

            if (serviceBound) {
                unbindService(audioServiceConnection);
                serviceBound = false;
                serviceBinding = false;
            }
            if (cacheBound) {
                unbindService(cacheServiceConnection);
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

            if (timeCurrentView != null)
                timeCurrentView.removeCallbacks(progressRunnable);

            // View references are dropped and looked up again lazily on next use.
            trackTitleView = null;
            seekBar = null;

            if (blinkTimer != null) {
                blinkTimer.stop();
                // The blink may have stopped on its invisible phase, so the time view is made
                // visible again.
                if (timeCurrentView != null)
                    timeCurrentView.setVisibility(View.VISIBLE);
            }

            hideRefresh();

        } while (false);

    }

    /**
     * A color of -1 leaves the player-bar background alone, while the triad color is always passed
     * on, where -1 again means use the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int triadColor) {

        LinearLayout musicLayout;

        do {

            if (color == -1)
                break;

            toolbarSwatch = color;

            musicLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicLayout != null)
                musicLayout.setBackgroundColor(toolbarSwatch);
        }
        while (false);

        applyThemeColor(triadColor);
    }
}
