/*
 * Runs a radio playlist screen: it builds or loads the playlist, shows it in a RecyclerView, and
 * drives a bound AudioService through intents while the play and pause buttons, elapsed time and
 * title follow the service. An expandable list is requested from Radio257925_PlaylistManager, and
 * its broadcasts swap the new list in and pass it to the service through syncWithServicePlaylist.
 * onStart binds the audio and cache services and registers three local receivers, and onStop
 * undoes each of them. A CacheSyncTask checks cache records against files on disk. The track
 * context menu leads to sharing, track info, downloads and sound settings, some of them after
 * permission prompts.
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
 * Listens for its own control-button clicks and, through PlaylistAdapter, for row clicks and row
 * context menus. It passes itself as all three listeners when the adapter is created in
 * refreshAdapter. Playback itself lives in AudioService; this class holds a reference to the
 * service's playlist and compares it against its own with isSameAs before it changes any playback
 * controls.
 */
public class Radio257925 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    private static boolean retainState = true;

    /**
     * Static, so a single checker serves every instance; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Registered in onStart and unregistered in onStop, so it only runs while the screen is
     * visible. It covers service state, seek position, now-playing text and errors, and it applies
     * each of them to the controls, the time label and the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every audio broadcast is dropped unless the service holds this screen's playlist (by
            // isSameAs). State from another player's list never changes these controls or rows.
            if (!isPlayingPlaylist()) return;

            if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);

                // Enum.valueOf needs the STATE extra to be the exact name of a PlaybackState
                // constant. A missing extra throws NullPointerException and an unknown name throws
                // IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already counts as playing for the buttons, so pause shows
                        // before audio starts. The blinker is stopped and the time view is forced
                        // visible because a pause earlier on could have left the view hidden
                        // mid-blink.
                        updateControls(true);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop clears the seekBar field, so the view is looked up again here
                        // before it is reset to zero.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControls(false);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is blanked only when it is not already the no_track text.
                        // statusText holds the last string passed to setTrackTitle, so this test
                        // compares against what is on screen.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi sets the time from the service position and starts the
                        // one-second progress ticks. The blinker is then stopped so the time stays
                        // visible while playing.
                        refreshPlaybackUi();
                        updateControls(true);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        updateControls(false);
                        if (blinker != null) {
                            // While paused, the blinker keeps toggling the time label on and off
                            // until a Preparing, Stopped or Playing broadcast, or onStop, stops
                            // it.
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change rebinds all rows so each row's state display follows the
                // service. recyclerView is set in onCreate before any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing. The seek bar moves only if it has
                // already been looked up; the time label is updated either way, and setTimeText
                // finds the label on demand.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");
                // A null or empty text shows the no_track string. A non-empty text that arrives
                // while the service is Stopped is blanked unless the title already reads no_track.
                // For example, with the service stopped and the title "Song A", the text "Song B"
                // becomes ""; with the title already no_track, "Song B" is shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(action)) {
                // Not implemented
            } else if ("com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
                // A null error message leaves the title unchanged.
                if (error != null) setTrackTitle(error);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService, which
     * is started from setRingtone. Both branches leave the screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Not implemented
            } else if ("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR".equals(action)) {
                // Not implemented
            }
        }
    }

    /**
     * Takes the results of requests sent to Radio257925_PlaylistManager: LOAD from loadPlaylist,
     * EXPAND from refreshPlaylist, and SAVE from savePlaylist. The list itself comes back through
     * the manager's static getLoadedPlaylist, not through the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev665279.app975260.Radio257925.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This test runs before the playlist field is replaced, so it compares against the
                // list that was shown until now. The service gets the new list when it has none or
                // when it held the old one; a different list it is playing is left alone.
                boolean updateServicePlaylist = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist))) {
                    updateServicePlaylist = true;
                }
                // A loaded list always starts with repeat OFF, and its shuffle mode comes from
                // preferences (see getShuffleMode). Whatever modes were stored with the list are
                // overwritten.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null result keeps the current playlist and skips every step below, including
                // the save and the UI refresh.
                Playlist newPlaylist = Radio257925_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The playlist field already points at the new list here.
                    // syncWithServicePlaylist then carries the service's current track and
                    // playback state over onto it when the service held the same list.
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    // When the cache service is not bound yet, cacheConnection starts the sync
                    // itself once it connects.
                    if (cacheBound) {
                        startCacheSync();
                    }
                    // The loaded list is written back through a SAVE request, which stores this
                    // list in the manager first.
                    savePlaylist();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();

                    // Reloading the list does not restart the pause blink, so it is started again
                    // here when the service is paused on this list.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev665279.app975260.Radio257925.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // If no cached playlist is available, refresh automatically on initial load
                refreshPlaylist();
            } else if ("com.mivorio.dev665279.app975260.Radio257925.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same swap as PLAYLIST_LOADED, but without the cache sync, the save and the UI
                // refresh. A save can follow from the SAVE_AFTER_EXPANDING extra that
                // refreshPlaylist sends.
                boolean updateServicePlaylist = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist))) {
                    updateServicePlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio257925_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs whether or not a list came back, so the refresh spinner ends on every
                // EXPANDED broadcast.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev665279.app975260.Radio257925.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.mivorio.dev665279.app975260.Radio257925.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing STATUS extra ends handling. PlaylistStatus.valueOf throws if the name
                // is not a constant. Only ERROR_EXPANDING changes the screen, by stopping the
                // refresh spinner that refreshPlaylist started.
                String statusName = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
                if (statusName == null) return;
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                switch (status) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The list on screen. It is null until it is built in onCreate or arrives from the manager.
     * onServiceConnected may replace it with the service's own instance, and from then on both
     * share one object.
     */
    private Playlist playlist;
    /**
     * True only on a fresh launch that did not come from a notification. It is cleared by
     * whichever of refreshAdapter and onServiceConnected first finds both the list and the service
     * present.
     */
    private boolean autoPlayOnStart;
    /**
     * Track to play on a fresh launch, taken from the AutoPlayTrack extra; -1 means none. It takes
     * precedence over autoPlayOnStart.
     */
    private int autoPlayIndex = -1;
    private AudioService audioService;
    /**
     * Set when bindService is requested, so onStart and playTrack do not bind twice before the
     * connection arrives.
     */
    private boolean serviceBinding = false;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop; onStop unbinds only
     * when it is set.
     */
    private boolean serviceBound = false;

    private AudioCacheService cacheService;

    /**
     * Set in cacheConnection and cleared in onStop or on disconnect; PLAYLIST_LOADED uses it to
     * decide whether to start a cache sync.
     */
    private boolean cacheBound;

    private CacheLoader serviceLoader;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private SeekBar seekBar;

    /**
     * Toolbar swatch color, applied to the music_controls view in onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Replaced in applyThemeColor by the theme's toolbar text color or by the swatch's text color,
     * and used to tint the control icons and labels.
     */
    private int toolbarTextColor = 0xDFFFFFFF;

    private int toolbarIconColor = 0xDFFFFFFF;

    int appNameId = -1; // -1 indicates we need to look up the value

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even when no view exists. It is saved across
     * recreation and compared against the no_track string.
     */
    private String statusText;
    /**
     * Found lazily by setTimeText. It is also where progressRunnable and refreshPlaybackUi post
     * the one-second ticks.
     */
    private TextView timeCurrentView;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioStateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Flips on each blinker tick and decides whether the next tick shows or hides the time label.
     */
    private boolean timeBlinkOn = false;

    private int lastRotation = -1;
    /**
     * Tells onCreateOptionsMenu whether to keep the refresh item. It is set for expandable lists
     * and restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh animation asked for before the menu existed; onCreateOptionsMenu starts it
     * once refreshItem is found.
     */
    private boolean startProgressWhenReady;

    /**
     * At most one sync runs at a time: startCacheSync cancels the old task before it starts a new
     * one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    private boolean playlistExpandable;

    /**
     * True while the track info dialog (id 2) is open. OK or cancel clears it, and it survives
     * recreation through the saved state.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * These track fields are what updateTrackInfoViews puts into the dialog. showTrackInfo fills
     * them, and they are saved and restored with the instance state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Scroll offset of the dialog's scroll view. onSaveInstanceState reads it from the view, and
     * updateTrackInfoViews scrolls back to it.
     */
    int trackInfoScrollY;

    /**
     * Item whose info is being fetched. It is set before showDialog(3) so that onPrepareDialog
     * knows what to query, and it is saved so a lookup can resume after recreation.
     */
    AudioItem pendingTrack;

    /**
     * The running info task. Cancelling the progress dialog cancels it, as does onDestroy.
     */
    TrackInfoTask infoLoader;

    /**
     * Volatile because info callbacks may touch it from another thread. isNewBadHtml compares
     * stream uris against it, and it is kept in saved state under LastBad7Html.
     */
    volatile String lastFailedUrl;

    private MenuItem refreshItem;

    /**
     * Context-menu action (1 to 3) and row kept across permission prompts; -1 in both means
     * nothing is pending. They are cleared after each grant, refusal or cancel.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single reused Toast, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;

    /**
     * With these starting values only the share entry and the track info entry are added to the
     * track menu. The ringtone, notification and alarm entries and their handlers stay off, since
     * no code in this class sets these flags.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Created on the thread that builds the activity, so runnables posted from info-task callbacks
     * run on that thread and can touch views and dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * "Radio" lowercased gives the event name "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, which is
     * stored as 0. refreshAdapter reads listIndex back to restore the scroll. commit writes
     * synchronously, before onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sends LOAD for the saved list file, together with the caller's max age. The answer comes
     * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts a full refresh.
     * onCreate passes 0 when track info is showing and 86400000 otherwise.
     */
    private void loadPlaylist(long maxAgeInMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev665279.app975260.Radio257925.PlaylistManager.action.LOAD",
                null,
                Radio257925.this,
                Radio257925_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257925_playlist.json");
        loadIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(loadIntent);

    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder. Its reference can yield null, which the null
            // checks below allow for.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            }
            // An empty service receives this list. A service holding the same list is kept as it
            // is, and the screen takes the service's instance so that current index and state are
            // shared. A service playing some other list keeps it.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Use the service playlist
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
                // Auto-play is allowed only when nothing is playing or paused on this list. For
                // example, with the service paused on this same list, nothing starts and the user
                // can resume. Both flags are cleared either way, so auto-play is tried once.
                boolean mayAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayIndex >= 0) {
                    if (mayAutoPlay) playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (mayAutoPlay) playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Cache records are loaded from Radio257925_cache.dat after switching to the audio_cache.dat
     * file, and then the first sync checks them against disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.requestLoad("Radio257925_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            serviceLoader = null;
        }
    };

    // Toggles the elapsed time view on and off while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows or hides the time label according to timeBlinkOn and then flips it,
            // so visibility alternates while paused.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * The list's current index is set before the item lookup, so it changes even when the adapter
     * has no item and the method returns. The service gets this list and a play intent with
     * TRACK_INDEX. Nothing is sent while audioService is null.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item == null) return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    Radio257925.this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi look it up again and set the
            // title, since it only sets the title when this field is null.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // Binding with the play intent makes sure the connection arrives even when
                // onStart's bind is not in place; serviceBinding stops a second bind.
                bindService(intent,
                        audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * The gate for nearly every playback update on this screen: true only when both the service
     * and a list exist and the service's list isSameAs this one.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Does nothing unless the service holds this list. An inactive service shows 0:00. A position
     * of -1 also shows 0:00. While playing, pending ticks are removed before one is posted, so
     * only one one-second chain runs.
     */
    private void refreshPlaybackUi() {
        if (audioService != null) {
            if (isPlayingPlaylist()) {
                if (audioService.isActive()) {
                    if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressRunnable);
                        if (timeCurrentView != null) timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    setTimeText("0:00");
                }

                updateControls(audioService.isPlaying());
            }
        }
    }

    /**
     * Polls the service once a second while it plays, and the chain ends when it stops. Ticks go
     * on the seek bar if it has been found, otherwise on the time label, and either way the label
     * shows the formatted position.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;

            if (seekBar != null) {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Finds the label on first use and after onStop; with no such view in the layout the text is
     * dropped.
     */
    private void setTimeText(String label) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(label);
        }
    }

    /**
     * statusText is recorded before the view lookup, so saved state and the stopped-title checks
     * see the text even when no title view exists.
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
     * A true argument counts only when the service holds this list, so another player's playback
     * shows play here. Play and pause swap between VISIBLE and GONE; the stop button is not
     * touched.
     */
    private void updateControls(boolean playing) {
        playing = playing && isPlayingPlaylist();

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
     * Builds the share text for a track. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)"; with only album "B" it gives "Song (B)". A remote item adds a space
     * and its uri, an item without a title uses its uri, and the text goes into the listening_to
     * string.
     */
    private String formatNowPlaying(AudioItem item) {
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
                        if (hasAlbum) details = details + ", " + album;
                        if (hasYear) details = details + ", " + year;
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) details = details + ", " + year;
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Only the ringtone, notification and alarm types of RingtoneManager map to a name; any other
     * value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resid;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resid = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resid = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resid = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resid);
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and a phone radio when the type is ringtone. Each failure shows its own toast. The item,
     * folder and type go to SetRingtoneService, which reports back through SetRingtoneReceiver.
     */
    private void setRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone needs a phone radio. Notification and alarm sounds are
                    // allowed on devices without one.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intentToFire = new Intent(Radio257925.this, SetRingtoneService.class);

                    intentToFire.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", item);
                    intentToFire.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intentToFire.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intentToFire);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before onCreateOptionsMenu has found the refresh item, the request is only recorded in
     * startProgressWhenReady; once the item exists, its action view is expanded.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops any deferred start, so a menu created later will not begin animating.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The manager's current playlist is replaced by one built from path and settings only, without
     * fromResources. The EXPAND request then fills it from the resource arrays. Keep path and
     * id in step with the builder in onCreate.
     */
    private void refreshPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev665279.app975260.Radio257925.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio257925_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio257925/radio_playlist_975260_665279_257925";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // The skeleton list goes into the manager before the EXPAND intent is sent. The resource
        // arrays named below are the ones onCreate uses for the fixed list.
        Radio257925_PlaylistManager.setLoadedPlaylist(builder.build());

        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257925_track_files);
        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257925_track_titles);
        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257925_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257925_track_types);
        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257925_playlist.json");
        // With SAVE_AFTER_EXPANDING the expanded list is also written to the playlist file. The
        // spinner ends on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    // Hands the new playlist to the audio service, keeping its current track and state if it holds the same one
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.ensureInitialized is called before the matches comparison below.
                Playlist.ensureInitialized();
                // When the service's list matches the current one, the index fix is skipped. When
                // it is some other list, the method returns without handing anything over, so that
                // other list keeps playing.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // We just expanded or refreshed the same playlist. Make sure the current track is
                    // set correctly.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service list's index is 2, but the service's current item is
                    // not item 2. The item is then looked up in the new list, first as an item and
                    // then by uri. When neither is found, or the service has no current item, the
                    // index is -1 and the new list's index is left as it was.
                    if (trackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) trackIndex = newPlaylist.indexOfUri(item.uri);
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) newPlaylist.setCurrentIndex(trackIndex);
                }
                // The new list takes the service's playback state whenever the service had a list.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The saved scroll position and playback state are written on every pause, so
        // refreshAdapter can restore them on a later build of this screen.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257925_activity_title);

        // Replace media controls with radio controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The music_controls stub is inflated with radio_controls. Inflation must happen
            // before the buttons and labels below are looked up, since they come from that layout.
            stub.setLayoutResource(R.layout.radio_controls);
            // The inflated layout keeps the id of its own root.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already held, and any button missing from the
        // layout is skipped.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list is laid out by a vertical LinearLayoutManager, and the same manager is later
        // used to save and restore the scroll position.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) appNameId = AppInfo.getAppNameId(this);

        boolean hasTrackInfo = false;
        // Values restored here include the track info state, the pending info lookup, the title
        // text and the refresh flags. pendingTrack's presence sets hasTrackInfo, which forces a
        // fresh playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) hasTrackInfo = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent i = getIntent();
        if (i != null) {
            // The auto-play track is read only on a fresh launch, so rotating the screen does not
            // start the track again.
            autoPlayIndex = savedInstanceState == null ? i.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = i.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is already loading or expanding, no new request is sent, and a running
        // expand only restarts the spinner. Otherwise an expandable list is loaded through the
        // manager and a fixed list is built directly from the resource arrays.
        if (!Radio257925_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio257925_track_types,
                    R.array.Radio257925_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 is passed when track info is showing or pending; otherwise
                // 86400000 is passed.
                loadPlaylist(showingTrackInfo || hasTrackInfo ? 0L : 86400000L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio257925/radio_playlist_975260_665279_257925";
                builder = builder.fromResources(Radio257925.this,
                        R.array.Radio257925_track_files,
                        R.array.Radio257925_track_titles,
                        R.array.Radio257925_track_descriptions,
                        R.array.Radio257925_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                // The fixed list is shown at once. The service gets it in onServiceConnected when
                // the service's list is empty.
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio257925_track_types,
                        R.array.Radio257925_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio257925_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The current rotation is stored in lastRotation.
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take the text color from the toolbar theme, since no swatch has
        // arrived yet.
        applyThemeColor(-1);
    }

    /**
     * Called when an info lookup ends. It clears the loader and pending track at once, then posts
     * the dialog work to the handler's thread. A null or empty StreamInfo gives the plain title
     * and no stream section. Otherwise the song title is added after two line separators, and the
     * status, listeners and bitrate fill the stream section. The progress dialog is removed and
     * the info dialog (id 2) is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoLoader = null;
        pendingTrack = null;
        if (handler == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                if (info == null || info == StreamInfo.empty()) {
                    trackTitle = item.title;
                    trackShoutcast = "";
                } else {
                    String nl = System.getProperty("line.separator");
                    trackTitle = info.getSongTitle().length() > 0
                            ? item.title + nl + nl + info.getSongTitle() : item.title;
                    StringBuilder sb = new StringBuilder();
                    sb.append(getString(info.status != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline))
                            .append(nl)
                            .append(getString(R.string.metadata_current_listeners,
                                    info.currentListeners, info.uniqueListeners)).append(nl)
                            .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(nl)
                            .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(nl)
                            .append(getString(R.string.metadata_bitrate, info.bitrate));
                    trackShoutcast = sb.toString();
                }
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
                trackDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isNewBadHtml(item.uri);
            }
        });
    }

    /**
     * True when the uri is non-null and differs from lastFailedUrl. With lastFailedUrl null, every
     * non-null uri counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastFailedUrl);
    }

    /**
     * The track-info lookup is over: the loader and the pending track are forgotten.
     */
    void resetTrackInfo() {
        infoLoader = null;
        pendingTrack = null;
    }

    /**
     * The track info dialog opens at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the track info dialog's views from the track fields. Each section (heading, line, text)
     * is hidden when its value is null or empty.
     */
    void updateTrackInfoViews() {
        if (trackInfoView == null) return;
        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) titleView.setText(trackTitle != null && trackTitle.length() > 0
                ? trackTitle : getString(R.string.track_has_no_title));

        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        TextView valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);

        if (trackArtist != null && trackArtist.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (valueView != null) {
                valueView.setText(trackArtist);
                valueView.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (valueView != null) valueView.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        valueView = (TextView) trackInfoView.findViewById(R.id.album_text);

        if (trackAlbum != null && trackAlbum.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (valueView != null) {
                valueView.setText(trackAlbum);
                valueView.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (valueView != null) valueView.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        valueView = (TextView) trackInfoView.findViewById(R.id.year_text);

        if (trackYear != null && trackYear.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (valueView != null) {
                valueView.setText(trackYear);
                valueView.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (valueView != null) valueView.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

        if (trackShoutcast != null && trackShoutcast.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (valueView != null) {
                valueView.setText(trackShoutcast);
                valueView.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (valueView != null) valueView.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        valueView = (TextView) trackInfoView.findViewById(R.id.description_text);

        if (trackDescription != null && trackDescription.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (valueView != null) {
                valueView.setText(trackDescription);
                valueView.setVisibility(View.VISIBLE);
                final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollview != null) {
                    // The scroll is posted so that it runs after the new text has been laid out;
                    // it is applied only when a description is shown.
                    scrollview.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollview.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (valueView != null) valueView.setVisibility(View.GONE);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button value.
     * Dismissing with back goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Before Android M there is no separate write-settings grant, so the result is true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !Settings.System.canWrite(this)) {
            canWrite = false;
        }
        return canWrite;
    }

    /**
     * Used both to leave the ringtone entry out of the track menu and to refuse a ringtone in
     * setRingtone.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // Without a telephony service, the device is assumed to have a phone.
            hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /**
     * Called from CacheSyncTask's background thread. A null cache service or an empty file name
     * gives false without touching the disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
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
        // The activity is set before execute, since doInBackground reads the playlist and services
        // through it.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * The type and row are stored first so onActivityResult can finish the action. OK opens the
     * system write-settings screen for this package with request code 50; Cancel or back clears
     * the pending action.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingType = type;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int result) {
                switch (result) {
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev665279.app975260"));
                        startActivityForResult(intent, 50);
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text == null || text.length() <= 0) return;
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();
        // Play hands this list to the service and plays the list's current index, or 0 without a
        // list. Pause and stop are sent whatever list the service holds. Nothing is sent while the
        // service is not connected.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        Radio257925.this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        Radio257925.this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        Radio257925.this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service only when it plays this list. Otherwise they
            // just move this list's own cursor and rebind the rows.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null,
                        Radio257925.this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null,
                        Radio257925.this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles: SEQUENTIAL turns to SHUFFLE, and any other mode turns to
            // SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. Without a list
            // it is taken as OFF and moves to ONE_TRACK.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

    private void refreshAdapter() {
        if (recyclerView == null) return;
        // The adapter is created once, with this activity as its three listeners. Later calls only
        // hand it the new list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio257925));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Restore scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row saved by savePlaybackState, or row 0 when none was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play uses the same rule as onServiceConnected and runs only when both the list and
        // the service exist. When the service is not connected yet, the flags stay set and
        // onServiceConnected handles them. An index from the intent wins over auto-play at start.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean serviceUsesSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !serviceUsesSamePlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                if (!autoPlayOnStart) return;
                boolean serviceUsesSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !serviceUsesSamePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private SharedPreferences getAudioPreferences() {
        // Named preferences file holding the PLAYLIST_MODE and REPEAT_MODE keys.
        return getSharedPreferences("com.mivorio.dev665279.app975260.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored mode wins, and ShuffleMode.valueOf throws if it is not a constant name. Without
     * one, the mode comes from the current list, then from the service, and is SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (storedMode != null) mode = Playlist.ShuffleMode.valueOf(storedMode);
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
     * The mode goes to the service, to the list, and to preferences under REPEAT_MODE. A null or
     * empty toast text, as the options menu passes, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both this list and the service's list are updated; after onServiceConnected they may be the
     * same object. The mode is stored under PLAYLIST_MODE, which getShuffleMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev665279.app975260.Radio257925.PlaylistManager.action.SAVE",
                null,
                Radio257925.this,
                Radio257925_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257925_playlist.json");
        // The manager reads the list from its static slot, so the slot is set before the SAVE
        // intent is sent.
        Radio257925_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action so the service exists while the screen is visible;
        // serviceBinding stops a second bind until onStop clears it.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev665279.app975260.audio.action.START",
                    null,
                    Radio257925.this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and set back to null in onStop, which lets
        // the next onStart register it again.
        if (audioStateReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.mivorio.dev665279.app975260.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioStateReceiver = new AudioServiceReceiver();
            if (audioStateReceiver != null) broadcastManager.registerReceiver(audioStateReceiver, stateFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter rtFilter = new IntentFilter("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
            rtFilter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
            rtFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, rtFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter plFilter = new IntentFilter(
                    "com.mivorio.dev665279.app975260.Radio257925.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plFilter.addAction("com.mivorio.dev665279.app975260.Radio257925.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plFilter.addAction("com.mivorio.dev665279.app975260.Radio257925.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plFilter.addAction("com.mivorio.dev665279.app975260.Radio257925.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plFilter.addAction("com.mivorio.dev665279.app975260.Radio257925.PlaylistManager.broadcast.ERROR");
            plFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, plFilter);
        }

        // Runs before the service connects, in which case it does nothing; onServiceConnected
        // refreshes again.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is still saving or expanding.
        if (playlistExpandable && !Radio257925_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync is cancelled so no result lands on an adapter after the screen is stopped.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBound and serviceBinding are both cleared here, which lets onStart bind again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioStateReceiver != null) {
            broadcastManager.unregisterReceiver(audioStateReceiver);
            audioStateReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Pending ticks are removed, and the cached views are dropped so that they are looked up
        // again after restart.
        if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressRunnable);
        trackTitleView = null;
        seekBar = null;

        if (blinker != null) {
            // Stopping the blinker could leave the label hidden mid-blink, so it is made visible
            // again.
            blinker.stop();
            if (timeCurrentView != null) timeCurrentView.setVisibility(View.VISIBLE);
        }
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        if (infoLoader != null) {
            // A running info task is cancelled and audioService is cleared before the activity
            // goes away.
            infoLoader.cancel(true);
            infoLoader = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColorToUse, int textColor) {
        // -1 means no swatch color; in that case the controls background is left as it was, and
        // only the text color is applied.
        if (toolbarColorToUse != -1) { // Color was available to be set as the toolbar background
            toolbarColor = toolbarColorToUse;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }

    private void applyThemeColor(int textColor) {
        // Find a compatible text color for the selected color
        if (textColor == -1) {
            int toolbarResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarResId));
                toolbarTextColor = textColor;
            }
        } else {
            toolbarTextColor = textColor;
        }

        // Find an icon color to match the text color
        toolbarIconColor = toolbarTextColor;
        int toolbarResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarResId != 0) {
            toolbarIconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarResId),
                    toolbarTextColor);
        }

        // Apply colors to the toolbar icons
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarTextColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(toolbarTextColor);
        }
        final ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257925_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the screen is being kept through a configuration change; the next onPause
        // clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Storage permission is checked first. When it is missing, the request code is the action type
     * 1 to 3, so that onRequestPermissionsResult can map the answer back; a rationale dialog comes
     * first when the system asks for one. When it is granted, the matching sound type is set at
     * once and the pending action is cleared.
     */
    private void applyWithPermission(final int type, final int position) {
        pendingType = type;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int result) {
                        switch (result) {
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio257925.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the list position and the group id the action, as set up in
        // onCreateTrackMenu.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                // Each sound action needs the write-settings grant first. Without it the user is
                // sent to the system screen, and onActivityResult continues from there.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applyWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applyWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applyWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            case 4:
                // Shares the row's formatNowPlaying text as plain text through ACTION_SEND. A
                // missing list or item shows a toast instead.
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = formatNowPlaying(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                return true;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // pendingTrack is set before showDialog(3), since onPrepareDialog for that
                        // dialog reads it to start the lookup.
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                if (playlist != null) { // Download and play
                    AudioItem item2 = playlist.getItem(position);
                    // Only downloadable items that are not live streams can be downloaded.
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // A fresh request code keeps each PendingIntent separate: PendingIntents
                        // with equal intents and request codes are treated as one, and extras do
                        // not count toward equality, so plays of different tracks would otherwise
                        // share one.
                        int reqNo = RequestCodes.next();
                        Playlist list = playlist;
                        String title = item2.title;
                        Intent playListIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.PLAY",
                                null,
                                Radio257925.this,
                                AudioService.class);
                        playListIntent.putExtra(
                                "com.mivorio.dev665279.app975260.extra.TRACK_INDEX", position);
                        playListIntent.putExtra(
                                "com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                        if (list != null) {
                            playListIntent.putExtra(
                                    "com.mivorio.dev665279.app975260.extra.PLAYLIST_ID",
                                    list.id);
                        }
                        playListIntent.putExtra(
                                "com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio257925_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playListIntent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", title);
                        }
                        // A fixed list is saved here, as the load intent reads its file.
                        if (!playlistExpandable) {
                            savePlaylist();
                        }
                        // The load intent travels with the play intent as a PendingIntent on its
                        // own request code.
                        Intent loadIntent = Radio257925_PlaylistManager.createLoadIntent(this,
                                "Radio257925_playlist.json");
                        playListIntent.putExtra(
                                "com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                reqNo, playListIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound, the download is queued directly
                            // together with the play PendingIntent. Otherwise a DOWNLOAD intent
                            // carries the same PendingIntent as its AUTOPLAY_INTENT.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(item2.uri, false, true, pendingIntent);
                            } else {
                                Intent intentToFire = new Intent(
                                        "com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intentToFire.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI",
                                        item2.uri);
                                intentToFire.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", true);
                                intentToFire.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intentToFire);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                return true;
            case 12:
                if (playlist != null) { // Download without playing
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(item2.uri);
                        } else {
                            Intent intentToFire = new Intent(
                                    "com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intentToFire.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI",
                                    item2.uri);
                            intentToFire.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false);
                            startService(intentToFire);
                        }
                    }
                }
                return true;
            case 13:
                if (playlist != null) { // Cancel the download
                    // Cancelling needs a bound cache service; with it unbound, nothing happens.
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16: // Pause
                if (audioService != null) {
                    if (playlist != null) {
                        // Pause and stop from a row act only when the service holds this list and
                        // that row is the current track; other rows do nothing.
                        boolean pausingList = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (pausingList) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null,
                                    Radio257925.this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                return true;
            case 17: // Stop
                if (audioService != null) {
                    if (playlist != null) {
                        boolean stoppingList = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (stoppingList) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null,
                                    Radio257925.this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                return true;
            case 18:
                if (audioService != null) {
                    if (playlist != null) {
                        // For the current track of this list, both the service position and the
                        // cached progress are reset to zero. For any other row only the cached
                        // progress is reset, and this needs a bound cache service. Nothing happens
                        // at all without the audio service.
                        boolean serviceUsesSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (serviceUsesSamePlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                return true;
            case 19:
                if (playlist != null) { // Delete
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            // Without a bound cache service the delete goes through a DELETE
                            // intent to AudioCacheService.
                            Intent intentToFire = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intentToFire.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intentToFire);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // No menu is built for an invalid row or without a list.
        if (playlist == null || !playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The item id carries the row position and the group id carries the action, which is
            // how onContextItemSelected decodes the choice.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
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

    @Override
    protected void onUserLeaveHint() {
        // Do nothing for stream player
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The write-settings grant is checked again on return, since the user can come back
        // without granting it. With the grant, the stored action resumes through
        // applyWithPermission, which may then ask for storage permission; without it, the action
        // is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    applyWithPermission(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the action types sent by applyWithPermission; on a grant the
        // stored row gets that sound type. The pending action is cleared after every code,
        // including codes passed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists. A spinner requested before the menu
        // existed starts here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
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
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        String toastText = null;
        if (itemId == R.id.refresh) {
            // The scroll position is saved before refreshing, so it is restored once the expanded
            // list is shown.
            savePlaybackState();
            refreshPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (itemId == R.id.share) {
            String shareText = "";
            // An active service supplies the share text, whatever list it is playing: the
            // now-playing text, unless it is no_track, plus the uri of a remote item. Otherwise
            // the text comes from this list's current item, and the app name is the last fallback.
            if (audioService != null && audioService.isActive()) {
                String songName = audioService.getNowPlayingText();
                if (songName != null && songName.length() > 0
                        && !songName.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, songName);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (shareText.length() > 0) shareText += " ";
                    shareText = shareText + currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = formatNowPlaying(playlist.getCurrentItem());
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                // The repeat and shuffle entries pass a null toast text, so they change the mode
                // without a toast.
                setRepeatMode(Playlist.RepeatMode.OFF, toastText);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastText);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastText);
                handled = true;
            }
        } else if (itemId == R.id.shuffle_mode_off) {
            // The shuffle entries leave handled false, so the superclass's result is returned for
            // them.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastText);
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastText);
        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        Radio257925.this,
                        audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        if (handled) return true;

        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists act on restart. An EXPANDED status from the manager starts a fresh
        // refresh, and a SAVED status reloads the file with the same max age as onCreate.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio257925_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrack != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            // The scroll offset is read from the live view and written back to the field in the
            // same expression.
            if (v != null) savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY = v.getScrollY());
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Progress dialog shown during an info lookup. Cancelling it cancels the task and
            // clears the pending track; without a running task, cancelling does nothing more.
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoLoader != null) {
                            infoLoader.cancel(true);
                            infoLoader = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView for updateTrackInfoViews and
                // onSaveInstanceState, and it lasts as long as this managed dialog.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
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
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3: {
                final AudioItem item = pendingTrack;
                if (item != null) {
                    // Streams are queried for remote info unless their uri equals lastFailedUrl.
                    // That uri gets the plain title straight away.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrack = item;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio257925StreamInfoCallback(this, item));
                            infoLoader = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, StreamInfo.empty());
                        return;
                    }
                    pendingTrack = item;
                    TrackInfoCallback receiver = new Radio257925TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        MetadataTask metadataTask = new MetadataTask(receiver);
                        infoLoader = metadataTask;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // An asset path is the list folder, "/" and the uri; for example,
                            // folder "tracks" and uri "a.mp3" give "tracks/a.mp3". With no folder,
                            // the uri is used alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                            metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            if (handler != null) {
                                handler.post(new Radio257925ShowTrackInfoRunnable(this, item));
                            }
                            return;
                        }
                    }
                    // Items that are neither streams nor assets are looked up remotely by their
                    // uri.
                    RemoteInfoTask remoteMetadataTask = new RemoteInfoTask(receiver);
                    infoLoader = remoteMetadataTask;
                    remoteMetadataTask.execute(new String[]{item.uri});
                    return;
                }
                // Without a pending track, the progress dialog is removed and the failure reported.
                if (handler != null) {
                    handler.post(new Radio257925TrackInfoErrorRunnable(this));
                }
                break;
            }
            case 2: {
                // The views are refreshed only while showingTrackInfo is set, since that flag is
                // cleared when the dialog closes.
                if (showingTrackInfo) updateTrackInfoViews();
            }
            break;
            default:
                break;
        }
    }

    /**
     * Walks the activity's playlist on a background thread, updates each tracked item's cache
     * record, and returns whether any record changed. The loop checks isCancelled for each item,
     * so cancel(true) from startCacheSync or onStop ends it early. onPostExecute rebinds the rows
     * only when something changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio257925 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Whether downloads are allowed is read once per run and applies to every queued
                // item.
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean serviceUsesSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, the rows are compared against the empty
                    // item instead of the service's track.
                    AudioItem currentItem = serviceUsesSamePlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // Saved items lose the flag when their file is gone. Downloaded items
                            // become saved with the file present, and otherwise return to NONE.
                            if (cacheItem.saved) {
                                if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setItemSaved(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setItemSaved(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // While downloads are allowed, queued items that are downloadable and
                            // not streams are started.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) {
                                if (!serviceUsesSamePlaylist || !isCurrentItem) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // If this item is currently active, make sure it's marked as playing/streaming
                        if (serviceUsesSamePlaylist && isCurrentItem) {
                            CacheItem.CacheState updateState = null;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    updateState = CacheItem.CacheState.STREAMING;
                                } else {
                                    updateState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                updateState = CacheItem.CacheState.PAUSED;
                            }
                            if (updateState != null) {
                                activity.cacheService.setItemStatus(uri, updateState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; playback states stay as
                    // they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.saved) {
                                if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setItemSaved(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setItemSaved(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Cancelled runs and runs with no changes leave the adapter alone.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

}
