/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * with AudioCacheService keeping records of downloaded files. The playlist is either built from
 * resource arrays in onCreate or loaded and expanded by Radio257879_PlaylistManager, whose local
 * broadcasts reach PlaylistManagerReceiver. onStart binds both services and registers the
 * receivers, and onStop undoes this. Buttons and menus send action intents to the services, and
 * AudioServiceReceiver maps the service's broadcasts back onto the title, time text and buttons.
 * Track info passes from the context menu to a progress dialog, a background task,
 * ClickedMetadataCallback and showTrackInfo, then to the info dialog.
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
 * onCreate registers this as the click listener for play, pause and stop. refreshList also passes
 * it three times to PlaylistAdapter, so row taps reach onItemClick and row context menus are built
 * by onCreateTrackMenu.
 */
public class Radio257879 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    static private boolean active = true;
    /**
     * -1 means not yet looked up. onCreate resolves it through AppInfo, and both share paths pass
     * it to AppInfo.getAppName for the fallback text.
     */
    int appNameId = -1; // Used only to build share intent

    /**
     * Static, so every instance of this activity shares one helper; only isParentReachable uses it
     * here.
     */
    static private MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();
    /**
     * Bundle keys for saving and restoring dialog state across recreation.
     * EXTRA_GETTING_TRACK_INFO holds the parcelable pendingTrack, and finding it on restore marks
     * a track info fetch that was still running.
     */
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_LAST_BAD_70_HTML = "LastBad7Html";
    private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Set in onCreate. Each receiver field below is non-null exactly while it is registered with
     * this manager: onStart creates and registers it when null, and onStop unregisters it and sets
     * it back to null.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Shared with AudioService. onServiceConnected and the playlist receivers may swap this
     * reference for the service's copy or for the manager's playlist, so shuffle or index changes
     * made here can change what the service plays.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected and cleared only in onDestroy. onServiceDisconnected and onStop
     * keep the old reference, so most code checks it for null and calls isPlayingPlaylist rather
     * than reading serviceBound.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Holds 1, 2 or 3 (ringtone, notification sound, alarm) while a permission step is pending,
     * and also serves as the runtime permission request code; -1 means nothing is pending. Every
     * path that clears it also clears pendingItemIndex.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;

    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private CacheLoader metadataLoader;
    private SeekBar seekBar;
    private Toast toast = null;
    /**
     * toolbarColor is the swatch background put on the player controls. toolbarThemeColor tints
     * the control icons and texts, and applyToolbarColor overwrites it; onCreate calls that method
     * with -1.
     */
    private int toolbarColor, toolbarThemeColor = -536870913;
    /**
     * Derived in applyToolbarColor from the toolbar theme's accent, falling back to
     * toolbarThemeColor.
     */
    private int toolbarAccentColor = -536870913;
    private TextView titleView;
    private TextView currentTimeView;
    private MenuItem refreshMenuItem;  // Refresh to reload playlist
    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels it.
     */
    private Radio257879.CacheSyncTask cacheTask;
    /**
     * serviceBound is true from onServiceConnected until disconnection or onStop. serviceBinding
     * is set when bindService is called, so onStart does not bind a second time while a connection
     * is pending. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set by cacheConnection. onStart binds the cache service whenever this is false.
     */
    private boolean cacheBound;
    /**
     * These gate the track context menu. onCreateTrackMenu adds the ringtone, notification, alarm
     * and share items only while their flag is true, and onContextItemSelected checks the same
     * flag before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * Flipped on every blink tick, so the time view alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * True when the track resources need expanding by the playlist manager. In that case the
     * playlist comes from its file and onStop saves it; false means onCreate builds a fixed
     * playlist directly. The value is kept in the saved bundle.
     */
    private boolean playlistExpandable;
    private boolean autoPlayOnStart;    // Whether to start playing the first track once the service is ready
    private boolean needRefreshAction;  // Show refresh action item (depends on playlist)
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    AudioItem pendingTrack;             // Track whose info is being fetched
    /**
     * The running fetch for pendingTrack. ClickedMetadataCallback drops results once this is null,
     * which is how cancelling the progress dialog discards a late answer.
     */
    TrackInfoTask metadataTask;
    /**
     * True while the track info dialog is open. The dialog's OK and cancel handlers clear it, and
     * it is saved so a recreated activity knows to refill the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Dialog content written by showTrackInfo and read by onPrepareDialog. All six fields are
     * saved in the bundle, so the dialog can be rebuilt after recreation without fetching again.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;          // Shoutcast info
    String trackInfoDescription;
    private View trackInfoView;         // While the dialog is being shown
    int trackInfoScrollY;               // So it can be reset when rebuilt
    /**
     * Created when the activity object is constructed, so it posts to the main thread. Background
     * callbacks use it to touch dialogs and views.
     */
    private final Handler handler = new Handler();
    private boolean progressWhenReady;  // Start the refresh progress once the menu item exists
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * in the bundle, and the Stopped handling compares it with the no_track string.
     */
    private String statusText;
    /**
     * isNewBadHtml compares against this URL to skip a stream info fetch. It is saved and restored
     * through the bundle.
     */
    volatile String lastBadHtml;        // Stream URL whose info page could not be used
    /**
     * Recorded from the default display in onCreate.
     */
    private int rotation = -1;          // Display rotation

    /**
     * Ids passed to showDialog. onCreateDialog builds the matching dialog and onPrepareDialog
     * fills it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Keys in the activity-private preferences written by savePlaybackState. refreshList reads the
     * list index back to restore the scroll position.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Read from the launch intent only on a fresh start. It is then consumed by onServiceConnected
     * or refreshList, whichever first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;  // Track to auto-play once the service connects

    /**
     * Connection for AudioService. onStart binds it, and playTrack binds it again when no binding
     * exists.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder service) {
            // The binder carries a reference to the service object; the null checks that follow
            // allow serviceRef.get() to return null.
            audioService = (com.mivorio.dev665279.app975260.AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes title, time and buttons now. updatePlayerControls only acts when the
            // service already plays this playlist.
            updatePlayerControls();
            if (audioService != null) {
                // A paused session on this playlist restarts the blinking time display, as a
                // Paused broadcast would.
                if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkRunnable != null)
                        blinkRunnable.start();
                }
            }
            // If the service has no playlist, give it ours; if it plays the same one, adopt the service's copy.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // Both branches set the same player type and turn auto-play off on the
                    // service, as every other hand-over in this class does.
                    audioService.setAutoPlay(false);
                } else {
                    boolean samePlaylist = playlist.isSameAs(p);
                    if (samePlaylist) {
                        // Adopting the service's object keeps its current index and playback
                        // state. The adapter is pointed at the same object so the rows match.
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter a = (PlaylistAdapter) recycler.getAdapter();
                        if (a != null)
                            a.setPlaylist(p);
                    }
                }
                // Computed after the hand-over above. Because && binds tighter than ||, this reads
                // "stopped, or paused on a different playlist". For example, a service paused on
                // this same playlist gives mayPlay false, so reopening the screen neither restarts
                // playback nor jumps tracks.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                // An explicit track from the launch intent wins over plain auto-play. Both flags
                // are cleared even when mayPlay is false, so a later reconnect never starts
                // playback on its own.
                if (autoPlayTrack >= 0) {
                    if (mayPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else {
                    if (autoPlayOnStart) {
                        // Start the first track of the playlist
                        if (mayPlay)
                            playTrack(0);
                        autoPlayOnStart = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            // Only the flag is reset; audioService still holds the old reference.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder service) {
            // The cache service is pointed at its data file and asked to load its records before
            // the sync task starts, because the sync reads those records.
            audioCacheService = (com.mivorio.dev665279.app975260.AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio257879_cache.dat");
            // Rechecks the playlist's cache records now that the cache service is available.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            cacheBound = false;
            metadataLoader = null;
        }
    };

    // Toggles the current time view on and off while paused
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The time view is found lazily elsewhere and may still be missing. The timer starts
            // when playback on this playlist pauses. It stops on Stopped, Preparing and Playing
            // and in onStop, and each stop makes the view visible again so it never stays hidden.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**Updates the progress bar to match service progress, and repeats every second while playing.*/
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Does nothing without a service. It reposts itself one second later only while the
            // service reports isPlaying, so the loop ends by itself on pause or stop.
            // updatePlayerControls removes pending copies before posting, so only one loop runs.
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // A position of -1 means none is available, and the time text then shows
                    // "0:00".
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                } else {
                    // If no seekbar, update the pos text
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen. The decision uses canWriteSettings rather than
        // resultCode. If writing is now allowed and a sound request is pending, the flow continues
        // to the storage permission step; otherwise the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingItemIndex != -1)
                    requestSoundPermissionAndSet(pendingPermissionRequest, pendingItemIndex);
            } else {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }
        // Other request codes go to the superclass unchanged, and the superclass also runs after
        // the write-settings case.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service, then sends the play action with the
            // playlist's current index (0 when there is no playlist) and the player type extra.
            // Nothing happens before the service has connected.
            if (id == R.id.play) {
                // Start playing immediately
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int track = playlist != null ? playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", track);
                    startIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                    startService(startIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop go through startService with the service's own action
                    // strings, so the service receives them as start commands.
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                // Stop playing, and release the player
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Previous and next move the service when it plays this playlist. Otherwise only
                // the local current index moves and the list is redrawn, and no playback starts.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter a = recycler.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter a = recycler.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // A tap flips between sequential and shuffled order; any order other than
                // SEQUENTIAL turns shuffle off. The toast text comes from the string passed to
                // setShuffleMode.
                if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or repeat
                // mode counts as OFF, so in that case the first tap selects ONE_TRACK.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateTrackMenu stores the track index as the item id and the action as the group id,
        // so -1 marks a menu item that is not a track action.
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        Intent actionIntent = null;
        // Cases that break fall through to the end and still return true. The click is consumed
        // even when a flag is off or the track cannot be found.
        switch (item.getGroupId()) {
            case 1: // Ringtone
                // Setting a sound needs two grants in turn: system write settings first, then
                // storage access in requestSoundPermissionAndSet. The number passed becomes the
                // pending request and later the permission request code.
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        requestSoundPermissionAndSet(1, trackIndex);
                    else
                        requestWriteSettingsPermission(1, trackIndex);
                    return true;
                }
                break;
            case 2: // Notification sound
                if (notificationAllowed) {
                    if (canWriteSettings())
                        requestSoundPermissionAndSet(2, trackIndex);
                    else
                        requestWriteSettingsPermission(2, trackIndex);
                    return true;
                }
                break;
            case 3: // Alarm
                if (alarmAllowed) {
                    if (canWriteSettings())
                        requestSoundPermissionAndSet(3, trackIndex);
                    else
                        requestWriteSettingsPermission(3, trackIndex);
                    return true;
                }
                break;
            case 4: // Share
                // Shares text built from the selected track. Any lookup failure shows a toast
                // instead of starting the share activity.
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem data = playlist.getItem(trackIndex);
                        if (data != null) {
                            String shareText = buildNowPlayingText(data);

                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

                            actionIntent = new Intent(android.content.Intent.ACTION_SEND);
                            actionIntent.setType("text/plain");
                            actionIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    if (actionIntent != null) {
                        startActivity(actionIntent);
                        return true;
                    }
                }
                break;
            case 6: // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // onPrepareDialog reads pendingTrack to start the fetch, so it must be set
                        // before showDialog. The case returns true even when no item is found.
                        pendingTrack = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem data = playlist.getItem(trackIndex);
                    // Only downloadable tracks that are not live streams qualify; anything else
                    // reaches the return below without action.
                    if (data != null && data.isDownloadable() && !data.type.isLiveStream()) {
                        // The two PendingIntents get separate request codes so the system keeps
                        // them apart. The play intent is given to the cache service as its
                        // autoplay intent, and it carries a pending load intent so the playlist
                        // can be read back from its file.
                        int nextRequest = RequestCodes.next();
                        Playlist p = playlist;

                        String title = data.title;
                        Intent startTrackIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.PLAY", null, this, AudioService.class);

                        startTrackIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", trackIndex);
                        startTrackIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                        if (p != null)
                            startTrackIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID", p.id);

                        startTrackIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX", Radio257879_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            startTrackIntent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", title);
                        // A fixed list is saved here, as the load intent reads its file.
                        if (!playlistExpandable)
                            savePlaylist();
                        Intent loadIntent = Radio257879_PlaylistManager.createLoadIntent(this, "Radio257879_playlist.json");
                        startTrackIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // Play the track once it has been downloaded
                        PendingIntent nextTrackIntent = PendingIntent.getService(this, nextRequest,
                                startTrackIntent, 0);
                        // With flags 0, getService returns an existing matching PendingIntent or
                        // creates one. A null result is reported as a failure to start the audio
                        // service.
                        if (nextTrackIntent != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // goes out as a DOWNLOAD intent with autoplay on.
                            if (audioCacheService != null)
                                audioCacheService.enqueueDownload(data.uri, false, true, nextTrackIntent);
                            else {
                                // Use the service through an intent if it is not bound
                                Intent downloadIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", data.uri);
                                downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT", nextTrackIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12: // Download without playing
                if (playlist != null) {
                    AudioItem data = playlist.getItem(trackIndex);
                    if (data != null && data.isDownloadable() && !data.type.isLiveStream()) {
                        // The same bound-or-intent split as above, with autoplay off and no play
                        // intent.
                        if (audioCacheService != null)
                            audioCacheService.downloadFile(data.uri);
                        else {
                            // Use the service through an intent if it is not bound
                            Intent downloadIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", data.uri);
                            downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                break;
            case 13: // Cancel download
                // Cancelling needs the bound cache service. There is no intent fallback, so while
                // the service is unbound this case falls through.
                if (playlist != null && audioCacheService != null) {
                    AudioItem data = playlist.getItem(trackIndex);
                    if (data != null) {
                        audioCacheService.cancelDownload(data.uri);
                        return true;
                    }
                }
                break;
            case 14: // Play
            // Both ids play the selected track, and playTrack also makes it the playlist's current
            // index.
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16: // Pause
                if (audioService != null && playlist != null) {
                    // Pause and stop act only on the track the service is currently playing from
                    // this same playlist. For any other row they fall through.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(pauseIntent);
                        return true;
                    }
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;
            case 18: // Remove from cache
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // Stop playback first if the track is playing
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // For the playing track the service position is reset and the cached
                        // progress set to 0. For other tracks only the cached progress is reset,
                        // and only when the cache service is bound. The list redraws only when
                        // something changed and an adapter exists.
                        audioService.resetPosition();
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter a = recycler.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19: // Delete from cache
                if (playlist != null) {
                    AudioItem data = playlist.getItem(trackIndex);
                    if (data != null) {
                        // Use the service through an intent if it is not bound
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(data.uri);
                            return true;
                        } else {
                            // Deleting uses the bound cache service when available and otherwise a
                            // DELETE intent with the same URI.
                            Intent downloadIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", data.uri);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the superclass.
                return super.onContextItemSelected(item);
        }
        if (actionIntent != null)
            startActivity(actionIntent);
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257879_activity_title);

        View playerLayout;
        // The player controls come from a ViewStub inflated with radio_controls. If inflation
        // returns nothing, the stub is hidden.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout instead of replacing it.
            stub.setInflatedId(View.NO_ID);
            playerLayout = stub.inflate();
            if (playerLayout == null)
                stub.setVisibility(View.GONE);
        }

        // Each button is looked up only if not already found, and its clicks go to onClick.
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

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // refreshList attaches the adapter later.
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appNameId == -1)
            appNameId = AppInfo.getAppNameId(this);

        // These locals shadow the fields and decide below whether the cached playlist is loaded
        // without an age limit.
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;

        if (bundle != null) {
            // The field and the local both take the saved value.
            this.showingTrackInfo = showingTrackInfo = bundle.getBoolean(Radio257879.EXTRA_SHOWING_TRACK_INFO);
            lastBadHtml = bundle.getString(EXTRA_LAST_BAD_70_HTML);
            // A saved pendingTrack means a fetch was running. onPrepareDialog starts a new fetch
            // from this track when the progress dialog is shown again.
            pendingTrack = bundle.getParcelable(EXTRA_GETTING_TRACK_INFO);
            if (pendingTrack != null)
                gettingTrackInfo = true;

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");
            // Puts the last title text back on the control bar.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // Only a fresh launch takes AutoPlayTrack from the intent. A restored instance gets
            // -1, so recreation does not start playback again.
            autoPlayTrack = bundle == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnStart = bundle == null && !fromNotification; // Auto-play unless restored or opened from the notification

        // When the manager is idle, an expandable playlist is loaded from its file. The age limit
        // is 24 * 60 * 60000 = 86,400,000 ms, which is one day, or 0 while a track info dialog is
        // being shown or fetched.
        if (!Radio257879_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257879_track_types, R.array.Radio257879_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistFile(showingTrackInfo || gettingTrackInfo ? 0 : 24 * 60L * 60000L); // If Track info, just load a cached playlist
            } else {
                // No playlist manager, so build the playlist now
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio257879/radio_playlist_975260_665279_257879";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this,
                        R.array.Radio257879_track_files,
                        R.array.Radio257879_track_titles,
                        R.array.Radio257879_track_descriptions,
                        R.array.Radio257879_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistOrder();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                // A fresh instance has no service reference yet, so refreshList skips its
                // auto-play branch here and onServiceConnected starts playback instead.
                refreshList();
            }

        } else {
            // While the manager is busy, its result arrives later as a broadcast. A restored
            // instance keeps the flags from the bundle, and a fresh one works them out here.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257879_track_types, R.array.Radio257879_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the refresh progress during expansion. Before the menu exists,
            // updateRefreshItem only records progressWhenReady.
            if (Radio257879_PlaylistManager.isExpanding(this))
                updateRefreshItem();
        }

        // The hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        WindowManager wm;
        wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        // The rotation is read only when a default display is returned.
        if (d != null)
            this.rotation = d.getRotation();

        // -1 means no swatch yet, so the theme's text color is used.
        applyToolbarColor(-1);  // Default theme color
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog;

        switch (id) {

            case DIALOG_TRACK_INFO:
                // The view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int i) {
                        // Closing the dialog either way clears showingTrackInfo, so it is not
                        // reopened after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

            case DIALOG_GETTING_TRACK_INFO:
                // An indeterminate progress dialog; the fetch itself starts in onPrepareDialog.
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear pending track info and currently running task
                        if (metadataTask != null) {
                            // cancel(true) allows the running task to be interrupted. Clearing
                            // metadataTask makes ClickedMetadataCallback drop any late result, and
                            // removeDialog discards the dialog so the next showDialog builds a
                            // fresh one.
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // With sharing on, the share item is shown as an action when there is room.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // The item is kept so updateRefreshItem and stopRefreshProgress can expand and
            // collapse its action view. A deferred progress request starts here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                updateRefreshItem();
        } else {
            // Without a refresh action the field is cleared, so later progress requests only
            // record progressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any running fetch and drops the references, so ClickedMetadataCallback ignores a
        // late result.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The list position and playback state are saved before the manager rebuilds the
                // playlist.
                savePlaybackState();
                reloadPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                // The repeat items are handled only when a playlist exists; otherwise the
                // superclass gets them.
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.share:
                // Sharing the playing track only
                String shareText = "";
                // Prefers the service's now-playing text, skipping it when it equals the no_track
                // string, and appends the URI of a remote current item. For now-playing "Jazz" on
                // a remote item, the result is listening_to filled with "Jazz", a space, then the
                // URI.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += current.uri;
                    }
                } else {
                    // Not Playing, just send the current track
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                // Every path ends with some text. With nothing else available, the app name fills
                // the listening_to string.
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

                Intent actionIntent = new Intent(android.content.Intent.ACTION_SEND);
                actionIntent.setType("text/plain");
                actionIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(actionIntent);
                break;
            case R.id.stop:
                // Stop playing, and release the player
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                handled = false;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the list position and current track across a later stop or process
        // end.
        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Fill in the track info dialog
                if (showingTrackInfo && trackInfoView != null) {
                    // Each optional section below follows one rule: heading, divider and text are
                    // all visible when the text is non-empty and all GONE otherwise. Only the
                    // title is always shown, falling back to track_has_no_title.
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // The scroll is posted so it runs after the dialog's layout pass;
                                // scrolling a view that has not been measured would not keep the
                                // saved offset.
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Start the task to load track info
                AudioItem item = pendingTrack;

                if (item != null) {
                    // The kind of fetch depends on the track. A live stream gets a StreamInfoTask
                    // unless its URL equals lastBadHtml, in which case the dialog opens at once
                    // with empty stream info. An asset gets a MetadataTask on its file descriptor,
                    // and anything else gets a RemoteInfoTask on its URI.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            // Start a task to get the stream info
                            pendingTrack = item;
                            ClickedMetadataCallback metadataHandler = new ClickedMetadataCallback(this, item);

                            StreamInfoTask shoutcastTask = new StreamInfoTask(metadataHandler);
                            metadataTask = shoutcastTask;
                            shoutcastTask.execute(item.uri);
                        } else {
                            // Just show the info we have
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrack = item;
                        ClickedMetadataCallback metadataHandler = new ClickedMetadataCallback(this, item);
                        if (item.isAsset()) {
                            MetadataTask task = new MetadataTask(metadataHandler);
                            metadataTask = task;

                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Assets sit under the playlist folder when one is set, so folder
                                // "radio" and URI "a.mp3" open "radio/a.mp3".
                                if (folder != null && !"".equals(folder))
                                    uri = folder + "/" + uri;
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            String error;
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            error = getString(R.string.could_not_read_metadata, item.title);
                                            Toast.makeText(Radio257879.this, error, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            String uri = item.uri;
                            RemoteInfoTask httpTask = new RemoteInfoTask(metadataHandler);
                            metadataTask = httpTask;
                            httpTask.execute(uri);
                        }
                    }
                } else {
                    // Nothing to load - dismiss the dialog
                    if (handler != null) {
                        // Removal is posted rather than done here, because the dialog is still
                        // being prepared.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ones passed by requestSoundPermissionAndSet. The sound is
        // set only when the first result is a grant, and the track comes from pendingItemIndex.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending state is cleared whatever the outcome, including for codes handled by the
        // superclass.
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed here. EXPANDED starts a new expansion, and SAVED
        // reloads from the file with an age limit of 24 * 60 * 60000 = 86,400,000 ms.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio257879_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(24 * 60 * 60000); // Reload if over a day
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
        // Set during a configuration change; onPause clears it again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saved only while a fetch is pending, so a null on restore means no fetch was running.
        if (pendingTrack != null)
            bundle.putParcelable(EXTRA_GETTING_TRACK_INFO, pendingTrack);

        bundle.putString(EXTRA_LAST_BAD_70_HTML, lastBadHtml);
        bundle.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is open.
        // Otherwise no offset is written and the restore defaults to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        // Binding uses the START action and the player type extra. serviceBinding blocks a second
        // bind until onStop resets it, and BIND_AUTO_CREATE creates the service if it is not
        // running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start while it is not bound.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // This receiver hears state, now-playing text, position, track and error broadcasts.
            // AudioServiceReceiver ignores them all unless the service plays this playlist.
            IntentFilter intentfilter = new IntentFilter("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.mivorio.dev665279.app975260.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
            intentfilter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Radio257879.SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentfilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.mivorio.dev665279.app975260.Radio257879.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter.addAction("com.mivorio.dev665279.app975260.Radio257879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter.addAction("com.mivorio.dev665279.app975260.Radio257879.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter.addAction("com.mivorio.dev665279.app975260.Radio257879.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter.addAction("com.mivorio.dev665279.app975260.Radio257879.PlaylistManager.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Radio257879.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentfilter);
            }
        }

        // audioService can still hold the reference from an earlier connection, so the controls
        // may update before the new binding completes.
        updatePlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written back to its file unless the manager is already saving
        // or expanding.
        if (playlistExpandable && !Radio257879_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both bind flags so the next onStart binds again; audioService itself is
        // kept.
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
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Stops the blink and progress loops and leaves the time view visible for the next start.
        blinkRunnable.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressRunnable);
        }

        titleView = null;   // Will be found again
        seekBar = null;            // Will be found again

        // Collapses the refresh progress and clears any deferred request.
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int accentColor) {
        // -1 means no background swatch, which leaves the controls' background as it was. The
        // accent value, possibly -1, goes to applyToolbarColor.
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout playerLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (playerLayout != null)
                playerLayout.setBackgroundColor(this.toolbarColor);
        }

        applyToolbarColor(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        // Each item's id is the track index and its group is the action number read by
        // onContextItemSelected. Track info is offered only when the item exists, and the ringtone
        // item also needs telephony through hasTelephony.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony())
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);

            if (notificationAllowed)
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257879_activity_title);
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
        return Radio257879.helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Title first, then whichever of album, artist and year exist, in parentheses, then the URL
     * if shareable. For example title "Song", album "A", no artist, year "1999" gives "Song (A,
     * 1999)". Without a title only the URI is used. The result is always wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                boolean hasAlbum = album != null && album.length() > 0;
                String artist = item.artist;
                boolean hasArtist = artist != null && artist.length() > 0;
                String year = item.year;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    // Album/artist/year follows in parentheses
                    result = title + " (";
                    if (hasAlbum) {
                        result += album;

                        if (hasArtist) {
                            result += ", " + artist;
                        }
                        if (hasYear)
                            result += ", " + year;
                    } else if (hasArtist) {
                        result += artist;

                        if (hasYear)
                            result += ", " + year;
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                } else
                    result = title;

                // A remote track gets its URI after the text, separated by a space.
                if (item.isRemote()) {
                    if (result.length() > 0)
                        result += " ";
                    result += item.uri;
                }
            } else {
                // Without a title, use the URI
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    result = item.uri;
            }
        }
        // A null item, or one with neither title nor URI, passes an empty string to listening_to.
        nowPlayingText = getString(R.string.listening_to, result);
        return nowPlayingText;
    }

    private void requestSoundPermissionAndSet(int requestCode, int trackIndex) {
        // The request and track are stored first, because the dialog handler and
        // onRequestPermissionsResult read them later.
        pendingPermissionRequest = requestCode;
        pendingItemIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the explanation dialog comes first and its
            // OK button makes the request; otherwise the request is made directly. Either way the
            // answer arrives in onRequestPermissionsResult under this request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String description = getString(R.string.file_save_permission_request);

                // Explain first, then request the permission if the user agrees
                showPermissionDialog(description, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {

                                    // Cancel, or dismissing the dialog, drops the pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingItemIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio257879.this,
                                                new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;

                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {
            // Permission has already been granted
            switch (pendingPermissionRequest) {
                // Permission is already granted, so the sound is set now and the pending state
                // cleared.
                case 1:
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Starts the playlist manager service to load the playlist from a file, reporting status via a LocalBroadcast.
     * @param maxAgeMillis - maximum allowed file age
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev665279.app975260.Radio257879.PlaylistManager.action.LOAD", null, this, Radio257879_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257879_playlist.json");
        // The age limit is in milliseconds and passed as a long; the manager's reply arrives in
        // PlaylistManagerReceiver.
        loadIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Shows the Audio Track Info dialog, using the passed-in data.
     * @param data   AudioItem
     */
    private void showTrackInfo(final AudioItem data, final StreamInfo shoutcastInfo) {
        // Clearing these first ends the fetch state, so ClickedMetadataCallback drops any second
        // result.
        pendingTrack = null;
        metadataTask = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Clears the Getting... dialog
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastText = "";
                    // Stream details are used only for a live stream whose info is not the shared
                    // empty instance. With title "Station" and song "Song A", the title becomes
                    // "Station", two line separators, then "Song A".
                    if (shoutcastInfo != null && shoutcastInfo != StreamInfo.empty() && data.type.isLiveStream()) {
                        String separator = System.getProperty("line.separator");

                        trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? data.title + separator + separator + shoutcastInfo.getSongTitle() : data.title;

                        // A non-zero status reads as online. The listener counts, peak, maximum
                        // and bitrate follow, one per line.
                        shoutcastText =
                                getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                        + separator
                                        + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + separator
                                        + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + separator
                                        + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + separator
                                        + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        // No Shoutcast info, or not a live stream - just show the title
                        trackInfoTitle = data.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are set from a file's tags (empty for a stream) so
                    // values from an earlier track do not show in this dialog.
                    trackInfoArtist = shoutcastInfo != null ? shoutcastInfo.artist : "";
                    trackInfoAlbum = shoutcastInfo != null ? shoutcastInfo.album : "";
                    trackInfoYear = shoutcastInfo != null ? shoutcastInfo.year : "";
                    trackInfoDescription = data.description;
                    // The scroll position resets to the top for new content.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Open the Track Info dialog.  onPrepareDialog will copy these and set the fields.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(data.uri);
                }
            });
        }
    }

    /**
     * Shows an AlertDialog with a message.
     * @param message - string to display
     * @param okHandler - called when a button is clicked
     * @param cancelHandler - called when user clicks outside the dialog to cancel it
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okHandler, DialogInterface.OnCancelListener cancelHandler) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        // Both buttons share okHandler, which tells them apart by its which argument; touching
        // outside the dialog goes to cancelHandler.
        builder.setMessage(message).setPositiveButton(android.R.string.ok, okHandler).setNegativeButton(android.R.string.cancel, okHandler).setOnCancelListener(cancelHandler);

        builder.create().show();
    }

    private boolean isNewBadHtml(String newVal) {
        // False for a null URL or one equal to lastBadHtml. While lastBadHtml is null, every
        // non-null URL counts as new.
        return newVal != null && !newVal.equals(lastBadHtml);
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = trackIndex;

        // Explain first, then open the system settings if the user agrees
        String description = getString(R.string.write_settings_permission_request);

        showPermissionDialog(description, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the settings screen for this package. onActivityResult
                                // picks up the outcome under REQUEST_WRITE_SETTINGS_PERMISSION and
                                // continues the sound request.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev665279.app975260"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // One Toast is created lazily and reused, with its text replaced for each message. A
            // null or empty message shows nothing.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void applyToolbarColor(int swatch) {
        // -1 means use the toolbar theme's text color. If the theme attribute does not resolve,
        // toolbarThemeColor keeps its previous value.
        if (swatch == -1) {
            // No swatch: use the theme's icon color
            int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                int c = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                swatch = c;
                this.toolbarThemeColor = c;
            }
        } else
            this.toolbarThemeColor = swatch;

        // Contrast color from the theme, defaulting to the icon color
        this.toolbarAccentColor = this.toolbarThemeColor;
        // The accent starts as the icon color and is replaced by the theme's accent when the theme
        // resolves.
        int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), this.toolbarThemeColor);
        }

        // Play, pause and stop are tinted with SRC_IN so their shapes take the theme color, and
        // the title and time texts get the same color.
        ImageView iconView = (ImageView) this.findViewById(R.id.play);
        if (iconView != null)
            iconView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        iconView = (ImageView) this.findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.toolbarThemeColor);
        }
        TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.toolbarThemeColor);
        }
        iconView = (ImageView) this.findViewById(R.id.stop);
        if (iconView != null)
            iconView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);

    }

    /**
     Sets the track as the given kind of sound through SetRingtoneService.
     @param trackIndex       The track to be used as a sound
     @param soundType        The type of sound alert to add it as
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        // External storage must be mounted; the string matches Environment.MEDIA_MOUNTED. Live
        // streams are refused, and a ringtone also needs telephony.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item = null;

            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    boolean isLiveStream = item.type.isLiveStream();
                    if (!isLiveStream) {
                        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The track, the playlist folder and the sound type go to
                            // SetRingtoneService, whose broadcasts are registered for
                            // SetRingtoneReceiver in onStart.
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE", soundType);
                            this.startService(setRingtoneIntent);
                        }
                    } else {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                    this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String pos) {
        // The view is found lazily and cached; without it the text is dropped.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(pos);
        }
    }

    private void playTrack(int position) {
        // The playlist's current index is set first, even when no service is available yet.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        AudioItem item = null;
        {
            // The item comes from the adapter. With no adapter, or no item at that position,
            // nothing is played.
            PlaylistAdapter a = (PlaylistAdapter) recycler.getAdapter();
            if (a != null)
                item = a.getItem(position);
        }
        if (item == null)
            return;

        // Switch to the playlist and chosen track
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", position);
            startService(startIntent);
            // Don't set the same title until the service broadcasts
            titleView = null;

            // With no binding, the play intent is also used to bind. Otherwise the controls
            // refresh at once, and because titleView is now null, updatePlayerControls sets the
            // title again from the service.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    private void setTrackTitle(String text) {
        // Recorded before the view lookup, so the text survives in the bundle even when the view
        // is missing.
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    private String getSoundTypeName(int soundType) {
        int id = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types used in this class are accepted.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return this.getString(id);
    }

    private static String getEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void reloadPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev665279.app975260.Radio257879.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio257879_PlaylistManager.class);

        // An empty playlist with the same path, order and id becomes the manager's current
        // playlist. The EXPAND intent names the resource arrays to fill it from and asks for a
        // save afterwards; the PLAYLIST_EXPANDED branch of PlaylistManagerReceiver adopts the
        // result.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio257879/radio_playlist_975260_665279_257879";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Playlist tempList = builder.build();
        Radio257879_PlaylistManager.setCurrentPlaylist(tempList);
        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257879_track_files);
        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257879_track_titles);
        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257879_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257879_track_types);
        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257879_playlist.json");
        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        // Starts the refresh progress, or defers it until the menu exists.
        updateRefreshItem();
    }

    private void refreshList() {
        if (recycler == null)
            return;
        // The first call creates the adapter with this activity as listener; later calls only swap
        // its playlist.
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257879));
        } else {
            PlaylistAdapter a = (PlaylistAdapter) recycler.getAdapter();
            if (a != null)
                a.setPlaylist(playlist);
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Scrolls back to the first fully visible row saved by savePlaybackState, defaulting
            // to the top.
            int listIndex = preferences.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        // The same auto-play rules as onServiceConnected, reached here when the playlist arrives
        // after the service. autoPlayOnStart is cleared only when a service exists, so without one
        // the request waits for the connection.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // With no auto-play pending, this returns early.
                if (!autoPlayOnStart)
                    return;
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * A named preferences file, unlike getPreferences(MODE_PRIVATE), which is private to this
     * activity and holds the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev665279.app975260.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode order = null;
        // A saved PLAYLIST_MODE name wins, and valueOf throws for a name that is not in the enum.
        // Otherwise the order comes from the local playlist, then the service, then SEQUENTIAL.
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            order = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (order == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            order = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return order;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is completely visible, and it is saved as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
                firstVisible = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstVisible);
                    // The playback state and current index are stored only when a playlist exists.
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously before returning.
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when a service reference exists and isSameAs matches its playlist to this one.
        // Most controls use this to choose between acting on the service and acting locally.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API level M there is no runtime write-settings grant, so writing counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
        // none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void updateRefreshItem() {
        boolean startLater;
        // Expanding the refresh item's action view shows progress. With no menu item yet,
        // progressWhenReady asks onCreateOptionsMenu to do this later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        } else {
            startLater = true;
        }
        progressWhenReady = startLater;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    private void updatePlayerControls() {
        // Runs only when the service plays this playlist. The title is set only when titleView is
        // null, so clearing titleView forces a refresh. The progress loop is removed and then
        // reposted, so it never runs twice.
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int progress = audioService.getPosition();
                setCurrentTimeText(progress != -1 ? TimeFormatter.format(progress) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev665279.app975260.Radio257879.PlaylistManager.action.SAVE", null, this, Radio257879_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257879_playlist.json");
        // The manager reads the playlist from this static handoff, so it must be set before the
        // SAVE intent starts.
        Radio257879_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The mode goes to both the local and the service playlist and is saved as PLAYLIST_MODE,
        // which getPlaylistOrder reads back.
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Sets the mode on the service and on the local playlist, and saves it under REPEAT_MODE.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible, and pause shows only while this playlist is
        // playing.
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /** Hands a newly loaded playlist to the service, keeping the current track when the service plays the same playlist. */
    private void setPlaylistFromReceiver(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // With no service playlist, the new one is handed over directly. Otherwise, if the
            // service's playlist does not match the current one, it must be the same as the new
            // one or nothing changes; the current track is then carried over.
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                if (!current.matches(playlist)) {
                    if (!current.isSameAs(newPlaylist))
                        return;
                    // The service's index is kept if it still points at the item the service is
                    // playing. Otherwise the item is looked up in the new playlist, first as an
                    // item and then by URI. For example, index -1 with the playing item's URI at
                    // row 2 gives 2.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes the service's playback state before it is handed over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private static Playlist.RepeatMode getRepeatModeForReceiver() {
        // Playlists arriving from the manager always start with repeat off.
        return Playlist.RepeatMode.OFF;
    }

    // Checks the cache records of the playlist's items against the files on disk, in place of a
    // check that is still running
    private void startCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // The activity must be set before execute, because doInBackground reads its playlist and
        // services.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    private boolean isCachedFilePresent(String fileName) {
        // False without a bound cache service or with a null or empty name; otherwise it checks
        // whether the cache path exists on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Runs the reconciliation on a background thread and returns whether any record changed;
     * onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio257879 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object objs[]) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean canQueue = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The playing item counts only when the service plays this playlist. Otherwise
                    // the empty item matches no row.
                    AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Bring the cache state of each track in line with its file and the player
                    int itemCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlaying = item.isSameAs(current);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A saved flag is kept only while the cached file exists. In every
                                // other case it is cleared.
                                if (cacheItem.saved) {
                                    // Remove saved status when the file doesn't exist
                                    if (!activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued tracks start downloading only when NetworkState allows
                                // downloads and the track is downloadable and not a live stream.
                                if (canQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isPlaying)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The playing row takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. Any other state leaves
                            // it unchanged.
                            if (samePlaylist && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    // Change the state to streaming or playing
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No service: only check the saved and downloaded files
                    int itemCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // The same saved and downloaded rules as above, without the queue
                                // and player steps.
                                if (cacheItem.saved) {
                                    if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemSaved(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task never redraws.
            if (!isCancelled() && changed.booleanValue() && activity.recycler != null) {
                RecyclerView.Adapter a = activity.recycler.getAdapter();
                if (a != null)
                    a.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registered in onStart for the manager's loaded, not-loaded, saved, expanded and error
     * broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app975260.Radio257879.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the loaded playlist to the service only if it has none or plays the same one
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Repeat is reset to off and shuffle is taken from the saved preference before the
                // playlist is used.
                Playlist.RepeatMode repeatMode = getRepeatModeForReceiver();
                Playlist.ShuffleMode shuffleState = getPlaylistOrder();

                // This local shadows the field, which is reached as Radio257879.this.playlist.
                Playlist playlist = Radio257879_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Radio257879.this.playlist = playlist;
                    Radio257879.this.playlist.repeatMode = repeatMode;
                    Radio257879.this.playlist.shuffleMode = shuffleState;
                    // The hand-over keeps the playing track. The list is then rebuilt, cached
                    // states are rechecked, and the playlist is saved back to its file.
                    setPlaylistFromReceiver(Radio257879.this.playlist);
                    refreshList();
                    if (cacheBound) {
                        startCacheSync();
                    }
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(Radio257879.this.playlist);
                        audioService.playerType = 3;
                    }
                    updatePlayerControls();
                    // A paused session restarts the blinking time display.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkRunnable != null)
                                blinkRunnable.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev665279.app975260.Radio257879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no usable file, so the playlist is expanded again from the resource
                // arrays.
                reloadPlaylist();
            } else if ("com.mivorio.dev665279.app975260.Radio257879.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // See notes above regarding playlist manager instances
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatModeForReceiver();
                Playlist.ShuffleMode shuffleState = getPlaylistOrder();

                Playlist playlist = Radio257879_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio257879.this.playlist = playlist;
                    Radio257879.this.playlist.repeatMode = repeatMode;
                    Radio257879.this.playlist.shuffleMode = shuffleState;
                    setPlaylistFromReceiver(Radio257879.this.playlist);
                    refreshList();
                    if (wasPlaying) {
                        audioService.setPlaylist(Radio257879.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            } else if ("com.mivorio.dev665279.app975260.Radio257879.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev665279.app975260.Radio257879.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not in PlaylistStatus. Only
                    // ERROR_EXPANDING changes anything, by stopping the refresh progress.
                    switch (PlaylistStatus.valueOf(status)) {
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
    }

    /**Receives notifications from the AudioCacheService.*/
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**Handles notifications from the AudioService.*/
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return; // Only respond to notifications for the currently playing playlist
            }

            if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);

                // valueOf throws when the STATE extra is missing or not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped:
                        // Stopped resets the seek bar and time to zero, shows the play button and
                        // stops the blink. It also clears the title unless the title already shows
                        // no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkRunnable != null) {
                            if (currentTimeView != null) {
                                // Return the view to its normal "show" state
                                blinkRunnable.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the service's now-playing text and the pause button, and
                    // resets the time to "0:00".
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinkRunnable != null && currentTimeView != null) {
                            // Resume normal showing of the view
                            blinkRunnable.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing refreshes the controls, which restarts the one-second progress loop.
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);

                        if (blinkRunnable != null && currentTimeView != null) {
                            // Resume normal showing of the view
                            blinkRunnable.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkRunnable != null)
                            blinkRunnable.start();
                        break;
                }
                // The list is redrawn after every state change.
                RecyclerView.Adapter a = recycler.getAdapter();
                if (a != null)
                    a.notifyDataSetChanged();
            } else if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position updates the bar when it is present and the time text in
                    // every case.
                    int progress = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    int progress = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. When the service is stopped, any other text is
                // replaced by "" unless the title is null or already no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    // Don't show the text once stopped
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action)) {
                // An error message, when given, replaces the title.
                String msg = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
                if (msg != null)
                    setTrackTitle(msg);
            }
        }
    }

    /**
     * Links a fetch task to showTrackInfo for one item, and both callbacks post their result to
     * the main thread.
     */
    class ClickedMetadataCallback implements TrackInfoCallback {
        private Radio257879 activity;
        private AudioItem dataItem;

        ClickedMetadataCallback(Radio257879 parent, AudioItem item) {
            activity = parent;
            dataItem = item;
        }

        @Override
        public void onInfoReady(final StreamInfo info) {
            // A null metadataTask means the fetch was cancelled or has already finished, so the
            // result is dropped.
            if (activity.metadataTask != null && dataItem != null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            if (dataItem != null)
                                activity.showTrackInfo(dataItem, info);
                        }
                    });
                }
            }
        }

        @Override
        public void onError(String error) {
            // A failed fetch still opens the dialog with empty stream info, so the track's own
            // title and description are shown.
            final StreamInfo info = StreamInfo.empty();
            if (activity.metadataTask != null && dataItem != null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                                     @Override
                                     public final void run() {
                                         if (dataItem != null)
                                             activity.showTrackInfo(dataItem, info);
                                     }
                                 }
                    );
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else {
                if ("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }
}
