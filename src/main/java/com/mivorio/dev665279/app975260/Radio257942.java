/*
 * Runs an audio player screen. A RecyclerView lists the tracks of a Playlist, with transport
 * buttons, a seek bar and elapsed-time text. A bound AudioService does the playing, and a bound
 * AudioCacheService keeps download records and cached files. onCreate either builds the playlist
 * straight from resource arrays or asks Radio257942_PlaylistManager to load or expand it, and the
 * manager answers with local broadcasts that replace the playlist and refresh the list. onStart
 * binds both services and registers the receivers, and onStop saves, unbinds and unregisters them,
 * so bindings and receivers live only between those two calls. The activity's playlist and the
 * service's are kept in step through isSameAs checks, and player broadcasts are ignored unless the
 * service is playing this list; per-track context menus add track info dialogs, sharing, downloads
 * and setting a track as ringtone, notification or alarm sound behind a chain of permission
 * checks.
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
 * Acts as its own click, row-click and row-menu listener. The adapter built in
 * refreshPlaylistAdapter receives this activity for all three roles, so onItemClick,
 * onCreateTrackMenu and onContextItemSelected are driven by list rows, while onClick serves the
 * control buttons.
 */
public class Radio257942 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    // Local intents and bundle keys
    private static final String STRING_PREFIX =
            "com.mivorio.dev665279.app975260.";

    /**
     * Result actions for the job that setSound starts in SetRingtoneService; onStart registers
     * SetRingtoneReceiver for both through the local broadcast manager.
     */
    static final String             ACTION_RINGTONE_SET                 =
            STRING_PREFIX + "SetRingtoneService.RINGTONE_SET";
    static final String             ACTION_RINGTONE_ERROR               =
            STRING_PREFIX + "SetRingtoneService.ERROR";

    // Preferences
    private static final String             PREF_LIST_INDEX         = "listIndex";
    /**
     * Written by savePlaybackState to the per-activity getPreferences file next to listIndex; of
     * the three keys only listIndex is read back, by refreshPlaylistAdapter to restore the scroll
     * position.
     */
    private static final String             PREF_PLAYER_STATE       = "playerState";
    private static final String             PREF_CURRENT_TRACK      = "currentTrack";
    /**
     * Both mode keys live in the getPrefs file and hold enum constant names, which the readers
     * parse back with valueOf; a stored name that no longer matches a constant makes valueOf throw
     * IllegalArgumentException.
     */
    private static final String             SHUFFLE_MODE_PREF       = "PLAYLIST_MODE";
    private static final String             REPEAT_MODE_PREF        = "REPEAT_MODE";

    private static boolean              enabled     = true;
    /**
     * One helper shared by all instances; isParentReachable passes it this activity and the key
     * "material".
     */
    private static MivorioActivity.ActivityHelper navigationHelper =
            new MivorioActivity.ActivityHelper();
    /**
     * Last toolbar background color from onToolbarSwatchReady, also painted onto the controls
     * container.
     */
    private int                         toolbarColor;
    private String                      statusText;
    /**
     * Assigned when playerConnection connects and cleared in onDestroy. It stays null until
     * binding completes, which is why nearly every method tests it before use;
     * onServiceDisconnected and onStop leave the old reference in place.
     */
    private AudioService                audioService;
    private AudioServiceReceiver        audioServiceReceiver;
    /**
     * True from cacheConnection connecting until a disconnect or the unbind in onStop; onStart
     * binds again only when it is false.
     */
    private boolean                     cacheBound;
    /**
     * Set on connection and used for downloads, progress resets and file checks; CacheSyncTask
     * also reads it from its background thread.
     */
    private AudioCacheService           cacheService;
    private SetRingtoneReceiver         ringtoneReceiver;
    private PlaylistManagerReceiver     playlistReceiver;
    private LocalBroadcastManager       broadcastManager;
    /**
     * The one running cache check: startCacheSync cancels it before starting another, and onStop
     * cancels and drops it.
     */
    private CacheSyncTask               syncTask;
    /**
     * Content view of track info dialog 2, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View                        trackInfoView;

    /**
     * This group holds the text shown by the track info dialog plus its scroll offset.
     * setStreamTrackInfo fills it for live streams and the metadata callback in onPrepareDialog
     * fills it for other items. Every field is written to the instance bundle and read back in
     * onCreate, so a dialog that was open shows the same content after recreation.
     */
    int     trackInfoScrollY;
    String  trackInfoTitle;
    String  trackInfoAlbum;
    String  trackInfoArtist;
    String  trackInfoYear;
    String  trackInfoShoutcast;
    String  trackInfoDescription;

    /**
     * The item whose info is being fetched while progress dialog 3 is up. It is saved as
     * "GettingTrackInfo", so a recreated activity still knows about the request, and it is cleared
     * when the result arrives or the fetch is cancelled.
     */
    AudioItem       pendingItem;
    /**
     * The running info task; the progress dialog's cancel listener and onDestroy both cancel it.
     */
    TrackInfoTask   pendingTask;

    /**
     * Location compared by isDifferentFromLastBad: a live stream whose uri equals it gets an empty
     * StreamInfo without a fetch. Restored from and saved to the bundle under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that the manager service expands. Loading,
     * saving, the reload in onRestart and the refresh menu item then all go through
     * Radio257942_PlaylistManager instead of a direct build from resources.
     */
    private boolean                     playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification. It is used once,
     * by whichever of onServiceConnected or refreshPlaylistAdapter first sees both playlist and
     * audioService. It starts track 0 only when the service is stopped, or paused on another
     * playlist.
     */
    private boolean                     autoPlay;
    /**
     * Set true when a configuration-change instance is retained, and back to false in onPause.
     */
    private boolean                     retainingInstance;
    protected RecyclerView              recyclerView;
    protected LinearLayoutManager       layoutManager;
    /**
     * Refresh menu item whose action view shows progress; null until onCreateOptionsMenu finds it,
     * or when the menu drops it.
     */
    private MenuItem                    refreshMenuItem;
    /**
     * Remembers a refresh animation asked for before the menu existed; onCreateOptionsMenu replays
     * it once refreshMenuItem is found.
     */
    private boolean                     startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and carried
     * through the instance bundle.
     */
    private boolean                     needRefreshAction;

    /**
     * True while track info dialog 2 is meant to be on screen. Its OK and cancel handlers clear
     * it, and onCreate uses it to request the playlist load with a max age of 0.
     */
    boolean                             showingTrackInfo;

    /**
     * The list shown by the adapter. When the service already holds an equivalent playlist,
     * onServiceConnected swaps in the service's instance, so both share one current index and
     * playback state.
     */
    private Playlist                    playlist;
    private CacheLoader                 cacheLoader;
    private SeekBar                     seekBar;
    private TextView                    timeCurrentView;
    private TextView                    trackTitleView;
    private ImageButton                 playButton;
    private ImageButton                 pauseButton;
    private ImageButton                 stopButton;

    int appNameId = -1;

    // Ringtone
    private int                         pendingRingtoneType = -1;
    /**
     * Together with pendingRingtoneType, records which sound type and row are waiting on a confirm
     * dialog, the system write-settings screen or the runtime permission result. -1 in either
     * field means nothing is pending, and each outcome path resets both to -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the current toast
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause and stop images and color of the title and time text, set by
     * applyThemeColor. It keeps this initial value if applyThemeColor gets -1 and no toolbar theme
     * resolves.
     */
    private int textColor = -536870913;
    /**
     * Recomputed in applyThemeColor: it starts equal to textColor and becomes the toolbar theme's
     * accent color when that theme resolves.
     */
    private int secondaryColor = -536870913;

    /**
     * serviceBound tracks an established connection and serviceBindRequested a bindService call
     * still waiting; together they keep onStart and playTrack from binding twice. onStop resets
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * These flags gate the context menu entries in onCreateTrackMenu and are checked again in
     * onContextItemSelected; with these values only the track info and share entries are added.
     * shareVisible instead decides whether the toolbar share action is kept.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * Visibility the next blink tick applies to the time text; it flips on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread; task callbacks
     * use it to touch dialogs and fields on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate; -1 while no display was available.
     */
    private int lastRotation = -1;
    /**
     * Row to start, taken from the "AutoPlayTrack" intent extra on a fresh creation only; -1 means
     * none. It takes precedence over autoPlay and is reset after one attempt.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Connection to the player. On connect it adopts or hands over the playlist and performs any
     * pending auto-play; on disconnect only the bound flag changes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder service) {
            // Get a reference to the music service and save off the bound state
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Safe to call now that audioService is set; it fills title, time and buttons only if
            // the service is already playing this playlist.
            updatePlaybackUi();

            // Start the blink timer if appropriate
            if (audioService != null && isCurrentPlaylistActive()
                    && audioService.getState()
                    == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Playlist hand-off. If the service holds a non-empty playlist equal to ours by
            // isSameAs, the activity adopts the service's instance and pushes it into the adapter,
            // so both see the same current index. If the service has no playlist or an empty one,
            // ours is given to it. A non-empty, different playlist in the service is left
            // untouched.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null
                        && audioServicePlaylist.size() != 0) {
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Check if we need to autoplay a particular track
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused()
                        && !playlist.isSameAs(audioService.getPlaylist()));
                // Auto-play happens only when the service is stopped, or paused on a different
                // playlist, so a paused track from this list is never started over. An explicit
                // autoPlayTrackIndex wins over autoPlay and clears both: an "AutoPlayTrack" of 4
                // with a stopped service plays row 4, and track 0 is not tried. Both values are
                // used up even when playing was not allowed.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlay = false;
                    return;
                }
                if (autoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the audio cache service, which keeps per-item download state and the cached
     * files.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder service) {
            // Get a reference to the audio cache service and save off the
            // bound state
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache file is selected and a load is requested first. startCacheSync then runs
            // with cacheService already set; without that reference doInBackground changes
            // nothing.
            cacheService.switchFile("audio_cache.dat");
            cacheService.requestLoad("Radio257942_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheLoader is dropped with the binding, while cacheService keeps its reference.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Blinks the elapsed-time text while playback is paused: each tick applies blinkVisible, then
     * flips it. startBlinking and stopBlinking drive the timer, and stopBlinking forces the text
     * visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE
                        : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time once, then reposts itself one second later only while the
     * service reports playing, so the chain ends by itself after a pause or stop. updatePlaybackUi
     * removes a copy queued through the time view before starting a new chain, and onStop removes
     * it too.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position. The text then shows "0:00", and the
                    // bar receives -1, which the SeekBar clamps to its lowest value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // No seekbar, just show simple time
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text. Example: title "Song", artist "A", no album, year "2001" gives "Song
     * (A, 2001)". Remote items add " " plus the location. With no title, the location alone is
     * used. With no item, the text passed on is empty.
     */
    private String buildNowPlayingText(final AudioItem item) {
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
                // The parenthesised part joins whichever of artist, album and year are present
                // with ", ", in that order; title "Song" with only album "B" gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    String desc = title + " (";
                    if (hasArtist) {
                        desc += artist;
                        if (hasAlbum) {
                            desc += ", " + album;
                        }
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasAlbum) {
                        desc += album;
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasYear) {
                        desc += year;
                    }
                    title = desc + ")";
                }
                // Remote items get their uri appended after a space; local items share the title
                // text alone.
                if (item.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                // Without a title the uri stands in; with neither, the formatted string receives
                // an empty argument.
                String location = item.uri;
                if (location != null && location.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    // Sets a ringtone, notification or alarm sound once writing to external
    // storage is allowed, asking the user for the permission if needed.
    private void setSoundWithPermission(int soundType, int trackIndex) {
        // Stored before any dialog opens, because the dialog's OK button and
        // onRequestPermissionsResult read these fields rather than the arguments.
        pendingRingtoneType = soundType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The storage permission is missing. If the platform says an explanation should be
            // shown, a confirm dialog comes first and its OK makes the request; otherwise the
            // request is made directly. Either way the sound type is the request code, and
            // onRequestPermissionsResult maps it back to a RingtoneManager type: 1 to ringtone, 2
            // to notification, 3 to alarm.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog,
                                                final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType still equals soundType here, so the
                                        // request code matches the one on the direct path below.
                                        ActivityCompat.requestPermissions(Radio257942.this,
                                                new String[] {
                                        Manifest.permission
                                                .WRITE_EXTERNAL_STORAGE },
                                                pendingRingtoneType);
                                        return;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(
                                    final DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    soundType);
            return;
        }
        // Menu sound types 1, 2 and 3 are mapped to the RingtoneManager types. setSound must
        // never get 3, because getSoundTypeName throws for it.
        switch (soundType) {
            case 1:
                setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Reached only after setSound ran or the type was unknown; the permission branches return
        // earlier and keep the pending values for the result callback.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the manager service to load the saved playlist file, passing the MAX_AGE_MILLISECS
     * extra on unchanged. onCreate passes 0 while track info is showing and one day otherwise. The
     * result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev665279.app975260.Radio257942.PlaylistManager.action.LOAD", null,
                this, Radio257942_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
                "Radio257942_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the pending fields at once, so a later cancel of the progress dialog does nothing,
     * then posts the dialog work to the main handler, whatever thread delivers the callback.
     * Inside, progress dialog 3 is removed before dialog 2 is shown, and the scroll offset is
     * reset so the new content opens at the top.
     */
    private void showTrackInfo(final AudioItem audioFile,
                               final StreamInfo streamInfo) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setStreamTrackInfo(audioFile, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(audioFile.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on both the activity's playlist and the service's, which are separate
     * objects when the service plays another list, then stores the enum name under
     * SHUFFLE_MODE_PREF. A null or empty msg skips the toast; the options menu paths pass null.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode,
                                 final String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist svcList;
        if (audioService != null) {
            svcList = audioService.getPlaylist();
        } else {
            svcList = null;
        }
        if (svcList != null) {
            svcList.shuffleMode = shuffleMode;
        }

        // Save the user setting to preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_PREF, shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Follows the same pattern as setPlaylistMode, except that the service takes the repeat mode
     * through setRepeatMode rather than a field on its playlist. commit writes synchronously, so
     * the value is stored before getSavedRepeatMode can next read it.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save the user setting to preferences.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Fills the dialog fields for a live stream. With stream info, the title gets the current song
     * appended, and the statistics block lists status, listeners, peak, maximum and bitrate on
     * separate lines; status 0 selects the offline string and any other value the online one.
     * Artist, album and year are emptied, so onPrepareDialog hides those sections.
     */
    private void setStreamTrackInfo(final AudioItem audioFile,
                                    final StreamInfo streamInfo) {
        String shoutcast;
        // A null info, or the very object StreamInfo.empty() returns, gives the plain title and no
        // statistics.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String crlf = System.getProperty("line.separator");
            // Example: title "Radio", song title "Jazz" gives "Radio", two line separators, then
            // "Jazz".
            trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? audioFile.title + crlf + crlf + streamInfo.getSongTitle()
                    : audioFile.title;
            shoutcast = new StringBuilder()
                    .append(getString(streamInfo.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(crlf)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(streamInfo.currentListeners),
                            Integer.valueOf(streamInfo.uniqueListeners))).append(crlf)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(streamInfo.peakListeners))).append(crlf)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(streamInfo.maxListeners))).append(crlf)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(streamInfo.bitrate))).toString();
        } else {
            trackInfoTitle = audioFile.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioFile.description;
    }

    /**
     * Both buttons share one listener, so callers switch on the which argument; the separate
     * cancel listener covers a dialog cancelled without a button, such as by the back key.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause and hides play only when playing is true and the service holds this playlist;
     * every other case shows play. Each button is looked up if its field is still null, and
     * missing views are skipped.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        // Enable one of the 2 buttons based on the playing state
        boolean isCurrent = playing && isCurrentPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    // Checks the cache records of the playlist's items against the files on disk, in place of a
    // check that is still running
    private void startCacheSync() {
        if (syncTask != null) {
            syncTask.cancel(true);
        }
        syncTask = new CacheSyncTask();
        // The task reads everything through activity, so the field must be set before execute.
        syncTask.activity = this;
        syncTask.execute();
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise true only when a
     * file exists at the cache service's path for that name.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * A null location counts as not different, so a stream without a uri takes the empty-info path
     * in onPrepareDialog.
     */
    private boolean isDifferentFromLastBad(final String location) {
        return location != null &&
            !location.equals(lastBadHtml);
    }

    /**
     * Opens the system screen for granting write-settings access to this package, started for
     * result with request code 50. onActivityResult then rechecks canWriteSettings and, if access
     * was granted, resumes through setSoundWithPermission with the stored pending values. Cancel
     * or dismissal clears them.
     */
    private void requestWriteSettingsPermission(final int soundType,
                                                final int trackIndex) {
        pendingRingtoneType = soundType;
        pendingTrackIndex   = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog,
                                        final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent setSettings =
                                        new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                setSettings.setData(Uri.parse(
                                        "package:com.mivorio.dev665279.app975260"));
                                startActivityForResult(setSettings, 50);
                                return;
                            }
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    // Brings the given playlist in line with the one the audio service is
    // playing, keeping the current track where possible.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureInitialized();
                // matches compares the service's list with the activity's playlist field. If that
                // fails, the service must hold a list that isSameAs the new one, or it is left
                // alone and the method returns; otherwise the playing position is located in the
                // new list.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept only if the item there is the service's
                    // current item. Otherwise the item is looked up in the new list, first as an
                    // item and then by uri: a track at index 2 in the service's list that sits at
                    // index 5 in the new one is found by indexOf, and 5 becomes current. An
                    // invalid result leaves the new list's index unchanged.
                    int matchIndex = currentPlaylist.getCurrentIndex();
                    if (matchIndex == -1 || !AudioItem.areSame(
                            currentPlaylist.getItem(matchIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            matchIndex = newPlaylist.indexOf(item);
                            if (matchIndex == -1) {
                                matchIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            matchIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(matchIndex)) {
                        newPlaylist.setCurrentIndex(matchIndex);
                    }
                }
                // The playback state is copied whenever the service had a playlist, so rows can
                // show play or pause correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist, in which case the new one is simply
            // handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored. The toast is created once with empty text and afterwards
     * only gets new text through setText.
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
     * A swatchColor of -1 means no swatch: the text color comes from the theme named by the
     * toolbar_theme attribute, and stays as it was if that attribute does not resolve. Any other
     * value is used as is. secondaryColor starts as textColor and becomes the theme's accent when
     * the attribute resolves. The result tints the play, pause and stop images and colors the
     * title and time text; missing views are skipped.
     */
    private void applyThemeColor(final int swatchColor) {
        int themeColor = swatchColor;

        if (swatchColor == -1) {
            int globalTheme = ThemeUtils.resolveAttribute(this,
                    R.attr.toolbar_theme);
            if (globalTheme != 0) {
                themeColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, globalTheme));
                textColor = themeColor;
            }
        } else {
            textColor = swatchColor;
        }

        secondaryColor = textColor;
        int globalTheme = ThemeUtils
                .resolveAttribute(this,
                        R.attr.toolbar_theme);
        if (globalTheme != 0) {
            // Resolve to a secondary color using the global toolbar theme
            secondaryColor = ThemeUtils
                    .getAccentColor(ThemeUtils.getThemedContext(
                            this,
                            globalTheme), textColor);
        }

        // Controls
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(textColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(textColor);
        }
        v = (ImageView) findViewById(R.id.stop);
        if (v != null) {
            v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in this order: external storage mounted, a playlist present, a valid index with
     * an item, an item that is not a live stream, and telephony present when a ringtone is asked
     * for. Each failure shows a long toast and returns. On success SetRingtoneService gets the
     * item, the playlist folder and the RingtoneManager type, and reports back with
     * ACTION_RINGTONE_SET or ACTION_RINGTONE_ERROR.
     */
    private void setSound(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only ringtones need telephony. Notification and alarm sounds are
                    // allowed without it.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                        getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the time view on first use; unlike the title view, onStop keeps this reference.
     */
    private void setTimeText(final String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * The playlist's current index is moved first, and the service is only started if the adapter
     * has an item at that index and audioService is set. Clearing trackTitleView makes the next
     * updatePlaybackUi write the now-playing title, because that method sets the title only while
     * the reference is null. When the binding is gone, the same intent is used to bind again and
     * onServiceConnected updates the UI; otherwise the UI updates at once.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null
                && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent startIntent = new Intent(audioService
                    .getPlayAction(), null, this,
                    audioService.getClass());
            startIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", index);
            startService(startIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(startIntent, playerConnection,
                        BIND_AUTO_CREATE);
                return;
            }
            // Immediate feedback
            updatePlaybackUi();
        }
    }

    /**
     * Keeps the text in statusText, so onSaveInstanceState carries it across recreation and the
     * receivers can compare it against the no_track string.
     */
    private void setTitleText(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Accepts only the three RingtoneManager types. Any other value, including the
     * menu's alarm code 3, throws IllegalArgumentException. That only matters on the error-toast
     * paths of setSound.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Always yields "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a full expansion from the resource arrays. Before the EXPAND intent goes out, a
     * template playlist with the saved shuffle mode, repeat off and the class name as id is handed
     * to the manager through its static setCurrentPlaylist. The intent carries the four resource
     * array ids and asks for a save afterwards. The refresh animation runs until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status stops it.
     */
    private void loadExpandedPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev665279.app975260.Radio257942.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio257942_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Radio257942/radio_playlist_975260_665279_257942";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();
        Radio257942_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257942_track_files);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257942_track_titles);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257942_track_descriptions);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257942_track_types);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
                "Radio257942_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, passing this activity as its three listeners, and
     * otherwise swaps the playlist into the existing adapter. It then scrolls to the stored list
     * index (0 if none) and runs the same one-shot auto-play as onServiceConnected. Auto-play
     * therefore happens at the first point where both the playlist and the service are present.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio257942));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the saved position
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // See if we are supposed to autoplay and if so, start the audio service
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean sameSetInService = playlist
                        .isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameSetInService)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Without autoPlay the flag is left as it is and the method ends here.
                if (!autoPlay) {
                    return;
                }
                boolean sameSetInService = playlist
                        .isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameSetInService)) {
                    playTrack(0);
                }
            }
            autoPlay = false;
        }
    }

    /**
     * A fixed named preferences file for the shuffle and repeat modes, separate from the
     * per-activity getPreferences file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev665279.app975260.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * OFF when nothing is stored; a stored name that matches no constant makes valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        String savedRepeat = getPrefs().getString(REPEAT_MODE_PREF, null);
        return savedRepeat != null
                ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
    }

    /**
     * The stored preference comes first, then the playlist's own mode, then the service's, then
     * SEQUENTIAL. With nothing stored and a playlist in SHUFFLE, SHUFFLE is returned; the service
     * is asked only when there is no playlist.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedShuffle = getPrefs().getString(SHUFFLE_MODE_PREF, null);
        Playlist.ShuffleMode shuffleMode = savedShuffle != null
                ? Playlist.ShuffleMode.valueOf(savedShuffle) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Runs on every onPause and before a refresh. The first fully visible row is stored, with -1
     * (no row fully visible) turned into 0; the playback state name and current index are added
     * when a playlist exists. commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences =
                    getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE,
                                playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK,
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both exist and the service's playlist isSameAs ours; UI updates, player
     * broadcasts and prev/next routing all depend on it.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Stops the timer and forces the time text visible, so a stop in the middle of a blink never
     * leaves it hidden. Nothing happens before the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before Android 6.0 write-settings access was not granted at run time, so only newer versions
     * ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this);
    }

    /**
     * Only a reported phone type of PHONE_TYPE_NONE counts as no telephony; a missing
     * TelephonyManager is treated as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)
                getSystemService(TELEPHONY_SERVICE);
        boolean hasTelephony;
        if (tm == null) {
            hasTelephony = true;
        } else if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        } else {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * startProgressWhenReady, so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Finds the seek bar if needed, zeroes it and resets the time text to "0:00".
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Collapses the refresh action view if present and always clears the deferred start, so a
     * later menu creation does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service holds this playlist. With a track loaded, the title is set
     * only while trackTitleView is null, that is, before the first set or after playTrack or
     * onStop cleared it; later titles come from NOW_PLAYING_TEXT_CHANGED. While playing, a
     * progressUpdater queued on the time view is removed before a new one is posted. Without a
     * track the time shows "0:00", and the buttons follow isPlaying.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isCurrentPlaylistActive()) {
            // Fill in the title and position
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter, then sends SAVE with
     * the file name; the reply comes as a broadcast to PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev665279.app975260.Radio257942.PlaylistManager.action.SAVE", null,
                this, Radio257942_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
                "Radio257942_playlist.json");
        Radio257942_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Negative indexes are ignored; any other tapped row is played through playTrack.
     */
    @Override
    public final void onItemClick(final int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id chooses the action and the item id carries the row position, matching the
     * switch in onContextItemSelected. Track info is offered only when the row has an item. The
     * ringtone entry also needs telephony, while the other sound entries and share depend only on
     * their flags. An invalid position leaves the menu empty.
     */
    @Override
    public final void onCreateTrackMenu(final ContextMenu menu,
                                          final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257942_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen opened by
     * requestWriteSettingsPermission. If access is now granted and a request is pending, the next
     * step, the storage permission check, runs with the stored values; if not, the pending request
     * is dropped. Every code still reaches the base class.
     */
    @Override
    protected void onActivityResult(final int requestCode,
            final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play gives this playlist to the service and starts the play
     * action at the current index (0 without a playlist); pause and stop just send the service's
     * actions. None of these bind or update the UI here, which follows the player's broadcasts
     * instead, and each does nothing while audioService is null.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService == null) {
                    return;
                }
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent startIntent = new Intent(audioService
                        .getPlayAction(), null, this,
                        audioService.getClass());
                startIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                startService(startIntent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            } else if (id == R.id.pause) {
                if (audioService == null) {
                    return;
                }
                startService(new Intent(audioService
                        .getPauseAction(), null, this, audioService
                        .getClass()));
            } else if (id == R.id.stop) {
                if (audioService == null) {
                    return;
                }
                startService(new Intent(audioService
                        .getStopAction(), null, this, audioService
                        .getClass()));
            } else if (id == R.id.prev) {
                // When the service plays this list it moves to the other track itself; otherwise
                // only the local playlist's cursor moves and the rows are redrawn to show it.
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(audioService
                            .getPreviousAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(audioService
                            .getNextAction(), null, this, audioService
                            .getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads getPlaylistMode, so a stored preference decides the current
                // state before the playlist's own mode does.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle through the modes:
                // Off -> Repeat one -> Repeat all -> Off -> ...
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // The current mode comes from the playlist, not from the preference, and counts as
                // OFF when there is no playlist or no mode.
                switch (mode) {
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item ID holds the index of the item in the playlist.
        int adapterIndex = item.getItemId();
        // An item id of -1 marks items that carry no row position, so the base class handles them.
        if (adapterIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group ids select the action and item ids carry the playlist position, as set in
        // onCreateTrackMenu.
        if (groupId == 6) {
            // Track information
            if (playlist != null) {
                // Track info only stores the item and shows progress dialog 3; onPrepareDialog for
                // that dialog starts the actual fetch. A missing item just consumes the selection.
                AudioItem item1 = playlist.getItem(adapterIndex);
                if (item1 != null) {
                    item1.type.isLiveStream();
                    pendingItem = item1;
                    showDialog(3);
                }
            }
            return true;
        }
        // For the three sound entries the write-settings check comes first: without access the
        // system screen is requested and the flow resumes in onActivityResult, and with access
        // setSoundWithPermission handles the storage permission next. When the entry's flag is off
        // the case breaks, and the method still returns true at the end.
        switch (groupId) {
            case 1:
                // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, adapterIndex);
                        return true;
                    }
                    requestWriteSettingsPermission(1, adapterIndex);
                    return true;
                }
                break;
            case 2:
                // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, adapterIndex);
                        return true;
                    }
                    requestWriteSettingsPermission(2, adapterIndex);
                    return true;
                }
                break;
            case 3:
                // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, adapterIndex);
                        return true;
                    }
                    requestWriteSettingsPermission(3, adapterIndex);
                    return true;
                }
                break;
            // Share builds its text from the row's item through buildNowPlayingText, falling back
            // to the app name if the text is empty. A missing playlist or item shows a toast, and
            // with no intent the case breaks to the final return.
            case 4: {
                // Send now playing message using the share intent
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(adapterIndex);
                        if (item1 != null) {
                            String shareText =
                                    buildNowPlayingText(item1);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this,
                                            appNameId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            // Download, then play. A PendingIntent for the player's PLAY action is attached to the
            // download; it carries the row index, player type 3, the playlist id, the manager's
            // action prefix, the title and a second PendingIntent that reloads the playlist file.
            // The bound cache service queues it directly; without a binding the same request goes
            // as a DOWNLOAD intent with AUTOPLAY true. Live streams and items that cannot be
            // downloaded do nothing.
            case 11: {
                // Download, then play
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(adapterIndex);
                    if (trackItem != null && trackItem.isDownloadable()
                            && !trackItem.type.isLiveStream()) {
                        // The system treats PendingIntents that differ only in extras as one when
                        // they share a request code, so each PendingIntent here takes a code from
                        // RequestCodes.next().
                        int autoPlayReqCode = RequestCodes.next();
                        Playlist autoPlayList = playlist;
                        String title = trackItem.title;
                        Intent playerIntent =
                                new Intent("com.mivorio.dev665279.app975260.audio.action.PLAY",
                                        null, this, AudioService.class);
                        playerIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX",
                                adapterIndex);
                        playerIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                        if (autoPlayList != null) {
                            playerIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID",
                                    autoPlayList.id);
                        }
                        playerIntent.putExtra(
                                "com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio257942_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playerIntent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE",
                                    title);
                        }
                        Intent playlistLoadIntent = Radio257942_PlaylistManager
                                .createLoadIntent(this, "Radio257942_playlist.json");
                        playerIntent.putExtra(
                                "com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        playlistLoadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this,
                                autoPlayReqCode, playerIntent, 0);
                        if (playIntent != null) {
                            // Now queue up a download of this item
                            if (cacheService != null) {
                                cacheService.enqueueDownload(trackItem.uri,
                                        false, true, playIntent);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI",
                                        trackItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY",
                                        true);
                                cacheIntent.putExtra(
                                        "com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT",
                                        playIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            }
            // Download only: the bound service downloads directly; otherwise AudioCacheService is
            // started with AUTOPLAY false.
            case 12: {
                // Download without playing
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(adapterIndex);
                    if (trackItem != null && trackItem.isDownloadable()
                            && !trackItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(trackItem.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent(
                                "com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI",
                                trackItem.uri);
                        cacheIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY",
                                false);
                        startService(cacheIntent);
                        return true;
                    }
                }
                return true;
            }
            // Cancelling needs a bound cache service; without one the selection is consumed and
            // nothing happens.
            case 13: {
                // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(adapterIndex);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                        return true;
                    }
                }
                return true;
            }
            // Both play entries take the same path as tapping the row.
            case 14:
            case 15:
                // Play
                playTrack(adapterIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop apply only when the row is the current index of the playlist the
            // service is playing; any other row consumes the selection silently.
            case 16:
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(adapterIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService
                            .getPauseAction(), null, this,
                            audioService.getClass()));
                    return true;
                }
                return true;
            case 17:
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(adapterIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService
                            .getStopAction(), null, this,
                            audioService.getClass()));
                    return true;
                }
                return true;
            // Restart resets the service's position when the row is the service's current track,
            // and zeroes the row's stored progress in the cache when the cache service is bound. A
            // row that is not current only gets its stored progress zeroed. Rows are redrawn when
            // anything changed.
            case 18: {
                // Restart from the beginning
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(adapterIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.setItemProgress(
                                    playlist.getUri(adapterIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(
                                playlist.getUri(adapterIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            }
            // Deletes the cached copy through the bound service, or with a DELETE intent to
            // AudioCacheService when there is no binding.
            case 19: {
                // Delete download
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(adapterIndex);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(trackItem.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent(
                                "com.mivorio.dev665279.app975260.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI",
                                trackItem.uri);
                        startService(cacheIntent);
                        return true;
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Reached by the sound and share cases when their flag is off or no share intent was
        // built; the selection still counts as handled.
        return true;
    }

    /**
     * Setup runs in this order: toolbar title, controls inflated from their ViewStub and wired up,
     * list and layout manager, state restored from the bundle, intent extras read, playlist built
     * or requested, volume stream, banner ad, rotation and default theme colors. The playlist step
     * needs the restored showingTrackInfo, so the bundle is read before it.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257942_activity_title);

        // Stick the controls into the layout
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the id from the controls layout on the inflated view.
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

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

        // Later code uses recyclerView without null checks, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes never change its own size, so item updates
        // need no relayout of the list container.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the app name id as not yet resolved.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean showTrackInfo = false;
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running before recreation counts as showing track info, which makes
            // the load below use a max age of 0.
            if (pendingItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text goes straight back into the title view.
            if (statusText != null) {
                setTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        // Check to see if this activity was activated by tapping a notification
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The requested row is read only on a fresh creation, so recreating the activity, for
            // example after rotation, does not start playback again.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play applies only to a fresh launch that did not come from a notification.
        autoPlay = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is requested through loadPlaylist and
        // arrives later by broadcast, with a max age of 0 while track info is showing. A fixed
        // playlist is built from the four resource arrays right away, with the saved shuffle mode
        // and repeat off, then shown.
        if (!Radio257942_PlaylistManager
                .isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Radio257942_track_types,
                            R.array.Radio257942_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Tell the playlist manager to do the initial load
                loadPlaylist(showingTrackInfo || showTrackInfo ? 0L :
                        86400000L);  // 1 day
            } else {
                Playlist.PlaylistBuilder playlistBuilder =
                        new Playlist.PlaylistBuilder(this);
                playlistBuilder.path =
                        "Radio257942/radio_playlist_975260_665279_257942";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(
                        this,
                        R.array.Radio257942_track_files,
                        R.array.Radio257942_track_titles,
                        R.array.Radio257942_track_descriptions,
                        R.array.Radio257942_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is busy with this playlist, so its broadcast will deliver it. The
            // expandable flag is recomputed only on a fresh start, because otherwise the bundle
            // restored it, and the refresh animation starts if an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio257942_track_types,
                                R.array.Radio257942_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio257942_PlaylistManager
                    .isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into contentAdLayout; onDelayedAdLoad loads it again later.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display =
                ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's text color until onToolbarSwatchReady supplies a swatch.
        applyThemeColor(-1);
    }

    /**
     * Builds the managed dialogs. Dialog 2 shows track info in an inflated view that
     * onPrepareDialog fills, and both OK and cancel clear showingTrackInfo so it is not reopened
     * after recreation. Dialog 3 is an indeterminate progress dialog; cancelling it while a task
     * runs cancels the task, clears the pending state and removes the dialog, so the next request
     * builds a new one. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater factory =
                        LayoutInflater.from(this);
                trackInfoView =
                        factory.inflate(R.layout.audio_track_info, null);

                // Create the dialog with the custom view
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new
                                   DialogInterface
                                       .OnClickListener() {
                            @Override
                                   public final void onClick(
                                           final DialogInterface dialog,
                                           final int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(
                                    final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the list menu. The share item is shown as an action with its icon when shareVisible
     * is set, and removed otherwise. The refresh item is kept only when needRefreshAction is set,
     * and an animation requested earlier starts now that the item exists. Otherwise the item is
     * removed and refreshMenuItem cleared, so later start calls only set the deferred flag.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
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

    /**
     * Reloads the banner into contentAdLayout after the base class's delayed ad step.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info task and stops the blink timer before the base teardown;
     * audioService is dropped here, not when the service is unbound.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        super.onDestroy();
    }

    /**
     * handled decides whether the base class also sees the item. The two shuffle entries leave it
     * false, so they are passed to the base class as well and its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();
        // Always answers with the no_current_track toast.
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {
            // The list position and state are saved before the expansion replaces the playlist.
            savePlaybackState();
            loadExpandedPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.share) {
            // When the service has a track, the text is its now-playing text inside listening_to
            // (unless that text is empty or equals no_track), plus the uri after a space for a
            // remote item. Without a service track, the playlist's current item goes through
            // buildNowPlayingText. Empty text falls back to listening_to with the app name.
            String shareText = "";
            if (audioService != null && audioService.hasTrack()) {
                String npt = audioService.getNowPlayingText();
                if (npt != null && npt.length() > 0 &&
                        !npt.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, npt);
                }
                AudioItem item1 = audioService.getCurrentItem();
                if (item1 != null && item1.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item1.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = buildNowPlayingText(playlist.getCurrentItem());
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to,
                        AppInfo.getAppName(this, appNameId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);

            startActivity(intent);

            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
            handled = true;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the list position and playback state on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For dialog 2 the views are filled from the trackInfo fields; for dialog 3 the info fetch for
     * pendingItem is started. Other ids only get the base class's preparation.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless the dialog is meant to be visible and its view exists. An
            // empty or missing title shows track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)
                        trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null &&
                            trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                // Each optional section has a heading, a divider line and a text view, all shown
                // together when the text is non-empty and all set to GONE otherwise. Artist,
                // album, year, stream statistics and description follow the same pattern.
                View headEl = trackInfoView.findViewById(R.id.artist_heading);
                View lineEl = trackInfoView.findViewById(R.id.artist_line);
                TextView contentEl = (TextView)
                        trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headEl != null) {
                        headEl.setVisibility(View.VISIBLE);
                    }
                    if (lineEl != null) {
                        lineEl.setVisibility(View.VISIBLE);
                    }
                    if (contentEl != null) {
                        contentEl.setText(trackInfoArtist);
                        contentEl.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headEl != null) {
                        headEl.setVisibility(View.GONE);
                    }
                    if (lineEl != null) {
                        lineEl.setVisibility(View.GONE);
                    }
                    if (contentEl != null) {
                        contentEl.setVisibility(View.GONE);
                    }
                }

                headEl = trackInfoView.findViewById(R.id.album_heading);
                lineEl = trackInfoView.findViewById(R.id.album_line);
                contentEl = (TextView)
                        trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headEl != null) {
                        headEl.setVisibility(View.VISIBLE);
                    }
                    if (lineEl != null) {
                        lineEl.setVisibility(View.VISIBLE);
                    }
                    if (contentEl != null) {
                        contentEl.setText(trackInfoAlbum);
                        contentEl.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headEl != null) {
                        headEl.setVisibility(View.GONE);
                    }
                    if (lineEl != null) {
                        lineEl.setVisibility(View.GONE);
                    }
                    if (contentEl != null) {
                        contentEl.setVisibility(View.GONE);
                    }
                }
                headEl = trackInfoView.findViewById(R.id.year_heading);
                lineEl = trackInfoView.findViewById(R.id.year_line);
                contentEl = (TextView)
                        trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headEl != null) {
                        headEl.setVisibility(View.VISIBLE);
                    }
                    if (lineEl != null) {
                        lineEl.setVisibility(View.VISIBLE);
                    }
                    if (contentEl != null) {
                        contentEl.setText(trackInfoYear);
                        contentEl.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headEl != null) {
                        headEl.setVisibility(View.GONE);
                    }
                    if (lineEl != null) {
                        lineEl.setVisibility(View.GONE);
                    }
                    if (contentEl != null) {
                        contentEl.setVisibility(View.GONE);
                    }
                }
                headEl = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                lineEl = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                contentEl = (TextView)
                        trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
                    if (headEl != null) {
                        headEl.setVisibility(View.VISIBLE);
                    }
                    if (lineEl != null) {
                        lineEl.setVisibility(View.VISIBLE);
                    }
                    if (contentEl != null) {
                        contentEl.setText(trackInfoShoutcast);
                        contentEl.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headEl != null) {
                        headEl.setVisibility(View.GONE);
                    }
                    if (lineEl != null) {
                        lineEl.setVisibility(View.GONE);
                    }
                    if (contentEl != null) {
                        contentEl.setVisibility(View.GONE);
                    }
                }
                headEl = trackInfoView
                        .findViewById(R.id.description_heading);
                lineEl = trackInfoView
                        .findViewById(R.id.description_line);
                contentEl = (TextView)
                        trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if (headEl != null) {
                        headEl.setVisibility(View.VISIBLE);
                    }
                    if (lineEl != null) {
                        lineEl.setVisibility(View.VISIBLE);
                    }
                    if (contentEl != null) {
                        contentEl.setText(trackInfoDescription);
                        contentEl.setVisibility(View.VISIBLE);

                        // Restore last scroll position
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the current layout pass, restoring
                        // the offset saved in onSaveInstanceState; only the description section
                        // does this.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headEl != null) {
                        headEl.setVisibility(View.GONE);
                    }
                    if (lineEl != null) {
                        lineEl.setVisibility(View.GONE);
                    }
                    if (contentEl != null) {
                        contentEl.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams use StreamInfoTask unless their uri equals lastBadHtml, and a stream
            // error still shows the dialog with empty stream info. Other items share one listener:
            // an error gives a null result, which removes the progress dialog without showing
            // dialog 2, while details fill title, album, artist and year, clear the stream text
            // and keep the item's own description.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(
                                new TrackInfoCallback() {
                            @Override
                            public final void onInfoReady(StreamInfo streamInfo) {
                                showTrackInfo(item, streamInfo);
                            }

                            @Override
                            public final void onError(String error) {
                                onInfoReady(StreamInfo.empty());
                            }
                        });
                        pendingTask = streamTask;
                        streamTask.execute(new String[] {item.uri});
                        return;
                    }
                    // A stream whose uri equals lastBadHtml, or that has no uri, skips the fetch
                    // and shows the dialog with empty stream info.
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public final void onError(String error) {
                        onInfoReady(null);
                    }

                    @Override
                    public final void onInfoReady(final StreamInfo details) {
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    if (details != null) {
                                        trackInfoTitle = details.title;
                                        trackInfoAlbum = details.album;
                                        trackInfoArtist = details.artist;
                                        trackInfoYear = details.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                }
                            });
                        }
                    }
                };
                // Asset items are read from the app's assets, under the playlist folder when one
                // is set: folder "music" and uri "a.mp3" give "music/a.mp3". If the asset cannot
                // be opened, the pending state is cleared and the progress dialog removed.
                if (item.isAsset()) {
                    MetadataTask metadataTask = new MetadataTask(listener);
                    pendingTask = metadataTask;
                    try {
                        String filename = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder)
                                ? folder + "/" + filename : filename;
                        metadataTask.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is fetched by uri with RemoteInfoTask.
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                pendingTask = remoteTask;
                remoteTask.execute(new String[] {item.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the menu sound types from setSoundWithPermission: 1 ringtone, 2
     * notification, 3 alarm. A denial, or an empty result array, sets nothing, and other codes go
     * to the base class. The pending fields are cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }

        // Clear these out whether it worked or failed.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Applies only to expandable playlists. The banner is refreshed, and the manager's stored
     * status decides what to reload: a new expansion for EXPANDED, a file load with a one-day max
     * age for SAVED, and nothing for any other status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio257942_PlaylistManager
                    .readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that an instance is being retained across the configuration change; the base class
     * supplies the object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes everything onCreate reads back. The pending item is saved only while a fetch is
     * running. The dialog's scroll offset is read and stored only while the dialog is showing;
     * otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Loads the player type, binds the player with a START intent and player type 3 unless a
     * binding exists or is pending, binds the cache service unless bound, and registers the three
     * local receivers. A receiver is created only while its field is null, and onStop nulls them,
     * so each start registers each receiver once. updatePlaybackUi at the end acts only if the
     * service is already connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent(
                    "com.mivorio.dev665279.app975260.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter(
                    "com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED");
            serviceFilter.addAction(
                    "com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction(
                    "com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED");
            serviceFilter.addAction(
                    "com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED");
            serviceFilter.addAction(
                    "com.mivorio.dev665279.app975260.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver
                        (audioServiceReceiver, serviceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                    new IntentFilter(ACTION_RINGTONE_SET);
            ringtoneFilter.addAction(ACTION_RINGTONE_ERROR);
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver
                        (ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.mivorio.dev665279.app975260.Radio257942.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.mivorio.dev665279.app975260.Radio257942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.mivorio.dev665279.app975260.Radio257942.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.mivorio.dev665279.app975260.Radio257942.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                    "com.mivorio.dev665279.app975260.Radio257942.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver
                        (playlistReceiver, playlistFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding it. The cache sync is cancelled, both services are unbound with their flags reset,
     * the receivers are unregistered and nulled, and progress updates are removed. The title and
     * seek bar references are dropped so they are looked up again, while audioService itself stays
     * set.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Make sure to save playlist.
        if (playlistExpandable
                && !Radio257942_PlaylistManager
                .isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A bgColor of -1 leaves the controls background alone; otherwise the color is stored and
     * painted onto the controls container. The swatch color always goes to applyThemeColor, where
     * -1 selects the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(final int bgColor,
                                        final int swatchColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
            if (v != null) {
                v.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for ACTION_RINGTONE_SET and ACTION_RINGTONE_ERROR; it reads the action
     * and changes no state for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!ACTION_RINGTONE_SET.equals(action)) {
                ACTION_RINGTONE_ERROR.equals(action);
            }
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED replace the playlist with the manager's
     * current one, re-apply the stored repeat and shuffle modes, sync it with the service and
     * refresh the list. NOT_LOADED starts an expansion from resources, and an ERROR broadcast with
     * status ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app975260.Radio257942.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed against the old playlist before it is replaced: the service gets the
                // new list afterwards only if it had none, or held a list equal to the old one.
                boolean updateServicePlaylist = audioService != null &&
                        ((audioService.getPlaylist() == null)
                                || audioService
                                .getPlaylist()
                                .isSameAs(playlist));

                // Keep the repeat and shuffle mode
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // The loaded playlist carries its own modes, so the stored preferences are applied
                // on top; getPlaylistMode falls back to the old playlist's mode when nothing is
                // stored.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio257942_PlaylistManager
                        .getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's playing position and playback state are copied into the new
                    // list before the adapter shows it.
                    syncServicePlaylist(playlist);

                    // Tell the adapter what is up
                    refreshPlaylistAdapter();
                    if (cacheBound) {
                        startCacheSync();
                    }
                    // After a load the list is saved back through the manager; the cache sync runs
                    // only while the cache service is bound.
                    savePlaylist();

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isCurrentPlaylistActive()
                            && audioService.getState()
                            == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev665279.app975260.Radio257942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing saved could be loaded, so the list is built by expansion, which also
                // starts the refresh animation.
                loadExpandedPlaylist();
                return;
            }
            if ("com.mivorio.dev665279.app975260.Radio257942.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same replacement as for LOADED, but without the save and the cache sync, because
                // the expansion was requested with SAVE_AFTER_EXPANDING. The refresh animation
                // stops even when the manager has no playlist.
                boolean updateServicePlaylist = audioService != null &&
                        ((audioService.getPlaylist() == null) ||
                            audioService
                            .getPlaylist()
                            .isSameAs(playlist));

                // Keep the repeat and shuffle mode
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio257942_PlaylistManager
                        .getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Tell the adapter what is up
                    refreshPlaylistAdapter();

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
                return;
            }
            // Only ERROR broadcasts read the STATUS extra. ERROR_EXPANDING stops the refresh
            // animation, and the saving and loading errors change nothing. A status name that
            // matches no constant makes valueOf throw.
            if (!"com.mivorio.dev665279.app975260.Radio257942.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev665279.app975260.Radio257942.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra(
                        "com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // No cache service broadcasts are handled.
        }
    }

    // Updates the UI from the player's broadcasts.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context,
                              final Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist.
            if (!isCurrentPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent
                        .getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);
                // Preparing shows the pause button, resets progress and stops blinking. Stopped
                // resets the bar and buttons and clears the title unless it already reads
                // no_track. Playing refreshes from the service, and Paused shows play and starts
                // blinking. The rows are redrawn afterwards so each shows its new state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position extra defaults to 0 when missing, and the seek bar is updated only if
            // it has been found.
            if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra(
                        "com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Clear the text while stopped if a status message is showing
                String text = intent.getStringExtra(
                        "com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track string; non-empty text is used as is
                // unless the clearing case applies.
                if (text != null && text.length() != 0) {
                    if (audioService != null
                            && audioService.getState()
                            == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTitleText(text);
                return;
            }
            // For ERROR broadcasts the message, when present, replaces the title; TRACK_CHANGED
            // changes nothing here.
            if (!"com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action)) {
                String errMessage = intent.getStringExtra(
                        "com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
                if (errMessage != null) {
                    setTitleText(errMessage);
                }
            }
        }
    }

    // Brings the cache state of the playlist items in line with the cached
    // files and the player's state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; every read goes through it.
         */
        Radio257942 activity;

        /**
         * Runs off the UI thread and returns whether any cache record changed. With the player
         * bound, each tracked item is checked against its file, queued downloads restart when
         * downloading is allowed, stale PLAYING or STREAMING states become STOPPED, and the
         * player's current item takes the player's state. Without the player only the file checks
         * run. The loop tests isCancelled on each pass, so a cancel from startCacheSync or onStop
         * ends it early.
         */
        @Override
        protected final Object doInBackground(final Object... params) {
            Playlist playlist = activity.playlist;
            boolean dataChanged = false;
            if (playlist != null && activity.cacheService != null) {
                boolean hasNetwork = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist
                            = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    // When this list is not the service's, AudioItem.empty() is used as the
                    // comparison item, and isCurrentItem only takes effect together with
                    // isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist ?
                            activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String location = item.uri;
                            boolean isCurrentItem
                                    = item.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(location)) {
                                CacheItem scItem = activity.cacheService
                                        .getItem(location);
                                // A saved item stays saved only while its cached file is
                                // present.
                                if (scItem.saved) {
                                    if (!activity.isCachedFileAvailable(
                                            scItem.fileName)) {
                                        activity.cacheService.setItemSaved(
                                                location, false);
                                        dataChanged = true;
                                    }
                                } else if (scItem.state == CacheItem
                                        .CacheState.DOWNLOADED) {
                                    // A DOWNLOADED item that is not marked saved becomes saved
                                    // when its file exists and drops to NONE when it does not;
                                    // either way the list needs a redraw.
                                    if (activity.isCachedFileAvailable(
                                            scItem.fileName)) {
                                        activity.cacheService.setItemSaved(
                                                location, true);
                                    } else {
                                        activity.cacheService.setItemStatus(
                                                location,
                                                CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                CacheItem.CacheState state =
                                        scItem.state;
                                // A QUEUED download restarts only when NetworkState allows
                                // downloading and the item is downloadable and not a live stream.
                                // PLAYING or STREAMING on any item other than the player's current
                                // one becomes STOPPED.
                                if (hasNetwork &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    // Restart a queued download
                                    if (item.isDownloadable() && !item.type
                                            .isLiveStream()) {
                                        activity.cacheService.downloadFile(
                                                item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(
                                            location,
                                            CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The player's current item takes STREAMING or PLAYING while playing,
                            // depending on isStreaming, or PAUSED while paused; a stopped player
                            // leaves its record as it is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                // Update based on current player state.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(
                                                location,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(
                                                location,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    dataChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(
                                            location,
                                            CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player only the file checks run; records that already agree with
                    // the disk are skipped with continue and do not count as a change.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String location = item.uri;
                            if (activity.cacheService.isTracked(location)) {
                                CacheItem scItem =
                                        activity.cacheService
                                                .getItem(location);
                                if (scItem.saved) {
                                    if (activity.isCachedFileAvailable(
                                            scItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemSaved(
                                            location, false);
                                } else {
                                    if (scItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCachedFileAvailable(
                                            scItem.fileName)) {
                                        activity.cacheService.setItemSaved(
                                                location, true);
                                    } else {
                                        activity.cacheService.setItemStatus(
                                                location,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Boxed because the task is declared without type parameters, so doInBackground
            // returns Object and onPostExecute casts it back.
            return new Boolean(dataChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when something changed, the task was not cancelled and the list
         * view exists.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            Boolean dataChanged = (Boolean) result;
            if (!isCancelled() && dataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
