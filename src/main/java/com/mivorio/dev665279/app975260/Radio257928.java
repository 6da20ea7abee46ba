/*
 * Shows a list of audio tracks and plays them through a bound audio service, keeping the list, the
 * on-screen controls and the service's own list in step. The list is either built directly from
 * four resource arrays in onCreate or, when Playlist.isExpandable says so, produced by a separate
 * playlist manager service that loads, expands and saves a playlist file and reports back through
 * local broadcasts. onStart binds the audio and cache services and registers three local
 * receivers; onStop undoes all of it and, for an expandable list, saves it. The playlist field,
 * the adapter and the service's list are the state these pieces share. Context menu and toolbar
 * actions send service intents for playback, downloads, sharing and setting a track as a ringtone,
 * notification or alarm sound. Track details are fetched by background tasks behind a progress
 * dialog (id 3) and shown in an info dialog (id 2), while another background task reconciles the
 * cache service's records with files on disk.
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

public class Radio257928 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Four parallel resource arrays (files, titles, descriptions, types) that describe the tracks.
     * onCreate hands all four to PlaylistBuilder.fromResources when the list can be built in
     * place, and expandPlaylist passes them as extras to the playlist manager.
     * Playlist.isExpandable reads the types and files arrays to choose between those two routes.
     */
    private static final int RES_MEDIA_FILES = R.array.Radio257928_track_files;
    private static final int RES_TRACK_TITLES = R.array.Radio257928_track_titles;
    private static final int RES_DESCRIPTIONS = R.array.Radio257928_track_descriptions;
    private static final int RES_TRACK_TYPES = R.array.Radio257928_track_types;

    /**
     * Path given to every PlaylistBuilder in this class, both the in-place build in onCreate and
     * the shell built in expandPlaylist, so lists from either route carry the same path.
     */
    private static final String PLAYLIST_PATH = "Radio257928/radio_playlist_975260_665279_257928";

    /**
     * Name of the shared preferences file behind getPlayerPrefs, where setPlaylistMode and
     * setRepeatMode store the PLAYLIST_MODE and REPEAT_MODE names. The three PREF_ keys below go
     * to a different store, the activity-private getPreferences file, which savePlaylistState
     * writes and refreshPlaylistView reads.
     */
    private static final String AUDIO_PREFS = "com.mivorio.dev665279.app975260.AudioActivity";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Bundle keys that onSaveInstanceState writes and onCreate reads back, so the info dialog's
     * contents, a pending info fetch, the track title and the refresh-menu flags survive the
     * activity being recreated.
     */
    private static final String TRACK_INFO_LAST_BAD_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * PLAYLIST_FILE names the file the playlist manager loads, expands into and saves. The other
     * two go to the cache service as soon as it connects: a file switch followed by a load
     * request.
     */
    private static final String PLAYLIST_FILE = "Radio257928_playlist.json";
    private static final String AUDIO_CACHE_FILE = "audio_cache.dat";
    private static final String METADATA_FILE = "Radio257928_cache.dat";

    /**
     * 86,400,000 ms; the product fits in an int before widening, so it does not overflow. This is
     * the max age that loadPlaylist sends from onCreate and onRestart in the usual case.
     */
    private static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;
    private static final long DEFAULT_PLAYLIST_LOAD_AGE_LIMIT_MILLISECS = MILLISECS_PER_DAY;

    /**
     * Request code for the system write-settings screen opened from
     * requestWriteSettingsPermission; onActivityResult matches it. It is kept apart from codes 1
     * to 3, the runtime storage permission codes that also encode the sound type.
     */
    private static final int PERMISSION_REQUEST_CODE = 50;

    private static boolean enabled = true;
    /**
     * Static, so one helper serves every instance of this activity; isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    private int swatchColor;
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and set to null only in onDestroy. After onStop
     * unbinds, it can therefore still hold the last service reference. Most callers test it for
     * null first, because clicks and broadcasts can arrive before the first bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from a successful cache bind until onStop's unbind or an unexpected disconnect. onStart
     * binds only when it is false, and the playlist receiver restarts the cache sync only when it
     * is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The single running CacheSyncTask. startCacheSync cancels it before replacing it, and onStop
     * cancels and clears it.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Contents of the info dialog (id 2). setTrackInfo or the metadata callback fill them,
     * onPrepareDialog copies them into the dialog's views, and the bundle carries them across
     * recreation. trackInfoScrollY is the dialog's vertical scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched while the progress dialog (id 3) is up.
     * onSaveInstanceState stores it, and a non-null value restored in onCreate makes the playlist
     * load use a max age of 0.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri by hasNewHtml. When the two are equal, dialog 3 skips the
     * stream query and shows the info dialog with empty stream data. volatile makes a write from
     * any thread visible to reads on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Whether the list comes from the playlist manager rather than the in-place resource build. It
     * gates saving in onStop and the reload checks in onRestart, and is restored from the bundle
     * unless onCreate recomputes it.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected or refreshPlaylistView first finds both a list and a service may start
     * track 0, and that method clears the flag.
     */
    private boolean autoPlayOnStart;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady records that progress should show in the refresh action once the
     * options menu exists. needRefreshAction decides whether the menu keeps its refresh item at
     * all.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True from the moment the info dialog is shown until its OK button or a cancel. onCreate uses
     * it to load the list with a max age of 0, and onSaveInstanceState uses it to capture the
     * scroll offset.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoader audioCacheClient;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate looks the id up; the share actions pass it to AppInfo.getAppName for their
     * fallback text.
     */
    int appNameId = -1;
    /**
     * -1 means no set-sound request is pending. The same applies to pendingItemIndex.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Fallback colors used until applyThemeColors derives colors from the toolbar theme or from
     * onToolbarSwatchReady.
     */
    private int themeColor = 0xDFFFFFFF;
    private int textColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set when a bind is requested and serviceBound once it connects. onStart
     * skips binding while either is true, so no second bind is issued while one is in flight.
     * onStop clears both only when the service had connected.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private boolean blinkOn = false;
    /**
     * Created when the activity object is constructed on the main thread, so runnables posted by
     * showTrackInfo and onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Track index to start once both the list and the service are present. It is read from the
     * launching intent's AutoPlayTrack extra on a fresh launch only, and reset to -1 after one
     * attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for the audio service, which reconciles the activity's list with the service's on
     * connect. When the service already holds a non-empty list that isSameAs this one, the
     * activity adopts the service's instance. When the service holds nothing, it receives this
     * list. Any pending auto-play is then performed.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // The binder is expected to be a ServiceBinder; the checks below allow for
            // serviceRef.get() returning null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;
            // Runs before the list reconciliation, so it reflects whatever list the service held
            // at bind time.
            updateNowPlaying();

            // A service that is paused on this list makes the elapsed time blink, just as the
            // Paused broadcast does.
            if (audioService != null &&
                    isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist =
                        audioService.getPlaylist();

                if (currentPlaylist != null &&
                        currentPlaylist.size() != 0) {
                    // From here on, the activity, the adapter and the service all refer to the one
                    // instance returned by getPlaylist, so the rows draw from the same object the
                    // service uses.
                    if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(currentPlaylist);
                    }
                } else {
                    // The service had no list or an empty one. It receives this list and
                    // setAutoPlay(false), as playTrack also does.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Auto-play is allowed only when the service is stopped, or paused on a different
                // list. Example: when the service is paused on this same list, canAutoPlay is
                // false and playback stays paused.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit track from the intent takes priority and clears both flags, so at
                // most one auto-play starts here. refreshPlaylistView applies the same rules, and
                // whichever of the two first sees both a list and a service consumes the flags.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. audioService keeps its last value, and
            // serviceBinding stays as it was.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. On connect it selects the audio cache file, asks for the
     * metadata file to load and starts a cache sync. The file switch and load request are issued
     * before the sync walks the playlist against this service's records.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService =
                    (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;

            audioCacheService.switchFile(AUDIO_CACHE_FILE);
            audioCacheService.requestLoad(METADATA_FILE);
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheClient = null;
        }
    };

    /**
     * Each tick flips the elapsed-time view between visible and invisible. startBlinking and
     * stopBlinking control it, and stopBlinking leaves the view visible. Tick timing lives in
     * BlinkTimer.
     */
    private BlinkTimer blinkTimer =
            new BlinkTimer(new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                        blinkOn = !blinkOn;
                    }
                }
            });

    /**
     * Refreshes the seek bar and elapsed time from the service, then reposts itself one second
     * later while the service reports playing, so the loop ends by itself after playback stops. It
     * posts on the seek bar when one exists, otherwise on the elapsed-time view. A position of -1
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position =
                            audioService.getPosition();
                    seekBar.setProgress(position);
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                    return;
                }
                int position =
                        audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the share text for an item: the title, then any of album, artist and year in
     * parentheses, then the uri for remote items, all wrapped in the listening_to string. Example:
     * title Song, album Hits, year 1999 gives Song (Hits, 1999). With no title the uri alone is
     * used. A null item, or one with neither title nor uri, passes an empty argument to the
     * format.
     */
    private String buildListeningText(final AudioItem item) {
        String listeningText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum =
                        album != null && album.length() > 0;
                boolean hasArtist =
                        artist != null && artist.length() > 0;
                boolean hasYear =
                        year != null && year.length() > 0;

                // Separators appear only between parts that are present. Example: artist and year
                // only give (Artist, 1999); year only gives (1999).
                if (hasAlbum || hasArtist ||
                        hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", ";
                            title += artist;
                        }
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                listeningText = title;
            } else {
                if (item.uri != null && item.uri.length() > 0)
                    listeningText = item.uri;
            }
        }

        listeningText =
                getString(R.string.listening_to, listeningText);

        return listeningText;
    }

    /**
     * Second step of setting a sound. requestCode 1, 2 or 3 picks ringtone, notification or alarm.
     * position is the track's list position, as the callers pass listPosition. Both are kept
     * in fields so the permission result can finish the job, and they are reset to -1 whenever no
     * request is left pending.
     */
    private void requestSetSound(final int requestCode, final int position) {
        // Saved first so the job can be finished after this method returns. The rationale dialog's
        // OK path reads permissionRequestCode, and onRequestPermissionsResult reads
        // pendingItemIndex.
        this.permissionRequestCode = requestCode;
        this.pendingItemIndex = position;

        int permissionResult =
                ContextCompat.checkSelfPermission(
                        this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without storage permission the work is deferred. Either a rationale dialog leads to the
        // request, or the request is made directly. Both paths return with the pending fields
        // still set for onRequestPermissionsResult.
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShow =
                    ActivityCompat.shouldShowRequestPermissionRationale(
                            this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShow) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code (1 to 3) is reused as the request code,
                                        // so the result handler knows which sound type to set.
                                        ActivityCompat.requestPermissions(
                                                Radio257928.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
                return;
            }
            // Same code as the sound type, matched by case 1, 2 or 3 in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    requestCode);
            return;
        }

        // Permission is already held, so the sound is set immediately and the pending state is
        // cleared. Any code other than 1 to 3 does nothing.
        switch (requestCode) {
            case 1:
                setAsSound(
                        position,
                        RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(
                        position,
                        RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(
                        position,
                        RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the playlist file, passing the age limit as an
     * extra. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter
     * makes the receiver call expandPlaylist. onCreate passes 0 when an info dialog is showing or
     * pending, and one day otherwise.
     */
    private void loadPlaylist(final long maxAgeMillisecs) {
        Intent loadIntent = new Intent(
                "com.mivorio.dev665279.app975260.Radio257928.PlaylistManager.action.LOAD",
                null,
                this,
                Radio257928_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE);
        loadIntent.putExtra(
                "com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Called from the info-fetch callbacks. It clears the fetch state at once, then posts the
     * dialog switch to the handler. There the progress dialog (id 3) is removed and discarded, the
     * info fields are filled, the scroll offset is reset and the info dialog (id 2) is shown;
     * onPrepareDialog copies the fields into its views.
     */
    void showTrackInfo(final AudioItem item,
                       final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to both the activity's list and the service's list, which need not be
     * the same object. The mode's name is then stored under PLAYLIST_MODE, where getPlaylistMode
     * looks first. The toolbar buttons pass toast text; the menu items pass null and show nothing.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode,
                                 String text) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * Applies a repeat mode to the service through setRepeatMode and to the activity's list field.
     * It then stores the mode's name under REPEAT_MODE and shows the text when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String text) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * Fills the info fields for a track with optional stream data. With data, the stream's song
     * title is appended to the title when it is non-empty. The stream section then lists status,
     * current and unique listeners, peak, maximum and bitrate, one per line. Artist, album and
     * year are cleared in both cases, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String listenerText;
        // Compared by reference with StreamInfo.empty(), which the error paths pass. A null info
        // is treated the same way.
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator =
                    System.getProperty("line.separator");
            String streamTitle = info.getSongTitle();
            // Example: item title Jazz Radio and song title Blue Train give Jazz Radio, a blank
            // line, then Blue Train.
            trackInfoTitle = streamTitle.length() > 0
                    ? item.title + lineSeparator + lineSeparator + streamTitle
                    : item.title;
            // An info.status of 0 reads as offline; any other value reads as online.
            listenerText =
                    getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) +
                    lineSeparator +
                    getString(
                            R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners),
                            Integer.valueOf(info.uniqueListeners)) +
                    lineSeparator +
                    getString(
                            R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners)) +
                    lineSeparator +
                    getString(
                            R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners)) +
                    lineSeparator +
                    getString(
                            R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            listenerText = "";
        }
        trackInfoShoutcast = listenerText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows an OK/Cancel dialog. Both buttons share one click handler, which tells them apart by
     * which. Dismissing the dialog any other way calls cancelHandler, so callers clear pending
     * state in both places.
     */
    private void showConfirmDialog(final String message,
                                   DialogInterface.OnClickListener clickHandler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        AlertDialog.Builder alertBuilder
                = new AlertDialog.Builder(this);
        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton(android.R.string.ok, clickHandler);
        alertBuilder.setNegativeButton(android.R.string.cancel, clickHandler);
        alertBuilder.setOnCancelListener(cancelHandler);

        AlertDialog alertDialog
                = alertBuilder.create();

        alertDialog.show();
    }

    /**
     * Play and pause swap visibility. Pause shows only while playback is on and the service is
     * playing this activity's list; play shows otherwise. The button views are looked up once and
     * cached.
     */
    private void updatePlaybackButtons(boolean playing) {
        boolean isPlaying =
                playing && isPlayingPlaylist();

        if (playButton == null)
            playButton =
                    (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);

        if (pauseButton == null)
            pauseButton =
                    (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * True only when the cache service is bound, a file name is given and the file exists at the
     * cache path the service reports. CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Checks the cache records of the playlist's items against the files on disk, in place of a
     * check that is still running.
     */
    private void startCacheSync() {
        // cancel(true) may interrupt the running task. Its loops also stop at the next item once
        // isCancelled is true.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // Set before execute because doInBackground reads every input through this reference.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * True for any non-null string other than lastBadHtml. While lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First step of setting a sound when the app cannot write system settings. The code and
     * position are saved, and OK opens the system's write-settings screen for this package with
     * request code 50. onActivityResult then rechecks the grant and, if it was given, continues
     * with requestSetSound using the saved values. Cancel or dismiss clears them.
     */
    private void requestWriteSettingsPermission(
            final int requestCode,
            final int position) {
        this.permissionRequestCode = requestCode;
        this.pendingItemIndex = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev665279.app975260"));
                                startActivityForResult(
                                        intent,
                                        PERMISSION_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    // Hands a newly loaded playlist to the audio service, keeping the track it is currently on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new list, nothing happens. When the service holds no list, the new
        // one is handed over with no index work.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist =
                    audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureInitialized();
                // The service's list may match neither the activity's list nor the new one. In
                // that case the service is left playing its other list, and this method returns
                // without handing anything over.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist))
                        return;
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the item is looked up in the new list, first by item and
                    // then by uri. With no current item the index is -1.
                    int currentPlayerTrack =
                            currentPlaylist.getCurrentIndex();
                    if (currentPlayerTrack == -1 ||
                            !AudioItem.areSame(
                                    currentPlaylist.getItem(currentPlayerTrack),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem =
                                audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentPlayerTrack =
                                    newPlaylist.indexOf(currentItem);
                            if (currentPlayerTrack == -1)
                                currentPlayerTrack =
                                        newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            currentPlayerTrack = -1;
                        }
                    }
                    // Only a valid index is applied, so an item missing from the new list leaves
                    // the new list's own current index in place.
                    if (newPlaylist.isValidIndex(currentPlayerTrack))
                        newPlaylist.setCurrentIndex(currentPlayerTrack);
                }
                // Copies the service's playback state onto the new list before the hand-off.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the shown text instead of
     * queueing another toast. Null or empty messages are ignored.
     */
    void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colors the play, pause and stop icons and the title and time text. A color of -1 means
     * derive it from the theme's toolbar_theme attribute; when that attribute does not resolve,
     * themeColor keeps its previous value. textColor becomes the theme's accent color computed
     * against themeColor, or themeColor when the attribute is missing.
     */
    private void applyThemeColors(int toolbarThemeColor) {
        if (toolbarThemeColor == -1) {
            int currentToolbarTheme =
                    ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (currentToolbarTheme != 0) {
                toolbarThemeColor =
                        ThemeUtils.getTextColor(
                                ThemeUtils.getThemedContext(this, currentToolbarTheme));
                themeColor = toolbarThemeColor;
            }
        } else
            themeColor = toolbarThemeColor;

        textColor = themeColor;
        int currentToolbarTheme =
                ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (currentToolbarTheme != 0) {
            textColor =
                    ThemeUtils.getAccentColor(
                            ThemeUtils.getThemedContext(this, currentToolbarTheme),
                            themeColor);
        }

        // SRC_IN tints the icon's opaque pixels with themeColor and keeps its shape.
        ImageView image =
                (ImageView) findViewById(R.id.play);
        if (image != null)
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        image =
                (ImageView) findViewById(R.id.pause);
        if (image != null)
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        TextView messageView =
                (TextView) findViewById(R.id.track_title);
        if (messageView != null)
            messageView.setTextColor(themeColor);
        messageView =
                (TextView) findViewById(R.id.time_current);
        if (messageView != null)
            messageView.setTextColor(themeColor);
        image =
                (ImageView) findViewById(R.id.stop);
        if (image != null)
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Final step of setting a sound. In order, it checks that external storage is mounted, a list
     * exists, the position is valid, the item is not a live stream and, for ringtones only, that
     * the device has a phone. Each failure shows a long toast. Otherwise SetRingtoneService is
     * started with the item, the list's folder and the RingtoneManager type.
     */
    private void setAsSound(final int position, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtone = new Intent(this, SetRingtoneService.class);
                        setRingtone.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtone.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtone.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtone);
                    }
                } else {
                    Toast.makeText(
                            this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the time view up on first use and caches it. onStop clears the cached title and seek
     * bar views but not this one.
     */
    private void setCurrentTime(final String time) {
        if (currentTimeView == null)
            currentTimeView =
                    (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Starts a track. It marks the track current on the activity's list and takes the item from
     * the adapter. Only when both the item and the service exist does it hand the list to the
     * service and start it with the play action and the track index. Without a service nothing
     * starts, though the list's current index has already moved.
     */
    private void playTrack(final int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            startIntent.putExtra(
                    "com.mivorio.dev665279.app975260.extra.TRACK_INDEX",
                    position);

            startService(startIntent);

            // Clearing the cached title view makes the next updateNowPlaying fetch the now-playing
            // text again, since that method sets the title only when this view is null.
            trackTitleView = null;

            // Not bound yet, so the service is bound with the start intent. onServiceConnected
            // will then run updateNowPlaying, which is why the direct call below is skipped.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(
                        startIntent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * statusText keeps the last title so onSaveInstanceState can store it and the audio receiver
     * can compare it with the no_track string.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView =
                    (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException. The callers pass only the three types handled here.
     */
    private String getSoundTypeName(final int type) {
        int nameId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + type);
        }

        return getString(nameId);
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays and save it
     * afterwards. A list shell is built without fromResources and handed over through the static
     * setLoadedPlaylist before the service starts. The finished list comes back through
     * getLoadedPlaylist on PLAYLIST_EXPANDED. updateRefreshMenu then shows progress, or defers it
     * until the menu exists.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev665279.app975260.Radio257928.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio257928_PlaylistManager.class);
        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        builder.path = PLAYLIST_PATH;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist loadedPlaylistSaved = builder.build();
        Radio257928_PlaylistManager.setLoadedPlaylist(loadedPlaylistSaved);
        intent.putExtra(
                "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID",
                RES_MEDIA_FILES);
        intent.putExtra(
                "com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID",
                RES_TRACK_TITLES);
        intent.putExtra(
                "com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                RES_DESCRIPTIONS);
        intent.putExtra(
                "com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                RES_TRACK_TYPES);
        intent.putExtra(
                "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE);
        intent.putExtra(
                "com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        updateRefreshMenu();
    }

    /**
     * Puts the list on screen, creating the adapter on the first call and re-pointing it at the
     * list afterwards. It restores the scroll position saved by savePlaylistState (0 if none),
     * then tries pending auto-play with the same rules as onServiceConnected. It does nothing
     * before onCreate sets recyclerView.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio257928);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Activity-private preferences, the same store that savePlaylistState writes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex =
                    prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // An explicit track wins; otherwise track 0 starts only when autoPlayOnStart is set. Once
        // a list and a service both exist, the flags are consumed even if playback did not start
        // because the service was busy with this list.
        if (playlist != null && audioService != null) {
            boolean samePlaylist;
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayOnStart)
                    return;
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences(AUDIO_PREFS, MODE_PRIVATE);
    }

    // A saved shuffle mode comes first; else the playlist's, the service's, or sequential.
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String savedMode = getPlayerPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            // A stored name that matches no ShuffleMode constant makes valueOf throw
            // IllegalArgumentException.
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if (shuffleMode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            shuffleMode =
                    Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Records the first fully visible row, the list's playback state and its current index in the
     * activity-private preferences. A row index of -1, meaning no row is fully visible, is stored
     * as 0. Nothing is saved before the layout manager exists. Called from onPause and before a
     * refresh.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int topPosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topPosition == -1)
                topPosition = 0;

            SharedPreferences prefs =
                    getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(
                            PREF_LIST_INDEX, topPosition);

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
     * True when the service's list isSameAs the activity's; it says nothing about whether audio is
     * playing. Broadcast handling, the prev and next buttons and updateNowPlaying all depend on
     * it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Stops the blink and leaves the time visible. It does nothing before the time view has been
     * looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * From Android 6.0 (API 23), writing system settings needs a per-app grant, which
     * Settings.System.canWrite checks. Earlier releases have no such grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * A missing TelephonyManager counts as capable. Only a device reporting PHONE_TYPE_NONE, such
     * as a Wi-Fi-only tablet, returns false, and ringtones are refused there.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows progress by expanding the refresh item's action view. If the options menu has not been
     * built yet, the request is remembered in startProgressWhenReady, and onCreateOptionsMenu
     * applies it.
     */
    private void updateRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);

            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void resetProgress() {
        if (seekBar == null)
            seekBar =
                    (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Collapses the refresh action and drops any deferred request. Called after an expansion
     * succeeds or fails, and from onStop.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
    }

    /**
     * Refreshes title, time and buttons only when the service is playing this activity's list. The
     * title is re-read only when the cached title view is null, for example after playTrack or
     * onStop cleared it. While playing, any pending progress update on the time view is removed
     * before a new one is posted, so repeated calls do not start a second one-second loop there.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position =
                        audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(
                            progressUpdater,
                            1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlaybackButtons(
                    audioService.isPlaying());
        }
    }

    /**
     * Hands the current list to the playlist manager through the static setter and asks it to save
     * to the playlist file. PLAYLIST_SAVED reports completion.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.mivorio.dev665279.app975260.Radio257928.PlaylistManager.action.SAVE",
                null,
                this,
                Radio257928_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE);
        Radio257928_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    private void startBlinking() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
        if (position < 0)
            return;

        playTrack(position);

        String eventName = getEventName();
        String eventParameter = getActivityTitleForAnalytics();
    }

    /**
     * Builds a track's context menu. Each entry's item id is the list position and its group id is
     * the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected
     * switches on the group and reads the position back from the id. An invalid position gets an
     * empty menu.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone entry needs both its permission flag and a phone; notification and alarm
            // entries need only their flags.
            if (ringtoneAllowed && isPhoneCapable()) {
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
        return getString(R.string.Radio257928_activity_title);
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
        return
                getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this,
                "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen. resultCode is not used; the grant is
     * checked again with canWriteSettings. If it was granted and a request is pending, the storage
     * step continues with the saved code and position; if not, the pending state is cleared. Every
     * result also reaches the superclass.
     */
    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data)
    {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 &&
                        pendingItemIndex != -1)
                    requestSetSound(
                            permissionRequestCode,
                            pendingItemIndex);
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar and indicator buttons by view id. Play, pause and stop go to the
     * service as intents. Prev and next do too while the service is playing this list; otherwise
     * they only move the activity's list cursor. The shuffle and repeat buttons cycle their modes
     * and show a toast.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the activity's list to the service first, so playback starts on
                    // this list even if the service held another. It starts at the list's current
                    // index, or at 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int track;
                    if (playlist != null)
                        track = playlist.getCurrentIndex();
                    else
                        track = 0;
                    intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX",
                            track);
                    intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    String eventName =
                            getEventName();
                    String eventParameter =
                            getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is on another list or absent, only the activity's list moves,
                // and the rows are redrawn against the new current index without starting
                // playback.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent fwdIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(fwdIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // getPlaylistMode reads the saved preference first, so the toggle follows what was
                // last chosen rather than the list's field.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The cycle starts from the list's current mode, or from OFF with no list.
                Playlist.RepeatMode repeatMode = playlist != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF, each
                // with its own toast.
                switch (repeatMode) {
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

    /**
     * Handles context menu choices. The item id is the list position and the group id selects the
     * action; an id of -1 or an unknown group goes to the superclass. Most actions first check for
     * a list, a service or a permission flag and do nothing without it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int listPosition = item.getItemId();
        if (listPosition == -1)
            return super.onContextItemSelected(item);

        boolean logEvent = false;
        int groupId = item.getGroupId();
        switch (groupId) {
            // Info: the item is stored as pending and the progress dialog (id 3) is shown.
            // onPrepareDialog then starts the fetch that replaces it with the info dialog.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listPosition);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Sound actions take two steps: the write-settings grant first, then requestSetSound
            // for storage permission. The group number doubles as the request code.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSetSound(1, listPosition);
                    } else {
                        requestWriteSettingsPermission(
                                1, listPosition);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSetSound(2, listPosition);
                    } else {
                        requestWriteSettingsPermission(
                                2, listPosition);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSetSound(3, listPosition);
                    } else {
                        requestWriteSettingsPermission(
                                3, listPosition);
                    }
                }
                break;
            // Share builds the text from the track and opens the system share sheet with
            // ACTION_SEND. If the text is empty, it falls back to the app name.
            case 4:
                if (shareAllowed) {
                    Intent shareMusicIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listPosition);
                        if (audioItem != null) {
                            String listeningText =
                                    buildListeningText(audioItem);
                            if (listeningText.length() == 0) {
                                listeningText =
                                        getString(R.string.listening_to,
                                                AppInfo.getAppName(this, appNameId));
                            }

                            shareMusicIntent = new Intent(
                                    Intent.ACTION_SEND);
                            shareMusicIntent.setType("text/plain");
                            shareMusicIntent.putExtra(
                                    Intent.EXTRA_TEXT, listeningText);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareMusicIntent != null) {
                        startActivity(shareMusicIntent);
                    }
                }
                break;
            // Download then play. A PendingIntent that plays this track from this list goes to the
            // cache service with AUTOPLAY set: directly when the service is bound, or in a
            // DOWNLOAD intent otherwise. It carries a nested PendingIntent that reloads the
            // playlist file. Only downloadable tracks that are not live streams qualify.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listPosition);
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        // Each PendingIntent needs a fresh request code. With flags 0, getService
                        // returns an existing PendingIntent when an equal intent (same action,
                        // component and data, extras ignored) was registered under the same code,
                        // and that one would keep an earlier track's extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist =
                                playlist;
                        String trackTitle = audioItem.title;

                        Intent tapIntent = new Intent(
                                "com.mivorio.dev665279.app975260.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        tapIntent.putExtra(
                                "com.mivorio.dev665279.app975260.extra.TRACK_INDEX",
                                listPosition);
                        tapIntent.putExtra(
                                "com.mivorio.dev665279.app975260.extra.PLAYER_TYPE",
                                3);
                        if (currentPlaylist != null)
                            tapIntent.putExtra(
                                    "com.mivorio.dev665279.app975260.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        tapIntent.putExtra(
                                "com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio257928_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            tapIntent.putExtra(
                                    "com.mivorio.dev665279.app975260.extra.TITLE",
                                    trackTitle);
                        }
                        Intent loadIntent =
                                Radio257928_PlaylistManager.createLoadIntent(
                                        this,
                                        PLAYLIST_FILE);
                        tapIntent.putExtra(
                                "com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        RequestCodes.next(),
                                        loadIntent,
                                        0));
                        PendingIntent pendingIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                tapIntent,
                                0);

                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(
                                        audioItem.uri,
                                        false,
                                        true,
                                        pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "com.mivorio.dev665279.app975260.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra(
                                        "com.mivorio.dev665279.app975260.extra.AUTOPLAY",
                                        true);
                                cacheIntent.putExtra(
                                        "com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(cacheIntent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download without playing. When the cache service is not bound, the DOWNLOAD intent
            // carries AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listPosition);
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra(
                                    "com.mivorio.dev665279.app975260.extra.FROM_URI",
                                    audioItem.uri);
                            cacheIntent.putExtra(
                                    "com.mivorio.dev665279.app975260.extra.AUTOPLAY",
                                    false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13:
                if (playlist != null &&
                        audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(listPosition);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the track.
            case 14:
            case 15:
                playTrack(listPosition);
                logEvent = true;
                break;
            // Pause and stop act only on the row that is current on the list the service is
            // playing; other rows are ignored.
            case 16:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(listPosition)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(listPosition)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Resets saved progress. For the row currently playing on this list, the service's
            // position is reset too. For other rows only the cache service's record is reset,
            // which needs that service bound. Rows redraw only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(listPosition)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                    playlist.getUri(listPosition),
                                    0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(
                                playlist.getUri(listPosition),
                                0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service or, when it is not bound, through
            // a DELETE intent to the cache service.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listPosition);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev665279.app975260.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra(
                                    "com.mivorio.dev665279.app975260.extra.FROM_URI",
                                    audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        if (logEvent) {
            String eventName =
                    getEventName();
            String eventParameter =
                    getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Sets up the screen, restores saved state, reads the launch intent and decides how the list
     * is obtained. The order matters: the bundle and the intent set the flags that the playlist
     * load and the first refreshPlaylistView act on.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);

        localBroadcastManager =
                LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257928_activity_title);

        // The controls are inflated into a stub; if inflation returns no view, the stub is hidden.
        ViewStub stub =
                (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(
                    R.layout.radio_controls);
            // With View.NO_ID, the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);

            View controlsView =
                    stub.inflate();

            if (controlsView == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton =
                    (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton =
                    (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
            stopButton =
                    (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(Radio257928.this);

        recyclerView =
                (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its contents, so adapter changes do not
        // relayout it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
            appNameId = AppInfo.getAppNameId(this);

        boolean trackInfoPending = false;
        // The activity was recreated, so dialog contents, a pending info fetch, the title and the
        // menu flags come back from the bundle. A restored pending item marks the info fetch as
        // outstanding.
        if (bundle != null) {
            showingTrackInfo =
                    bundle.getBoolean(SHOWING_TRACK_INFO);

            lastBadHtml =
                    bundle.getString(TRACK_INFO_LAST_BAD_HTML);
            pendingTrackItem =
                    bundle.getParcelable(GETTING_TRACK_INFO);
            trackInfoPending = pendingTrackItem != null;
            trackInfoTitle =
                    bundle.getString(TRACK_INFO_TITLE);
            trackInfoAlbum =
                    bundle.getString(TRACK_INFO_ALBUM);
            trackInfoArtist =
                    bundle.getString(TRACK_INFO_ARTIST);
            trackInfoYear =
                    bundle.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast =
                    bundle.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription =
                    bundle.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY =
                    bundle.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText =
                    bundle.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                    bundle.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction =
                    bundle.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable =
                    bundle.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh launch. After recreation it stays -1, so
            // the track does not restart.
            autoPlayTrack = bundle == null
                    ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification =
                    intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of track 0 also requires a fresh launch, and it is off when the activity was
        // opened from a notification.
        autoPlayOnStart =
                bundle == null && !fromNotification;

        // While the playlist manager is already loading or expanding, no new request is made, and
        // its result arrives through the playlist receiver. Otherwise an expandable list is loaded
        // from the file, and any other list is built in place from resources and shown at once.
        boolean loadingOrExpanding =
                Radio257928_PlaylistManager.isLoadingOrExpanding(this);
        if (!loadingOrExpanding) {
            playlistExpandable =
                    Playlist.isExpandable(this, RES_TRACK_TYPES, RES_MEDIA_FILES);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Example: on a fresh launch the file is accepted up to one day old; with an info
                // dialog shown or pending, the max age is 0.
                long ttl = DEFAULT_PLAYLIST_LOAD_AGE_LIMIT_MILLISECS;
                if (showingTrackInfo || trackInfoPending)
                    ttl = 0;

                loadPlaylist(ttl);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = PLAYLIST_PATH;
                builder = builder.fromResources(this,
                        RES_MEDIA_FILES,
                        RES_TRACK_TITLES,
                        RES_DESCRIPTIONS,
                        RES_TRACK_TYPES);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();

                playlist = builder.build();

                refreshPlaylistView();
            }
        } else {
            // The manager is busy. A fresh launch recomputes whether the list is expandable, and
            // progress is shown if an expansion is running.
            if (bundle == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, RES_TRACK_TYPES, RES_MEDIA_FILES);
                needRefreshAction = playlistExpandable;
            }
            if (Radio257928_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        Display display =
                ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info dialog. Its inflated view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState, and OK or cancel clears showingTrackInfo. Dialog 3
     * is an indeterminate progress dialog; cancelling it stops the running fetch and discards the
     * dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu. Share is either forced to an always-visible icon or removed. The
     * refresh item is kept only when needRefreshAction is set, and stored so updateRefreshMenu can
     * expand it. A progress request made before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item =
                    menu.findItem(R.id.share);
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
            refreshMenuItem =
                    menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                updateRefreshMenu();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles toolbar actions. Refresh saves the scroll state and rebuilds the list through the
     * playlist manager. Repeat items without a list go to the superclass. The shuffle items apply
     * the mode but still report unhandled, so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                String eventName = getEventName();
                String eventParameter = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String listeningText = "";
                // The service's text is used unless it is empty or the no_track placeholder, and a
                // remote current item adds its uri. When the service has no track,
                // buildListeningText describes the list's current item instead.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningText.length() > 0) {
                            listeningText = listeningText + " ";
                        }
                        listeningText = listeningText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }
                // Empty text falls back to listening_to with the app name.
                String shareText = listeningText.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId))
                        : listeningText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Saves the scroll position, playback state and current index each time the activity leaves
     * the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }

    /**
     * Fills a dialog each time it is shown. For the info dialog, each section whose value is empty
     * or null has its heading, divider and text hidden. For the progress dialog, the fetch suited
     * to the pending item is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A missing title shows the track_has_no_title string.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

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
                        // The scroll is posted so that it runs after the view has laid out the new
                        // description text.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Picks the fetch. A live stream with a new uri queries stream info. A live stream
            // whose uri equals lastBadHtml goes straight to the info dialog with empty data. An
            // asset reads metadata from the asset file, and any other item is fetched remotely by
            // uri. The running task is kept in trackInfoTask so cancelling the dialog can stop it.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        StreamInfoTask shoutcastTask = new StreamInfoTask(new TrackInfoCallback() {
                            @Override
                            public void onInfoReady(StreamInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String error) {
                                showTrackInfo(item, StreamInfo.empty());
                            }
                        });
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingTrackItem = item;
                // Shared by the asset and remote fetches. Success fills title, album, artist and
                // year from the metadata and opens the info dialog directly. Errors fall back to
                // showTrackInfo with empty data.
                TrackInfoCallback metadataListener = new TrackInfoCallback() {
                    @Override
                    public void onInfoReady(StreamInfo info) {
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                        trackInfoTitle = info.title;
                        trackInfoAlbum = info.album;
                        trackInfoArtist = info.artist;
                        trackInfoYear = info.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }

                    @Override
                    public void onError(String error) {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                };
                if (item.isAsset()) {
                    MetadataTask assetTask = new MetadataTask(metadataListener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder music and uri a.mp3 give music/a.mp3; a null or empty
                        // folder uses a.mp3 alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(metadataListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, the progress dialog is removed from a handler post rather than
            // from inside prepare.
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Results for the runtime storage request. Codes 1 to 3 match those passed by requestSetSound.
     * pendingItemIndex holds the list position saved before the prompt. An empty grantResults,
     * which occurs when the request is interrupted, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            final String[] permissions,
            final int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] ==
                                PackageManager.PERMISSION_GRANTED)
                    setAsSound(
                            pendingItemIndex,
                            RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] ==
                                PackageManager.PERMISSION_GRANTED)
                    setAsSound(
                            pendingItemIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] ==
                                PackageManager.PERMISSION_GRANTED)
                    setAsSound(
                            pendingItemIndex,
                            RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode,
                        permissions, grantResults);
                break;
        }
        // Cleared after every result, granted or not, including codes passed to the superclass.
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * When the user returns to the activity, an expandable list is checked against the manager's
     * saved status. EXPANDED triggers another expansion and SAVED a reload with the one-day age
     * limit; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio257928_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DEFAULT_PLAYLIST_LOAD_AGE_LIMIT_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores what onCreate needs to rebuild the dialogs and menu state. The pending item is stored
     * only while a fetch is under way. The scroll offset is stored only while the info dialog is
     * shown, read live from its scroll view; otherwise onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null) {
            bundle.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        bundle.putString(TRACK_INFO_LAST_BAD_HTML, lastBadHtml);
        bundle.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        bundle.putString(TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        bundle.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        bundle.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        bundle.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        bundle.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service with a START intent (player type 3) unless it is bound or binding,
     * and binds the cache service. It registers the three local receivers, each only when its
     * field is null; onStop unregisters and clears them, so they pair once per start.
     * BIND_AUTO_CREATE creates either service if it is not running.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);

            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter =
                    new IntentFilter("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, audioIntentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver,
                        ringtoneFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.mivorio.dev665279.app975260.Radio257928.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.mivorio.dev665279.app975260.Radio257928.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.mivorio.dev665279.app975260.Radio257928.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.mivorio.dev665279.app975260.Radio257928.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                    "com.mivorio.dev665279.app975260.Radio257928.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver,
                        playlistFilter);
        }

        // Uses the service reference held from an earlier bind, if any. On a first start
        // audioService is still null, and this does nothing until onServiceConnected.
        updateNowPlaying();
    }

    /**
     * Undoes onStart. An expandable list is saved unless the manager is already saving or
     * expanding. Then the sync task is cancelled, both services are unbound and the receivers
     * unregistered. The progress loop is removed, the cached title and seek bar views are dropped,
     * blinking stops and the refresh progress collapses.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio257928_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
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
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        stopBlinking();
        hideRefreshMenu();
    }

    /**
     * A swatch of -1 leaves the control bar's background alone. The button text color goes to
     * applyThemeColors, where -1 means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int actionBarButtonTextColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout controlLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null)
                controlLayout.setBackgroundColor(this.swatchColor);
        }

        applyThemeColors(actionBarButtonTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Receives playlist manager results. A loaded or expanded list, when the manager has one,
     * replaces the activity's list with repeat OFF and the saved shuffle mode, is synced with the
     * service and is shown. A failed load triggers an expansion from resources, and an expansion
     * error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev665279.app975260.Radio257928.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced, so it compares the service's list with the
                // previous list. It is true when the service has no list or already held the same
                // list.
                boolean ready = false;
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist))) {
                    ready = true;
                }
                Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode =
                        getPlaylistMode();
                Playlist loadedPlaylist =
                        Radio257928_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist may hand the list over or leave the service on another
                    // list. refreshPlaylistView may then start a pending auto-play.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // When the cache service is bound, its records are rechecked against the new
                    // list.
                    if (cacheBound) {
                        startCacheSync();
                    }

                    // The loaded list is written back to the file.
                    savePlaylist();

                    // When ready, the list is handed to the service again, which also covers a
                    // service that had no list before.
                    if (ready) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();
                    if (audioService != null &&
                            isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev665279.app975260.Radio257928.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable file, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev665279.app975260.Radio257928.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without the cache sync or the save, since the expand
                // request asked the manager to save after expanding. Progress is hidden even when
                // no list came back.
                boolean ready = false;
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist))) {
                    ready = true;
                }

                Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode =
                        getPlaylistMode();
                Playlist loadedPlaylist =
                        Radio257928_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (ready) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshMenu();
            } else if ("com.mivorio.dev665279.app975260.Radio257928.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev665279.app975260.Radio257928.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status =
                        intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must name a PlaylistStatus constant, or valueOf throws.
                    // Only an expansion error hides the refresh progress.
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives audio service broadcasts and ignores every one of them unless the service is
     * playing this activity's list. State changes update the buttons, title, time and blinking and
     * redraw the rows. Position, now-playing text and error broadcasts update the time or the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context,
                              final Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
                return;

            if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action)) {
                String state =
                        intent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
                intent.getIntExtra(
                        "com.mivorio.dev665279.app975260.extra.PLAYER_TYPE",
                        0);

                // Preparing shows the new title and the pause button and zeroes the time. Stopped
                // zeroes progress, shows play and blanks the title unless it is the no_track text.
                // Playing restarts the progress loop, and Paused makes the time blink. The state
                // extra must name a PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlaybackButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlaybackButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlaybackButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlaybackButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows redraw on any state change so each row can reflect the new state.
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar moves only if it has been looked up, but the time text is set
                // either way. A missing extra reads as 0.
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position =
                            intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra(
                                "com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped and the title is not
                // no_track, incoming text is blanked, so a stopped player keeps an empty title.
                if (nowPlayingText == null ||
                        nowPlayingText.length() == 0) {
                    nowPlayingText =
                            getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing one leaves the title as it is.
                String errorMessage =
                        intent.getStringExtra(
                                "com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Checks the cache service's records against the playlist and the disk in the background and
     * returns whether any record changed, so onPostExecute can redraw. With a service, it also
     * marks the current track PLAYING, STREAMING or PAUSED and moves stale PLAYING or STREAMING
     * records to STOPPED. Without a service, it only reconciles saved and downloaded records. It
     * reads the activity's fields from a worker thread.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by startCacheSync before execute.
         */
        Radio257928 activity;

        @Override
        protected final Boolean doInBackground(final Void... optionalParms) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            // Without a list and a bound cache service nothing is checked, and the result is
            // false.
            if (playlist != null &&
                    activity.audioCacheService != null) {
                // Read once per run, so a change in download permission takes effect on the next
                // sync.
                boolean enableDownloads = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThisList =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is playing, a placeholder item stands in. nowPlayingItem
                    // is acted on only together with playingThisList, which is then false.
                    AudioItem nowPlayingTrack = playingThisList
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem item =
                                activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean nowPlayingItem =
                                    item.isSameAs(nowPlayingTrack);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(uri);
                                // Saved entries are unmarked when their file is gone. Downloaded
                                // entries become saved if the file exists, and otherwise drop back
                                // to NONE.
                                if (cacheItem.saved) {
                                    if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Example: a record left PLAYING for row 3 while the service now
                                // plays row 5 is set to STOPPED here. Row 5 is set to PLAYING or
                                // STREAMING below, and the task returns true.
                                CacheItem.CacheState state =
                                        cacheItem.state;
                                // Queued entries are restarted only when downloads are allowed,
                                // and only for downloadable tracks that are not live streams.
                                if (enableDownloads &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.downloadFile(item.uri);
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!playingThisList || !nowPlayingItem)) {
                                    activity.audioCacheService.setItemStatus(
                                            uri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // record unchanged.
                            if (playingThisList && nowPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(
                                                uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(
                                            uri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service, so only saved and downloaded records are reconciled, by
                    // the same rules as above. The continue statements skip records that need no
                    // change, so those leave changed false.
                    int itemCount = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem item =
                                activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemSaved(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Boolean result) {
            // Redraws only after a completed run that changed something, and only while the list
            // view exists.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
