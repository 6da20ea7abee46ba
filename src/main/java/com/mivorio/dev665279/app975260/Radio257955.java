/*
 * Shows a playlist of audio tracks, some of them live streams, and controls their playback through
 * a bound AudioService, while a second bound AudioCacheService tracks downloaded copies. onCreate
 * either builds the list directly from resource arrays or, when the list can be expanded, asks
 * Radio257955_PlaylistManager to load or expand it, and then waits for the manager's local
 * broadcast in PlaylistManagerReceiver. onStart binds both services and registers three local
 * receivers, and onStop undoes each of these steps, so the two methods must stay paired. The
 * playlist field can end up being the very object the service plays from. isPlayingThisPlaylist
 * gates every broadcast-driven update of the buttons, seek bar and time text. Ringtone-type
 * context actions pass through a write-settings step and a storage permission step, and the
 * request is held in pendingPermissionType and pendingTrackIndex until a step ends it.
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
import android.text.format.DateUtils;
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
 * Implements the row click and track menu callbacks of PlaylistAdapter. refreshList passes this
 * activity to the adapter as both listeners, so a row tap reaches onItemClick and a long press
 * reaches onCreateTrackMenu.
 */
public class Radio257955 
    extends MivorioActivity 
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{

    /**
     * SET_RINGTONE, SET_NOTIFICATION and SET_ALARM each play three roles. They are context menu
     * group ids in onCreateTrackMenu, request codes for the storage permission request, and the
     * values kept in pendingPermissionType. The switches in requestStoragePermission,
     * onRequestPermissionsResult and onContextItemSelected depend on them staying distinct from
     * each other and from the other group ids.
     */
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION = 2;
    private static final int SET_ALARM = 3;
    /**
     * Group ids that onContextItemSelected switches on to pick an action, with the row position
     * carried as the item id. They must not collide with each other or with the three
     * ringtone-type values above, because they share one switch.
     */
    private static final int MENU_SHARE_GROUP = 4;
    private static final int MENU_TRACK_INFO_GROUP = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY_STREAMING_GROUP = 11;
    private static final int MENU_DOWNLOAD_STREAMING_GROUP = 12;
    private static final int MENU_CANCEL_DOWNLOAD_GROUP = 13;
    private static final int PLAYLIST_GROUP = 14;
    private static final int PLAYLIST_STREAMING_GROUP = 15;
    private static final int MENU_PAUSE_DOWNLOADED_GROUP = 16;
    private static final int MENU_STOP_DOWNLOADED_GROUP = 17;
    private static final int MENU_RESUME_DOWNLOADED_GROUP = 18;
    private static final int MENU_DELETE_DOWNLOAD_GROUP = 19;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings.
     * onActivityResult matches on it to replay a stored ringtone request. It has to differ from
     * the ringtone-type codes, because those are also used as request codes.
     */
    private static final int CAN_WRITE_SETTINGS = 50;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it survives
     * onStop and the unbind there. For that reason most methods test this field for null rather
     * than testing serviceBound.
     */
    private AudioService audioService;
    /**
     * Set when the cache connection comes up. The field is not cleared on disconnect, so
     * cacheBound, not this field, tells whether the binding is current.
     */
    private AudioCacheService audioCacheService;
    protected RecyclerView recyclerView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * serviceBinding is set when a bind is requested, and serviceBound is set when
     * onServiceConnected runs. onStart checks both so that a bind already in flight is not
     * requested a second time. onStop clears both after it unbinds.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * True from the cache connection's onServiceConnected until onStop or a disconnect.
     * PlaylistManagerReceiver starts a cache check after a load only while this holds.
     */
    private boolean cacheBound;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean returningFromConfigChange;
    /**
     * Last text passed to setTrackTitle. It is saved in onSaveInstanceState and reapplied in
     * onCreate. The Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track
     * string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * The list shown in the recycler. When the service already holds the same non-empty list,
     * onServiceConnected replaces this field with the service's own instance, so from then on
     * index changes made here also move the service's list.
     */
    private Playlist playlist;

    /**
     * Content view of dialog 2, the track info dialog. It is inflated once in onCreateDialog and
     * filled in on every onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * State of the track info dialog. All of these fields are saved to the instance bundle and
     * read back in onCreate, so dialog 2 can be redrawn with the same text after the activity is
     * recreated. trackInfoScrollY restores the scroll position of the description.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * isNewTrackHtml compares an item uri against this value. It is restored from the bundle in
     * onCreate. Because it is declared volatile, a write to it becomes visible to every thread
     * that reads it.
     */
    volatile String lastBadHtml;
    /**
     * The fetch behind progress dialog 3. It is kept so that cancelling the dialog, and onDestroy,
     * can cancel the running task.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info dialog 3 is currently fetching. It is saved under GettingTrackInfo, so a
     * fetch that a recreation interrupts makes onCreate load the list with a maximum age of 0.
     */
    AudioItem pendingItem;

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the resource arrays describe a list that the playlist manager must expand. It
     * decides whether onCreate loads the list through the manager or builds it in place, and
     * whether onStop and onRestart save or reload the list.
     */
    private boolean playlistExpandable;

    /**
     * autoPlayTrack holds the AutoPlayTrack extra of a fresh launch, with -1 meaning none.
     * autoPlayPending asks for track 0 on a fresh launch that did not come from a notification.
     * Whichever of refreshList and onServiceConnected first has both a service and a playlist
     * consumes these values.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;

    /**
     * Holds a request to expand the refresh item that arrived before the options menu existed.
     * onCreateOptionsMenu applies it, and the instance bundle carries it across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu. onCreate sets it only for expandable
     * lists.
     */
    private boolean needRefreshAction;

    private boolean alarmAllowed = false;
    private boolean shareMenuVisible = true;

    // Whether the elapsed-time text is currently hidden by the pause blink
    private boolean timeTextHidden = false;

    /**
     * Example: title "Song", artist "A", album "B", year "1999" gives "Song (A, B, 1999)". With no
     * artist, album "B" and year "2001", it gives "Song (B, 2001)". With only year "2001", it
     * gives "Song (2001)". The url follows after a space when isRemote() is true. With no title,
     * the url is used alone without checking isRemote. A null item, or one with neither title nor
     * url, formats listening_to with "".
     */
    private String describeItem(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                text = title;
                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    text = title + " ("; //$NON-NLS-1$
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album; //$NON-NLS-1$
                        }
                        if (hasYear) {
                            text += ", " + year; //$NON-NLS-1$
                        }
                    }
                    else {
                        if (hasAlbum) {
                            text += album;
                            if (hasYear) {
                                text += ", " + year; //$NON-NLS-1$
                            }
                        }
                        else {
                            if (hasYear) {
                                text += year;
                            }
                        }
                    }
                    text += ")"; //$NON-NLS-1$
                }
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
            else {
                String url = audioItem.uri;
                if ((url != null) && (url.length() > 0)) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private void prepareTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    trackTitle = item.title;
                    trackAlbum = "";
                    trackArtist = "";
                    trackYear = "";
                    trackShoutcast = "";
                    // StreamInfo.empty() is compared by identity. For that shared instance, or for
                    // null, the stream statistics section stays empty and is hidden.
                    if ((info != null) && (info != StreamInfo.empty())) {
                        String separator = System.getProperty("line.separator");
                        String songTitle = info.getSongTitle();
                        if (songTitle.length() > 0) {
                            // The stream's song title follows the title after one blank line: the
                            // title, then two line separators, then the song title.
                            trackTitle += separator + separator + songTitle;
                        }
                        trackShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + separator
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)  + separator
                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator 
                            + getString(R.string.metadata_max_listeners, info.maxListeners) + separator 
                            + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewTrackHtml(String html) {
        boolean newHtml = false;
        if ((html != null) && (!html.equals(lastBadHtml))) {
            newHtml = true;
        }
        return newHtml;
    }

    /**
     * Overwritten in onStart from PodcastPreferences on every start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Writes the shuffle mode to the activity's playlist, to the service's playlist (which may be
     * the same object) and to the shared preferences, in that order, so the next getPlaylistMode
     * call returns it. A null or empty message shows no toast; the options-menu paths rely on
     * that.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // Stored by enum name. getPlaylistMode turns the name back into a mode with
                // valueOf, so renaming a ShuffleMode constant would make a previously stored value
                // throw IllegalArgumentException there.
                prefsEditor.putString(PLAYLIST_MODE_PREFS_KEY, mode.name());
                prefsEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Unlike shuffle, the service receives the repeat mode through setRepeatMode rather than
     * through its playlist's field. The load and expand handlers in PlaylistManagerReceiver set
     * repeatMode back to OFF on every new list, whatever was stored here.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE_PREFS_KEY, mode.name());
                prefsEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * One Toast is created lazily and reused. Later messages replace its text and show it again,
     * so rapid toggles do not queue a separate toast for each message.
     */
    private Toast toast = null;

    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); //$NON-NLS-1$
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }


    /**
     * Stores the request first, so the dialog callbacks and onRequestPermissionsResult can still
     * reach the track index. If the permission is already granted, it calls setRingtone at once
     * with the RingtoneManager type that matches permissionType and clears the pending pair.
     * Otherwise it asks for the permission, first showing a rationale dialog when the system says
     * one should be shown.
     */
    private void requestStoragePermission(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The permission type is also used as the request code, so
                                    // onRequestPermissionsResult can tell from the code alone
                                    // which ringtone type to set.
                                    ActivityCompat
                                        .requestPermissions(Radio257955.this,
                                            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingPermissionType);
                                    break;
                                // Declining, or any button other than OK, clears the pending pair.
                                // A later onActivityResult then has nothing to replay.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else {
                ActivityCompat
                    .requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        permissionType);
            }
        }
        else {
            switch (permissionType) {
                case SET_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    private CacheLoader cacheLoader;

    /**
     * Shows exactly one of the play and pause buttons. Pause is shown only when show is true and
     * the service holds this activity's playlist. Example: show is true but the service is on
     * another screen's list, so play is visible and pause is gone. The buttons are looked up
     * lazily because they come from the stub that onCreate inflates.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean showPauseButton = (show && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * These flags gate both the adding of the ringtone, notification, alarm and share entries in
     * onCreateTrackMenu and the handling of those entries in onContextItemSelected. Both methods
     * must agree for a menu entry to do anything.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean shareAllowed = true;

    private AudioServiceReceiver audioReceiver;

    private CacheSyncTask cacheSyncTask;

    /**
     * Asks the playlist manager service to load the saved list file, passing ageMillisecs as the
     * maximum-age extra. onCreate passes 0 while a track info dialog is open or being fetched, and
     * DateUtils.DAY_IN_MILLIS otherwise. The reply arrives as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long ageMillisecs) {
        Intent loadIntent = new Intent("com.mivorio.dev665279.app975260.Radio257955.PlaylistManager.action.LOAD",
            null, this, Radio257955_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
            "Radio257955_playlist.json");
        loadIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillisecs);
        startService(loadIntent);
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

        // The binder carries the service through a reference read with serviceRef.get(), and
        // audioService is null if that reference no longer holds it. The order is: refresh the
        // controls, restart the pause blink, pick which playlist instance both sides share, and
        // then run any pending auto-play. Auto-play goes last so that it plays from the shared
        // playlist.
        public void onServiceConnected(ComponentName className,
            IBinder serviceBinder) {
            audioService = (AudioService)((ServiceBinder)serviceBinder).serviceRef.get();
            serviceBound = true;
            syncPlaybackUi();

            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    AudioService.PlaybackState currentState = audioService.getState();
                    if (currentState == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A non-empty service list that isSameAs this one replaces the activity's
                    // instance, so both sides then share one object and the adapter is rebound to
                    // it. A non-empty but different service list is left untouched. Only a missing
                    // or empty service list is replaced with this activity's playlist.
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter =
                                (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    // canAutoPlay keeps auto-play from cutting into other playback. It holds when
                    // the service is stopped, or when it is paused on a different list. Example: a
                    // service paused on this same list gives false, so the pause is kept. The
                    // request flags are cleared either way, so each launch tries auto-play only
                    // once.
                    boolean autoPlayMatchesServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean canAutoPlay = (audioService.isStopped()) ||
                        ((audioService.isPaused()) && (!autoPlayMatchesServicePlaylist));
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }

        }

        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Calls switchFile and then requestLoad on the cache service before startCacheSync, so
        // both requests are made before the cache check begins.
        public void onServiceConnected(ComponentName className,
            IBinder serviceBinder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat"); //$NON-NLS-1$
            audioCacheService.requestLoad("Radio257955_cache.dat"); //$NON-NLS-1$
            startCacheSync();
        }

        // cacheLoader depends on the cache connection and is dropped along with it.
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Brings the controls in line with the service, but only while it holds this playlist. With a
     * track, it shows the position, or 0:00 when getPosition returns -1. If the service is
     * playing, it restarts progressRunnable after one second, removing any earlier copy first so
     * only one chain of ticks runs. The title is written only when trackTitleView is null, which
     * playTrack and onStop both arrange by clearing it.
     */
    private void syncPlaybackUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionFormatted = "0:00";
                    if (position != -1) {
                        positionFormatted = TimeFormatter.format(position);
                    }
                    setTimeText(positionFormatted);
                    if ((audioService.isPlaying()) && (timeCurrentView != null)) {
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Records the text in statusText even when the view cannot be found, so the text still reaches
     * the instance bundle and the no_track comparisons.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Marks index as current in the playlist. Only when the adapter has an item at that index and
     * audioService is set does it hand the service this playlist and start the play action with a
     * TRACK_INDEX extra. Clearing trackTitleView makes the next syncPlaybackUi write the
     * now-playing text. If the service is not bound yet, a bind is requested with the same intent;
     * otherwise the controls are synced at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter =
            (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent audioIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                audioIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", index);
                startService(audioIntent);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    syncPlaybackUi();
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev665279.app975260.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * The ringtone request that is waiting on a permission step. -1 in both fields means no
     * request. Paths that end a request, whether it is granted, declined or cancelled, reset both
     * fields.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * A missing TelephonyManager counts as having telephony. Only a device that reports
     * PHONE_TYPE_NONE gives false. setRingtone and onCreateTrackMenu use this to keep ringtones
     * off such devices.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Maps a RingtoneManager type to the display string used in the error toasts. Any other type
     * throws IllegalArgumentException, so callers must pass one of the three constants.
     */
    private String ringtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a ringtone is not being set on a device without telephony.
     * The first check that fails shows its own toast. Only when every check passes does
     * SetRingtoneService receive the item, the playlist folder and the ringtone type.
     */
    private void setRingtone(int fileIndex, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(fileIndex)) {
                    item = playlist.getItem(fileIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    }
                    else {
                        if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    }
                }
                else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes are SET_RINGTONE, SET_NOTIFICATION and SET_ALARM from
        // requestStoragePermission. A grant runs setRingtone with the item index stored in
        // pendingTrackIndex.
        switch (requestCode) {
            case SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && 
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && 
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && 
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending pair is cleared for every request code, including codes handed to the
        // superclass, so a result always ends the stored request.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only CAN_WRITE_SETTINGS is acted on here. If the write-settings permission is now granted
     * and a request is stored, that request continues into requestStoragePermission; if the
     * permission is still missing, the request is dropped. Every request code is also passed on to
     * the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAN_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermission(pendingPermissionType, pendingTrackIndex);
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
     * -1 until onCreate looks up the app name id.
     */
    int appNameId = -1;

    /**
     * One listener serves both buttons and tells them apart by the which argument. cancelListener
     * covers a dismissal without any button, such as Back, so the callers can clear their pending
     * state on that path too.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }



    /**
     * Before API 23 (M) there is no runtime write-settings permission, so the method returns true
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * On OK, opens the system screen that grants write-settings permission to this package, using
     * CAN_WRITE_SETTINGS as the request code. onActivityResult then checks again and continues
     * with the stored request. The pair is stored before the dialog is shown so that the result
     * can reach it.
     */
    private void requestWriteSettings(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: 
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev665279.app975260"));
                            startActivityForResult(intent, CAN_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE: 
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }


    // Blinks the elapsed-time text while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Does nothing until the time view has been looked up, so the hidden flag flips only
            // when the view's visibility actually changes.
            if (timeCurrentView != null) {
                if (timeTextHidden) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeTextHidden = !timeTextHidden;
            }
        }
    });

    /**
     * Created while the activity is constructed, so the runnables posted to it run on the
     * activity's thread. The track info callbacks post through it to touch dialogs and fields.
     */
    private final Handler handler = new Handler();

    /**
     * Replaced by applyThemeColor, which onCreate and onToolbarSwatchReady call.
     */
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The list is handed over through the manager's static current-playlist slot before the save
     * intent starts, because the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev665279.app975260.Radio257955.PlaylistManager.action.SAVE",
            null, this, Radio257955_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
            "Radio257955_playlist.json");
        Radio257955_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private static boolean enabled = true;

    /**
     * Expands the refresh item's action view when the menu item exists. Otherwise it keeps the
     * request in progressWhenReady, which onCreateOptionsMenu and the instance bundle carry over
     * until the item exists.
     */
    private void updateRefreshIcon() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the action view and drops any deferred request. It is called when expansion
     * finishes or fails, and from onStop.
     */
    private void hideRefreshIcon() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }


    private static final String PLAYLIST_MODE_PREFS_KEY = "PLAYLIST_MODE"; //$NON-NLS-1$
    private static final String REPEAT_MODE_PREFS_KEY = "REPEAT_MODE"; //$NON-NLS-1$

    /**
     * A named preferences file, which other code can open by the same name. This differs from
     * getPreferences in savePreferences and refreshList, which uses the activity's own file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev665279.app975260.AudioActivity", MODE_PRIVATE); //$NON-NLS-1$
    }

    /**
     * Sources are tried in this order: the stored name, then the current playlist's mode, then the
     * service's mode, then SEQUENTIAL. A stored name that is no longer a ShuffleMode constant
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(PLAYLIST_MODE_PREFS_KEY, null);
            if (modeName != null) {
                mode = Playlist.ShuffleMode.valueOf(modeName);
            }
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private int rotation = -1;

    /**
     * Stores the first completely visible row, or 0 when findFirstCompletelyVisibleItemPosition
     * returns -1, so refreshList can scroll back to it. It also stores the playback state name and
     * the current index. Nothing at all is stored before layoutManager exists.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Hands newPlaylist to the service and carries the service's current position over to it. It
     * returns early, replacing nothing, when the service list neither matches the activity's old
     * list nor isSameAs the new one. With no service list, newPlaylist is passed to the service
     * without any index or state change.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is kept while it still points at the service's
                    // current item. Otherwise the item is looked up in the new list, first by item
                    // and then by uri. Example: the service index is 3 but the current item is Y.
                    // Y is found at 5 in the new list, so 5 becomes the index, and if Y is absent
                    // the index is -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that isValidIndex rejects, such as -1 when the item is gone, is not
                    // applied, and the new list keeps its own index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Runs whenever the service has a playlist, including the matches case, so the new
                // list always reports the service's real state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Checks the cache records of the playlist's items against the files on disk, in place of a
    // check that is still running
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads and writes the activity's fields through radio, so this field must be set
        // before execute is called.
        cacheSyncTask.radio = this;
        cacheSyncTask.execute();
    }

    /**
     * False without a cache service, or when the name is null or empty. Otherwise it reports
     * whether the path the cache service gives for that name exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
            && (new File(audioCacheService.getCachePath(fileName)).exists());
    }

    /**
     * Ignores every broadcast unless the service holds this activity's playlist, so events about
     * other lists never touch these controls. Only STATE_CHANGED redraws the list rows afterwards.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);
                    // The state extra must name a PlaybackState constant. valueOf throws on
                    // anything else, including null.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        // Pause shows the play button and starts the blink. The other states stop
                        // the blink and force the time text back to visible, since the blink may
                        // have left it hidden.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        case Playing:
                            syncPlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (timeCurrentView != null) {
                                    blinkTimer.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Resets the seek bar and the time to zero. It clears the title unless the
                        // title already shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                if (timeCurrentView != null) {
                                    blinkTimer.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        // Shows the service's now-playing text and the pause button. The seek bar
                        // is reset here only if an earlier handler has already looked it up.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (timeCurrentView != null) {
                                    blinkTimer.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        int position = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String itemText = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");
                    if ((itemText == null) || (itemText.length() == 0)) {
                        itemText = getString(R.string.no_track);
                    }
                    else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            itemText = "";
                        }
                    }
                    setTrackTitle(itemText);
                }
                else if ((!"com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(action))
                    && ("com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action))) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs doInBackground on a worker thread, reading the activity's playlist and driving the
     * cache service through radio. With an audio service, it also brings the PLAYING, STREAMING
     * and PAUSED records in line with what the service reports. Without one, it only corrects the
     * saved and downloaded flags. onPostExecute redraws the list when any record changed.
     */
    final class CacheSyncTask
        extends AsyncTask
    {
        Radio257955 radio;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;
            if ((radio.playlist != null) && (radio.audioCacheService != null)) {
                // Affects only the restart of QUEUED downloads further down.
                boolean networkAvailable = NetworkState.isDownloadAllowed();
                AudioItem currentItem = null;
                if (radio.audioService != null) {
                    boolean matchesPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When the service plays another list, matchesPlaylist is false and
                    // currentItem is AudioItem.empty(). Every PLAYING or STREAMING record then
                    // becomes STOPPED, and no record is marked as playing.
                    if (matchesPlaylist) {
                        currentItem = radio.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    int size = radio.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Cancellation is checked once per item. startCacheSync and onStop cancel
                        // the task with interruption allowed.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            // Fix any "saved" statuses
                            if (radio.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(url);
                                if (cacheItem.saved) {
                                    // A saved flag is kept only while the cached file is still on
                                    // disk. Otherwise the flag is cleared.
                                    if (!(radio.isCachedFileAvailable(cacheItem.fileName))) {
                                        radio.audioCacheService.setItemSaved(url, false);
                                        updated = true;
                                    }
                                }
                                else {
                                    // A DOWNLOADED record without the saved flag becomes saved
                                    // when the file is present. Otherwise it goes back to NONE.
                                    // Both outcomes count as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (radio.isCachedFileAvailable(cacheItem.fileName)) {
                                            radio.audioCacheService.setItemSaved(url, true);
                                        }
                                        else {
                                            radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }

                                // Fix "queued" status if necessary
                                CacheItem.CacheState status = cacheItem.state;
                                // A QUEUED record is sent for download again only when downloads
                                // are allowed, the item is downloadable, and it is not a live
                                // stream.
                                if ((networkAvailable) && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            radio.audioCacheService.downloadFile(item.uri);
                                        }
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING) ||
                                    (status == CacheItem.CacheState.STREAMING)) {
                                    if ((!matchesPlaylist) || (!isCurrent)) {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // Fix current track status
                            if ((matchesPlaylist) && (isCurrent)) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int size = radio.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            // Fix any "saved" statuses
                            if (radio.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(url);
                                if (cacheItem.saved) {
                                    if (!(radio.isCachedFileAvailable(cacheItem.fileName))) {
                                        radio.audioCacheService.setItemSaved(url, false);
                                        updated = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (radio.isCachedFileAvailable(cacheItem.fileName)) {
                                            radio.audioCacheService.setItemSaved(url, true);
                                        }
                                        else {
                                            radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            return new Boolean(updated);
        }

        /**
         * Runs on the UI thread. A cancelled task skips the redraw, and only a true result
         * notifies the adapter.
         */
        @Override
        protected void onPostExecute(Object result) {
            if (!isCancelled()) {
                boolean dataSetChanged = ((Boolean)result).booleanValue();
                if ((dataSetChanged) && (radio.recyclerView != null)) {
                    RecyclerView.Adapter adapter =
                        radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * Takes each new list from the manager's static current-playlist slot rather than from the
     * broadcast intent. Radio257955_PlaylistManager must therefore fill that slot before it sends
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app975260.Radio257955.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it tells whether the service had no
                // list or had this activity's old list. With false, for instance when the service
                // is on another screen's list, the new list reaches the service only if
                // syncServicePlaylist hands it over.
                boolean matchesLoaded = false;
                if (audioService != null) {
                    matchesLoaded = (audioService.getPlaylist() == null);
                    if (!matchesLoaded) {
                        matchesLoaded = audioService.getPlaylist().isSameAs(playlist);
                    }
                }
                // Repeat is set back to OFF on every load, while shuffle comes from
                // getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist currentPlaylist = Radio257955_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);
                    // The adapter is updated, and any pending auto-play is tried, before the cache
                    // check and the save run.
                    refreshList();
                    if (cacheBound) {
                        startCacheSync();
                    }
                    savePlaylist();
                    if (matchesLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            AudioService.PlaybackState currentState = audioService.getState();
                            if (currentState == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev665279.app975260.Radio257955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that no list was loaded, expansion from the resource
                // arrays starts instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev665279.app975260.Radio257955.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Follows the same hand-over as the load case but without the cache check, the
                // save or the control sync. The refresh progress is hidden even when the manager's
                // slot held no list.
                boolean matchesLoaded = false;
                if (audioService != null) {
                    matchesLoaded = (audioService.getPlaylist() == null);
                    if (!matchesLoaded) {
                        matchesLoaded = audioService.getPlaylist().isSameAs(playlist);
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist expandedPlaylist = Radio257955_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (matchesLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshIcon();
            }
            else if ((!"com.mivorio.dev665279.app975260.Radio257955.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                && ("com.mivorio.dev665279.app975260.Radio257955.PlaylistManager.broadcast.ERROR".equals(action))) {
                // The status extra must name a PlaylistStatus constant, or valueOf throws. Only
                // ERROR_EXPANDING has an effect, which is to hide the refresh progress.
                String status = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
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
     * The adapter is built once, with this activity as context and as both listeners. Later calls
     * only swap its playlist. The row stored by savePreferences is scrolled to on every call.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter adapter =
                new PlaylistAdapter(this, this,
                    this, playlist,
                    R.layout.audio_list_row_radio257955);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }


        // Auto-play starts here only if the service is stopped, or is paused on a
        // different playlist. This avoids interrupting something the service is already playing.
        // Without a bound service, nothing is cleared, and onServiceConnected handles the pending
        // request later.
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean autoPlayMatchesServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if ((audioService.isStopped()) ||
                        ((audioService.isPaused()) && (!autoPlayMatchesServicePlaylist))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else if (autoPlayPending) {
                    boolean autoPlayMatchesServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if ((audioService.isStopped()) ||
                        ((audioService.isPaused()) && (!autoPlayMatchesServicePlaylist))) {
                        playTrack(0);
                    }
                }
                else {
                    return;
                }
                // autoPlayTrack is cleared whether or not it played, and autoPlayPending is
                // cleared after either kind of request, so each request is tried only once with a
                // bound service.
                autoPlayPending = false;
            }
        }
    }

    /**
     * Seeds the manager's current-playlist slot with a list built from the path, source, shuffle
     * and repeat modes and id. It then passes the four resource array ids, the file name and
     * SAVE_AFTER_EXPANDING in the expand intent. The refresh progress shows until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev665279.app975260.Radio257955.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio257955_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.path = "Radio257955/radio_playlist_975260_665279_257955";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // Both ways of building the list, here and in onCreate, use the class name as the list id.
        expander.id = getClass().getName();
        Radio257955_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257955_track_files);
        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257955_track_titles);
        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257955_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257955_track_types);
        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
            "Radio257955_playlist.json");
        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        updateRefreshIcon();
    }

    /**
     * True only with a service and a playlist that isSameAs the service's list. The playback state
     * does not matter here, so a paused or stopped service holding this list also gives true.
     */
    private boolean isPlayingThisPlaylist() {
        boolean thisPlaylist = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSameAs(servicePlaylist)) {
                    thisPlaylist = true;
                }
            }
        }
        return thisPlaylist;
    }

    @Override
    public final void onItemClick(int itemIndex) {
        // Negative positions are ignored, such as RecyclerView.NO_POSITION (-1) for a row that is
        // being removed.
        if (itemIndex < 0) {
            return;
        }
        playTrack(itemIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the row position as its item id and an action constant as its group id,
     * which is how onContextItemSelected recovers both. A null item gets only a generic header,
     * but the flag-gated entries are still added for it.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if ((ringtoneAllowed) && (hasTelephony())) {
                    menu.add(SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(MENU_SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Looks the view up lazily. The method can be called before the controls exist, in which case
     * the text is dropped.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Polls the service position once a second and reposts itself only while the service is
     * playing, so it stops by itself when playback ends. It posts on the seek bar when one has
     * been looked up, and on the time view otherwise. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Set from a valid swatch in onToolbarSwatchReady and applied as the background of the music
     * controls.
     */
    private int toolbarColor;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257955_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Play always hands this playlist to the service and resumes at its current index, or at 0
     * when there is no playlist. Previous and next go through the service only while it holds this
     * list. Otherwise they move the playlist's own index and redraw the rows without starting
     * playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the toggle turns shuffle off.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. A missing
                // playlist or a null mode counts as OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
     * The order of steps matters here. The controls are inflated from the stub before the buttons
     * are looked up. Saved state is read before the playlist source is chosen, because an open or
     * pending info dialog makes loadPlaylist use a maximum age of 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257955_activity_title);

        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID, the inflated view keeps the id from its own layout instead of
            // taking one from the stub.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent audioIntent = this.getIntent();
        boolean fromNotification = false;
        // Launch extras are read only on a fresh start. After a recreation, autoPlayTrack stays -1
        // and autoPlayPending stays false, so a restored activity never starts playback by itself.
        if (audioIntent != null && savedInstanceState == null) {
            autoPlayTrack = audioIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = audioIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = ((savedInstanceState == null) && (!fromNotification));

        boolean firstStart = (savedInstanceState == null);
        // If the manager is already loading or expanding, no new request is sent, and the reply is
        // awaited through PlaylistManagerReceiver.
        if (!Radio257955_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio257955_track_types,
                R.array.Radio257955_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(((showingTrackInfo) || (gettingTrackInfo)) ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else {
                // A fixed list is built here from the four resource arrays and shown at once,
                // without any round trip through the manager.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.path = "Radio257955/radio_playlist_975260_665279_257955";
                Playlist.PlaylistBuilder trackExpander = expander.fromResources(this,
                    R.array.Radio257955_track_files,
                    R.array.Radio257955_track_titles,
                    R.array.Radio257955_track_descriptions,
                    R.array.Radio257955_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.id = getClass().getName();
                playlist = trackExpander.build();
                refreshList();
            }
        }
        else {
            // On a fresh start while the manager is busy, the expandable and refresh flags are
            // recomputed. After a recreation they come from the bundle instead.
            if (firstStart) {
                playlistExpandable = needRefreshAction =
                    Playlist.isExpandable(this,
                        R.array.Radio257955_track_types,
                        R.array.Radio257955_track_files);
            }
            if (Radio257955_PlaylistManager.isExpanding(this)) {
                updateRefreshIcon();
            }
        }


        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContainer);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress shown while that info is fetched. The
     * framework keeps dialogs built here for reuse through showDialog, so their content is set in
     * onPrepareDialog instead. Closing dialog 2 in either way clears showingTrackInfo, so the
     * dialog is not brought back after a recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        LayoutInflater factory = LayoutInflater.from(this);
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog(3) builds it fresh.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        returningFromConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The refresh item is kept only when needRefreshAction is set. A progress request made before
     * the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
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
        if (!needRefreshAction) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshIcon();
            }
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The shuffle items act and then report handled as false, so the superclass sees them too. The
     * repeat items fall through to the superclass only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.share:
                // The share text prefers the service's current title, unless it is the no-track
                // text, plus the url when isRemote() allows. Without a service track, it describes
                // the playlist's current item. If the text is still empty, it falls back to the
                // app name.
                String share = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)) {
                        String noTrackTitle = getString(R.string.no_track);
                        if (!title.equals(noTrackTitle)) {
                            share = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isRemote())) {
                        if (share.length() > 0) share += " ";
                        share += audioItem.uri;
                    }
                }
                else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        share = describeItem(audioItem);
                    }
                }
                if (share.length() == 0) {
                    share = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, share);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.refresh:
                // The list position is saved before expanding again, so refreshList can scroll
                // back to it once the expanded list arrives.
                savePreferences();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns radio_event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The item id is the playlist index passed to menu.add in onCreateTrackMenu, and the
     * group id picks the action. -1 means no index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int selectedId = menuItem.getItemId();
        if (selectedId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // A ringtone-type entry first goes to the write-settings screen when that permission
            // is missing, then to the storage permission step, and only then to setRingtone. An
            // entry whose flag is off does nothing.
            case SET_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(SET_RINGTONE, selectedId);
                    }
                    else {
                        requestWriteSettings(SET_RINGTONE, selectedId);
                    }
                }
                break;
            case SET_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(SET_NOTIFICATION, selectedId);
                    }
                    else {
                        requestWriteSettings(SET_NOTIFICATION, selectedId);
                    }
                }
                break;
            case SET_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(SET_ALARM, selectedId);
                    }
                    else {
                        requestWriteSettings(SET_ALARM, selectedId);
                    }
                }
                break;
            // Share describes the selected row's item, not the one currently playing, and falls
            // back to the app name when the text is empty.
            case MENU_SHARE_GROUP:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedId);
                        if (audioItem != null) {
                            String share = describeItem(audioItem);
                            if (share.length() == 0) {
                                share = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, share);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Downloads through the bound cache service directly when there is one. Otherwise it
            // starts AudioCacheService with a DOWNLOAD intent whose AUTOPLAY extra is false.
            case MENU_DOWNLOAD_STREAMING_GROUP:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(selectedId);
                    if ((item != null) && (item.isDownloadable())) {
                        if (!item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(item.uri);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            case MENU_DOWNLOAD_AND_PLAY_STREAMING_GROUP:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(selectedId);
                    if ((item != null) && (item.isDownloadable())) {
                        if (!item.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from RequestCodes.
                            // Extras do not count when the system compares PendingIntents, so a
                            // reused code would merge this play request with an earlier one.
                            int downloadRequestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.PLAY",
                                null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", selectedId);
                            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio257955_PlaylistManager.getPreferencePrefix());
                            if ((title != null) && (!title.isEmpty())) {
                                playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", title);
                            }
                            // A fixed list is saved here, as the load intent reads its file.
                            if (!playlistExpandable) {
                                savePlaylist();
                            }
                            // The load intent is wrapped in its own PendingIntent with another
                            // fresh request code and travels inside the play intent.
                            Intent loadIntent = Radio257955_PlaylistManager.createLoadIntent(this,
                                "Radio257955_playlist.json");
                            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent =
                                PendingIntent.getService(this,
                                    downloadRequestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service receives the play PendingIntent directly.
                                // Otherwise the PendingIntent travels in a DOWNLOAD intent with
                                // AUTOPLAY true.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(item.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Cancelling requires a bound cache service. Unlike download and delete, this path has
            // no intent fallback.
            case MENU_CANCEL_DOWNLOAD_GROUP:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem item = playlist.getItem(selectedId);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case MENU_DELETE_DOWNLOAD_GROUP:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(selectedId);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // Pause and stop act only when the row is the current index of the list the service is
            // playing. Any other row does nothing.
            case MENU_PAUSE_DOWNLOADED_GROUP:
                if ((audioService != null) && (playlist != null)) {
                    boolean currentItem = false;
                    if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(selectedId))) {
                        currentItem = true;
                    }
                    if (currentItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case MENU_STOP_DOWNLOADED_GROUP:
                if ((audioService != null) && (playlist != null)) {
                    boolean currentItem = false;
                    if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(selectedId))) {
                        currentItem = true;
                    }
                    if (currentItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopTrackIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(stopTrackIntent);
                    }
                }
                break;
            // For a row that is not current, only the cache record's progress is reset, and only
            // when a cache service is bound. The list is redrawn whenever anything was reset.
            case MENU_RESUME_DOWNLOADED_GROUP:
                if ((audioService != null) && (playlist != null)) {
                    boolean currentItem = false;
                    if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(selectedId))) {
                        currentItem = true;
                    }

                    boolean itemChanged = false;
                    if (currentItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            // Resuming resets the stored position to 0. The current track's
                            // position in the service is also reset.
                            audioCacheService.setItemProgress(playlist.getUri(selectedId), 0);
                        }
                        itemChanged = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(selectedId), 0);
                        itemChanged = true;
                    }
                    if (itemChanged) {
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Stores the item and shows the progress dialog. onPrepareDialog for dialog 3 then
            // starts the actual fetch.
            case MENU_TRACK_INFO_GROUP:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(selectedId);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Both playlist groups simply play the selected row.
            case PLAYLIST_GROUP:
            case PLAYLIST_STREAMING_GROUP:
                playTrack(selectedId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves the list position every time the activity leaves the foreground, and clears
     * returningFromConfigChange, which onRetainCustomNonConfigurationInstance sets.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        returningFromConfigChange = false;
    }

    /**
     * For dialog 2, each optional section (artist, album, year, the trackShoutcast statistics and
     * the description) shows its heading, line and text only when its field is non-empty.
     * Otherwise the section is hidden, because the dialog is reused and would still show the
     * previous track's sections. A missing title shows track_has_no_title instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            titleText.setText(((trackTitle != null) && (trackTitle.length() > 0)) ? trackTitle : getString(R.string.track_has_no_title));
                        }
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if ((trackArtist != null) && (trackArtist.length() > 0)) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if ((trackYear != null) && (trackYear.length() > 0)) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if ((trackDescription != null) && (trackDescription.length() > 0)) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                // The saved scroll offset is posted so it runs after the pending
                                // layout of the new text. It is restored only when there is a
                                // description.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {

                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            // Dialog 3 starts a fetch each time it is prepared: stream info for live items,
            // metadata from an asset file descriptor for asset items, and remote info for
            // everything else. Success and error callbacks both lead to dialog 2, errors with
            // StreamInfo.empty(). A failed asset open only removes dialog 3.
            case 3:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    final boolean live = item.type.isLiveStream();
                    if (live) {
                        // A uri equal to lastBadHtml skips the stream fetch and opens dialog 2 at
                        // once with no statistics section.
                        if (isNewTrackHtml(item.uri)) {
                            pendingItem = item;
                            TrackInfoCallback callback =
                                new TrackInfoCallback() {
                                    @Override
                                    public void onInfoReady(StreamInfo info) {
                                        prepareTrackInfo(item, info);
                                    }

                                    @Override
                                    public void onError(String error) {
                                        onInfoReady(StreamInfo.empty());
                                    }
                                };
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{ item.uri });
                        }
                        else {
                            prepareTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        // Unlike prepareTrackInfo, this listener fills album, artist and year from
                        // info and leaves the statistics text empty. An error passes
                        // StreamInfo.empty(), so the fields then hold whatever that shared
                        // instance contains.
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onError(String error)
                            {
                                onInfoReady(StreamInfo.empty());
                            }

                            @Override
                            public void onInfoReady(final StreamInfo info)
                            {
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            trackTitle = item.title;
                                            trackAlbum = info.album;
                                            trackArtist = info.artist;
                                            trackYear = info.year;
                                            trackShoutcast = "";
                                            trackDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            MetadataTask task = new MetadataTask(listener);
                            trackInfoTask = task;
                            try {
                                String fileName = item.uri;
                                // Asset paths are resolved relative to the playlist folder when
                                // the folder is non-empty. Example: folder "music" and uri "a.mp3"
                                // open "music/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if ((folder != null) && (!"".equals(folder))) {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{ descriptor });
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{ item.uri });
                        }
                    }
                }
                else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed in a post.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Only expandable lists are refreshed on return. An EXPANDED status repeats the expansion, and
     * a SAVED status reloads the file with a maximum age of one day. Any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio257955_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Every key written here must match the one read in onCreate exactly. The scroll offset is
     * read from the live view only while the info dialog is showing. Otherwise no TrackInfoScrollY
     * is written, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The bind uses the START action with the same PLAYER_TYPE extra as the play intents, and
     * serviceBinding blocks a second bind until onStop. Receivers are created only when null, and
     * onStop sets them back to null, so each start registers exactly one of each.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent audioIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.START",
                null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.Radio257955.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257955.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257955.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257955.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }


        // onStop does not clear audioService, so on a restart the controls are refreshed from the
        // earlier service object before the new connection arrives. onServiceConnected syncs them
        // again later.
        syncPlaybackUi();

    }

    /**
     * The list is saved only when it is expandable and the manager is not already saving or
     * expanding. The rest mirrors onStart: it cancels the cache check, unbinds both services,
     * unregisters the three receivers, stops the progress ticks, drops the cached title and seek
     * bar views and hides the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if ((playlistExpandable) && (!Radio257955_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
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
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshIcon();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info fetch and drops the service reference. blinkTimer.stop runs
        // without a null check because the timer is created together with the activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the control background as it is, but the text color is applied
        // either way. A textColor of -1 makes applyThemeColor read the color from the toolbar
        // theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets audio_main, the layout in which onCreate looks up the music_controls stub, the recycler
     * and contentAdLayout. The recycler is used without a null check, so the layout must contain
     * it.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A color of -1 means the text color of the toolbar theme is used, and any other value is used
     * directly. If no toolbar theme resolves, -1 keeps the previous themeColor. The accent color
     * starts as themeColor and, when the theme resolves, is taken from getAccentColor with
     * themeColor passed along. The play, pause and stop icons and the title and time texts are
     * tinted with themeColor.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            themeColor = color;
        }
        themeAccentColor = themeColor;
        int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(
                ThemeUtils.getThemedContext(this, themeId), themeColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleText = (TextView)findViewById(R.id.track_title);
        if (trackTitleText != null)
        {
            trackTitleText.setTextColor(themeColor);
        }
        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null)
        {
            currentTimeText.setTextColor(themeColor);
        }
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

}
