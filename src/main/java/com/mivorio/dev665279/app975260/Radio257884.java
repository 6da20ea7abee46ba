/*
 * Shows a radio station list and drives its playback through a bound AudioService, while a bound
 * AudioCacheService keeps per-track download records that CacheSyncTask checks against the files
 * on disk. The list is either built from resource arrays or loaded and expanded by
 * Radio257884_PlaylistManager, whose local broadcasts replace the playlist field. Most methods
 * read that field, and isPlaylistActive, which compares it with the service's list, decides
 * whether playback UI and broadcasts apply here. onStart binds both services and registers three
 * receivers, and onStop undoes this. Track info goes from the context menu through progress dialog
 * 3, which starts a fetch, to the fields dialog 2 shows.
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

public class Radio257884 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean debugMode = true;
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable queries it.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();
    /**
     * Background color last taken from a toolbar swatch other than -1; onToolbarSwatchReady paints
     * the controls row with it.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved in the instance state and restored in onCreate; the receivers compare it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection's onServiceConnected until onStop unbinds or the service
     * disconnects; it guards the unbind and decides whether a freshly loaded playlist starts a
     * cache sync.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before starting
     * another, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * These fields hold what the track info dialog (id 2) displays; applyStreamInfo or the
     * metadata callback fills them before showDialog(2), onPrepareDialog reads them, and the
     * instance state carries them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; it is saved as
     * "GettingTrackInfo" so a recreated screen still knows a fetch was under way, and it is
     * cleared when the result arrives, the fetch fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running fetch; onPrepareDialog sets it for dialog 3, and it is cancelled when that
     * dialog is cancelled or the screen is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose status lookup gave no data; isNewHtml compares against it,
     * so that address is not queried again and the dialog opens at once with empty stream info.
     * volatile makes a write from any thread visible to the others.
     */
    volatile String lastBadHtml;
    /**
     * Whether the list comes through the PlaylistManager rather than being built directly; it
     * decides saving in onStop and reloading in onRestart, and survives recreation as
     * "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification; whichever of
     * onServiceConnected and updatePlaylistView runs with both a playlist and a service then plays
     * track 0 if the service is idle, and clears the flag.
     */
    private boolean autoPlayPending;
    /**
     * Set when a configuration change retains state and cleared again in the next onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made while refreshMenuItem did not exist yet;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable lists, whose
     * contents can be re-expanded from resources.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be up; its OK button and cancel clear it, and
     * it is saved so that the playlist reload in onCreate uses a max age of 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoader pendingLoader;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means the app name resource id has not been looked up yet; onCreate fills it once.
     */
    int appNameId = -1;
    /**
     * Sound request waiting on a permission: the type is 1 ringtone, 2 notification or 3 alarm and
     * doubles as the permission request code; the position is the list row. -1 in either means
     * nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Initial colors; applyThemeColor, called at the end of onCreate, replaces both from the theme
     * or the toolbar swatch.
     */
    private int textColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound is true while the playback connection is live; serviceBinding is set when a
     * bind is requested, so onStart does not issue a second bind before the first one connects.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both which context menu entries onCreateTrackMenu adds and whether
     * onContextItemSelected acts on groups 1 to 4.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides whether the share item stays in the options menu and is shown as an action.
     */
    private boolean shareMenuVisible = true;
    /**
     * Visibility the next blink tick applies; each tick flips it, so the label alternates.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there; the info
     * results use it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Row to play, taken from the launching intent's "AutoPlayTrack" extra on first creation only;
     * -1 means none, and it is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Hooks this screen's playlist to the playback service as soon as the bind completes, then
     * carries out any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance comes from the binder's reference; the steps below check it for
            // null before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Labels and buttons are brought in line with the service before blinking and the
            // playlist hand-over are decided.
            refreshPlaybackUi();
            // A paused track of this screen's list resumes blinking of the time label after
            // rebinding.
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list that isSameAs ours replaces our instance, so both share
                // one object and its current index; an empty or missing service list gets ours
                // instead. A different non-empty service list is left alone.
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
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped || (paused && !sameAsService).
                // Example: a service paused on this very list gives false || (true && false) =
                // false, so auto-play does not replace the paused track; paused on another list
                // gives true.
                boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !sameAsService;
                // An explicit row from the intent wins over autoPlayPending; both flags are
                // cleared whether or not playback starts, so auto-play is tried once.
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service; once connected, the cache records are set up and checked
     * against the disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Both file names are handed to the service before startCacheSync, so the sync runs
            // after the records were requested.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio257884_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The pending loader belongs to the lost connection, so it is dropped with it.
            pendingLoader = null;
        }
    };
    /**
     * The time label alternates between VISIBLE and INVISIBLE. INVISIBLE keeps the label's
     * space, so the controls row does not reflow on every tick.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Ticks do nothing until setTimeText has looked up the label; stopBlinking restores
            // VISIBLE so a stop mid-cycle does not leave it hidden.
            if (Radio257884.this.timeCurrentView != null) {
                TextView blinkTimeView;
                int visibility;
                if (Radio257884.this.blinkVisible) {
                    blinkTimeView = Radio257884.this.timeCurrentView;
                    visibility = View.VISIBLE;
                } else {
                    blinkTimeView = Radio257884.this.timeCurrentView;
                    visibility = View.INVISIBLE;
                }
                blinkTimeView.setVisibility(visibility);
                Radio257884.this.blinkVisible = !Radio257884.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service position and reposts itself every 1000 ms only while the service reports
     * playing, so the loop ends on its own after pause or stop; refreshPlaybackUi and onStop
     * remove pending posts from the time label.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Radio257884.this.audioService != null) {
                if (Radio257884.this.seekBar != null) {
                    int position = Radio257884.this.audioService.getPosition();
                    // -1 means the service has no position; the label then shows 0:00 and the
                    // SeekBar clamps -1 to its minimum.
                    if (position != -1) {
                        Radio257884.this.seekBar.setProgress(position);
                        Radio257884.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio257884.this.seekBar.setProgress(position);
                        Radio257884.this.setTimeText("0:00");
                    }
                    if (Radio257884.this.audioService.isPlaying()) {
                        Radio257884.this.seekBar.postDelayed(Radio257884.this.progressRunnable, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time label is updated, and the next poll is posted
                // on the label instead.
                int position = Radio257884.this.audioService.getPosition();
                if (position != -1) {
                    Radio257884.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio257884.this.setTimeText("0:00");
                }
                if (Radio257884.this.audioService.isPlaying()) {
                    Radio257884.this.timeCurrentView.postDelayed(Radio257884.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for an item: the title with its non-empty tags in parentheses, plus
     * the uri for remote items, or just the uri when there is no title, all wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String titleWithTags = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artistTag = item.artist;
                String albumTag = item.album;
                String yearTag = item.year;
                boolean artistTagPresent = artistTag != null && artistTag.length() > 0;
                boolean albumTagPresent = albumTag != null && albumTag.length() > 0;
                boolean yearTagPresent = yearTag != null && yearTag.length() > 0;
                // Tags join in the order artist, album, year, separated by ", ". Example: title
                // "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; only album "B"
                // gives "Song (B)"; no tags leaves "Song".
                if (artistTagPresent || albumTagPresent || yearTagPresent) {
                    String tagged = title + " (";
                    if (artistTagPresent) {
                        String withArtist = tagged + artistTag;
                        tagged = albumTagPresent ? withArtist + ", " + albumTag : withArtist;
                        if (yearTagPresent) {
                            tagged = tagged + ", " + yearTag;
                        }
                    } else if (!albumTagPresent) {
                        if (yearTagPresent) {
                            tagged = tagged + yearTag;
                        }
                    } else {
                        tagged = tagged + albumTag;
                        if (yearTagPresent) {
                            tagged = tagged + ", " + yearTag;
                        }
                    }
                    title = tagged + ")";
                }
                // A remote item gets a space and its uri after the title; the title is non-empty
                // here, so the space is always added.
                titleWithTags = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title the uri is used; with neither, the formatted string gets an
                // empty argument.
                String urlString = item.uri;
                if (urlString != null && urlString.length() > 0) {
                    titleWithTags = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, titleWithTags);
    }

    /**
     * Remembers type and position first so the permission callbacks can finish the job later; with
     * storage access already granted it sets the sound at once and clears the pending values.
     */
    private void ensureStorageAndSetRingtone(int type, int position) {
        pendingPermissionType = type;
        pendingPermissionPosition = position;
        // Any value but PERMISSION_GRANTED means the storage permission
        // still has to be requested.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial the rationale dialog explains the request; only its OK
            // button goes on to request the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Anything other than the positive button drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingPermissionPosition = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The pending type is the request code, so
                                // onRequestPermissionsResult maps 1, 2 and 3 back to the matching
                                // sound type.
                                ActivityCompat.requestPermissions(Radio257884.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                return;
                            }
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionPosition = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionPosition = -1;
                    }
                });
                return;
            }
            // No rationale is needed, so the request goes out directly; the result arrives in
            // onRequestPermissionsResult with the type as its code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Type 1 sets a ringtone, 2 a notification sound and 3 an alarm sound; any other value
        // does nothing.
        switch (type) {
            case 1:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionPosition = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON list, passing the age limit for the
     * saved file; the result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev665279.app975260.Radio257884.PlaylistManager.action.LOAD", null,
                this, Radio257884_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257884_playlist.json");
        loadIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Clears the fetch state at once, then switches dialogs on the handler's thread: progress
     * dialog 3 is removed before info dialog 2 is shown, with its scroll reset to the top.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    applyStreamInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The mode goes to this screen's list and to whatever list the service holds, then is stored
     * by enum name under PLAYLIST_MODE so getShuffleMode can read it back with valueOf; commit
     * writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String str) {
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
        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu callers pass null, so only the toggle button shows a toast.
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * Same steps as setShuffleMode for the repeat mode, except the service is told through
     * setRepeatMode and the preference key is REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String str) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    private void applyStreamInfo(AudioItem item, StreamInfo info) {
        String streamInfoText;
        // The comparison is by reference with the shared empty instance; a null or empty result
        // leaves only the item's title and no stream block.
        if (info != null && info != StreamInfo.empty()) {
            String lineTerm = System.getProperty("line.separator");
            // A non-empty song title is appended below the item title after one blank line.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineTerm + lineTerm + info.getSongTitle() : item.title;
            // Five lines: online or offline status (status 0 is offline), current and unique
            // listeners, peak, maximum and bitrate.
            streamInfoText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineTerm)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineTerm)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(lineTerm)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(lineTerm)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            streamInfoText = "";
        }
        trackInfoShoutcast = streamInfoText;
        // Artist, album and year are blanked so onPrepareDialog hides those sections for streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; back or a tap
     * outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String str, DialogInterface.OnClickListener positive,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(str).setPositiveButton(android.R.string.ok, positive).setNegativeButton(android.R.string.cancel, positive).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when the service is playing this screen's own playlist; every
     * other case shows the play button.
     */
    private void updatePlayButtons(boolean playing) {
        int state;
        if (playing && isPlaylistActive()) {
            state = 1;
        } else {
            state = 0;
        }
        // Buttons are looked up lazily and cached; one missing from the layout is skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (state != 0) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (state != 0) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when the cache service is not connected or the name is empty; otherwise the name is
     * resolved through the service's cache path and checked on disk.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Checks the cache records of the playlist's items against the files on disk, in place of a
     * check that is still running.
     */
    private void startCacheSync() {
        // cancel(true) also interrupts the worker thread; the task's loops stop at their next
        // isCancelled check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // The task reads the playlist and both services through this reference, so it must be set
        // before execute.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * A null uri is never new; any other uri is new unless it equals the last address whose status
     * lookup failed.
     */
    private boolean isNewHtml(String str) {
        return str != null && !str.equals(lastBadHtml);
    }

    /**
     * Callers reach this when canWriteSettings is false; OK opens the system screen that grants
     * write-settings to this package, and onActivityResult with code 50 resumes the stored
     * request.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingPermissionType = type;
        pendingPermissionPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev665279.app975260"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionType = -1;
                        pendingPermissionPosition = -1;
                        return;
                    }
                    default: {
                        pendingPermissionType = -1;
                        pendingPermissionPosition = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionPosition = -1;
            }
        });
    }

    /**
     * Installs a newly loaded list in the service while keeping playback in step. If the service's
     * running list neither matches this screen's playlist field nor isSameAs the new list, the
     * service is left untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist runningPlaylist = audioService.getPlaylist();
            if (runningPlaylist != null) {
                Playlist.ensureInitialized();
                if (!runningPlaylist.matches(playlist)) {
                    if (!runningPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The running list's current index is trusted only if its item is the one the
                    // service plays; otherwise the service's item is searched in the new list,
                    // first as an item and then by uri. Example: running index 4 holds another
                    // item and the service plays the item at new index 2, so the new list's
                    // current index becomes 2.
                    int swapIndex = runningPlaylist.getCurrentIndex();
                    if (swapIndex == -1
                            || !AudioItem.areSame(runningPlaylist.getItem(swapIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            swapIndex = newPlaylist.indexOf(serviceItem);
                            if (swapIndex == -1) {
                                swapIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            swapIndex = -1;
                        }
                    }
                    // An index not found (-1) leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(swapIndex)) {
                        newPlaylist.setCurrentIndex(swapIndex);
                    }
                }
                // The new list takes over the service's playback state before the service switches
                // to it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the one on screen instead of queueing behind it;
     * empty text shows nothing.
     */
    private void showToast(String str) {
        if (str != null && str.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(str);
                toast.show();
            }
        }
    }

    /**
     * -1 means take the text color from the toolbar theme; a missing theme attribute leaves
     * textColor unchanged. The tint defaults to the text color unless the themed context gives an
     * accent color.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int headerResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (headerResId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, headerResId));
                textColor = themeColor;
            }
        } else {
            textColor = themeColor;
        }
        tintColor = textColor;
        int toolbarThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), textColor);
        }
        // SRC_IN recolors each control icon with the text color while keeping the icon's shape;
        // the track title and time label get the same color.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(textColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * telephony for ringtones; the first failure shows a long toast. Otherwise SetRingtoneService
     * receives the item, the list's folder and the sound type.
     */
    private void setAsRingtone(int position, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // hasTelephony treats a missing manager as present, so only devices reporting
                    // PHONE_TYPE_NONE are refused here.
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                .show();
    }

    /**
     * The label is looked up once and cached; onStop does not clear it, unlike the title view.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * The index is set on the list first so the service receives it already positioned; without an
     * adapter row at that index or a connected service, only the index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi, which sets the title only
            // when this view is null, re-read the now-playing text.
            trackTitleView = null;
            // When not bound yet, the same intent is used to bind; refreshPlaybackUi then runs
            // from onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * statusText is stored even when the view is missing, so the text survives into the instance
     * state.
     */
    private void setTrackTitle(String str) {
        statusText = str;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(str);
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                name = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(name);
    }

    /**
     * Evaluates to "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Re-reads the list from the resource arrays: a new list with the same path, source, modes and
     * id as onCreate uses is published as the manager's current list, then EXPAND turns the four
     * arrays into tracks and saves the result. Progress runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void refreshPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev665279.app975260.Radio257884.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio257884_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio257884/radio_playlist_975260_665279_257884";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio257884_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257884_track_files);
        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257884_track_titles);
        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257884_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257884_track_types);
        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257884_playlist.json");
        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshProgress();
    }

    /**
     * The adapter is created once and afterwards only given the new list; the list then scrolls to
     * the row savePlaybackState stored as "listIndex".
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257884));
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences listPrefs = getPreferences(Context.MODE_PRIVATE);
        if (listPrefs != null) {
            int savedIndex = listPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
        // Without a connected service the auto-play flags stay set, so onServiceConnected carries
        // them out instead; whichever of the two runs second, with both present, plays.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Same condition as in onServiceConnected: play only when the service is stopped
                // or paused on another list.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A fixed file name, unlike the per-activity getPreferences file that holds the list
     * position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev665279.app975260.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of preference: the saved PLAYLIST_MODE, this screen's list, the service, then
     * SEQUENTIAL. The saved string must be an enum name, as setShuffleMode writes it, since
     * valueOf throws on anything else.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences appPrefs = getAppPreferences();
        String savedMode = appPrefs != null ? appPrefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode modeSetting = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (modeSetting == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            modeSetting = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return modeSetting;
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * list's playback state and current index; runs in onPause and before a refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1) {
                first = 0;
            }
            SharedPreferences listPrefs = getPreferences(Context.MODE_PRIVATE);
            if (listPrefs != null) {
                SharedPreferences.Editor editor = listPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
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
     * Most UI updates hinge on this: both exist and the service's list isSameAs this screen's.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Restoring VISIBLE matters because a blink tick may have left the label hidden.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing manager counts as having telephony, so
     * ringtones stay offered in that case.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as progress; before the menu exists the request is
     * kept in progressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        boolean cantRefresh;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            cantRefresh = false;
        } else {
            cantRefresh = true;
        }
        progressWhenReady = cantRefresh;
    }

    /**
     * Looks up and caches the seek bar, then zeroes it and the time label.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Also clears any queued request so a later menu rebuild does not start progress again.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Does nothing unless the service plays this screen's list. With a track loaded it shows the
     * current time and restarts the position poll; removeCallbacks first keeps repeated calls from
     * running several poll loops.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The list is published through the manager's static setter before startService, so it is in
     * place when the SAVE intent is handled.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev665279.app975260.Radio257884.PlaylistManager.action.SAVE", null,
                this, Radio257884_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257884_playlist.json");
        Radio257884_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id the list row, so onContextItemSelected can
     * recover both. Group 6 (track info) is added only for a non-null item, and the ringtone entry
     * also needs telephony.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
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
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257884_activity_title);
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
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
        // grant now holds and a request is pending, the storage permission step follows; otherwise
        // the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionPosition != -1) {
                    ensureStorageAndSetRingtone(pendingPermissionType, pendingPermissionPosition);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop are ignored until the service is connected. Play hands this list to the
     * service and starts it at the list's current index, or 0 without a list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int clickedViewId = v.getId();
            if (clickedViewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                    startService(startIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (clickedViewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (clickedViewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (clickedViewId == R.id.prev) {
                    // When the service plays this list it moves the track; otherwise only the
                    // list's own index moves and the rows redraw, and nothing starts playing.
                    if (isPlaylistActive()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (clickedViewId == R.id.next) {
                    if (isPlaylistActive()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (clickedViewId == R.id.indicator_shuffle) {
                    // The toggle flips between SEQUENTIAL and SHUFFLE based on the effective mode
                    // from getShuffleMode.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (clickedViewId == R.id.indicator_repeat) {
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; without a list or with a
                    // null mode the cycle starts from OFF.
                    Playlist.RepeatMode pastRepeatMode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (pastRepeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row chosen in onCreateTrackMenu; -1 goes straight to the
        // superclass.
        int pos = item.getItemId();
        if (pos != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                int handledCacheChange = 0;
                // break groupSwitch leaves both switches and reaches the final return true; a
                // plain break inside the inner switch reaches the return true right after it.
                // Within the switches only unknown groups reach the superclass.
                groupSwitch: switch (groupId) {
                    // Groups 1 to 3 first need the write-settings grant, then the storage
                    // permission; each step keeps the request pending until it is granted.
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                ensureStorageAndSetRingtone(1, pos);
                                return true;
                            }
                            requestWriteSettingsPermission(1, pos);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                ensureStorageAndSetRingtone(2, pos);
                                return true;
                            }
                            requestWriteSettingsPermission(2, pos);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                ensureStorageAndSetRingtone(3, pos);
                                return true;
                            }
                            requestWriteSettingsPermission(3, pos);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            int errorResId;
                            if (playlist != null) {
                                AudioItem shareItem = playlist.getItem(pos);
                                if (shareItem != null) {
                                    String titleText = buildNowPlayingText(shareItem);
                                    // Empty item text falls back to the listening_to string with
                                    // the app name.
                                    String shareText = titleText.length() == 0
                                            ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId))
                                            : titleText;
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    errorResId = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                errorResId = R.string.error_no_playlist;
                                Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        switch (groupId) {
                            case 11:
                                if (playlist != null) {
                                    AudioItem downloadItem = playlist.getItem(pos);
                                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                                        // Two separate codes from RequestCodes.next keep the play
                                        // and load PendingIntents distinct, since PendingIntents
                                        // whose intents differ only in extras would be matched as
                                        // the same one.
                                        int pendingServiceCode = RequestCodes.next();
                                        Playlist playbackPlaylist = playlist;
                                        String downloadTitle = downloadItem.title;
                                        // Group 11 downloads the row and plays it afterwards: the
                                        // PendingIntent carries the row, player type, list id,
                                        // manager prefix, title and a nested intent that reloads
                                        // the saved list.
                                        Intent playIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", pos);
                                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                                        if (playbackPlaylist != null) {
                                            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID",
                                                    playbackPlaylist.id);
                                        }
                                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio257884_PlaylistManager.getActionPrefix());
                                        if (downloadTitle != null && !downloadTitle.isEmpty()) {
                                            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", downloadTitle);
                                        }
                                        Intent playlistLoadIntent = Radio257884_PlaylistManager.createLoadIntent(this,
                                                "Radio257884_playlist.json");
                                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodes.next(),
                                                playlistLoadIntent, 0));
                                        PendingIntent pendingIntent = PendingIntent.getService(this, pendingServiceCode,
                                                playIntent, 0);
                                        if (pendingIntent != null) {
                                            // A connected cache service queues the download
                                            // directly; otherwise a DOWNLOAD intent with AUTOPLAY
                                            // true starts the service with the same PendingIntent.
                                            if (audioCacheService != null) {
                                                audioCacheService.enqueueDownload(downloadItem.uri, false, true, pendingIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI",
                                                    downloadItem.uri);
                                            downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT",
                                                    pendingIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groupSwitch;
                            case 12:
                                // Group 12 downloads without playing; live streams and items not
                                // marked downloadable are skipped.
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(pos);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.downloadFile(audioItem.uri);
                                            return true;
                                        }
                                        Intent startIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        startIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                                        startIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false);
                                        startService(startIntent);
                                        return true;
                                    }
                                }
                                break groupSwitch;
                            // Group 13 cancels a download only through a connected cache service.
                            case 13:
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem audioItem = playlist.getItem(pos);
                                    if (audioItem != null) {
                                        audioCacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break groupSwitch;
                            // Groups 14 and 15 both just play the row.
                            case 14:
                            case 15:
                                playTrack(pos);
                                break;
                            case 16:
                                // Pause (16) and stop (17) act only on the row currently playing
                                // from this screen's list.
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break groupSwitch;
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break groupSwitch;
                            case 18:
                                // Group 18 rewinds: for the current row of the active list the
                                // service position is reset too, elsewhere only the cached
                                // progress is set to 0; rows redraw when anything changed.
                                if (audioService != null && playlist != null) {
                                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        audioService.resetPosition();
                                        if (audioCacheService != null) {
                                            audioCacheService.setItemProgress(playlist.getUri(pos), 0);
                                        }
                                        handledCacheChange = 1;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setItemProgress(playlist.getUri(pos), 0);
                                        handledCacheChange = 1;
                                    }
                                    if (handledCacheChange != 0) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groupSwitch;
                            case 19:
                                // Group 19 deletes the cached file, through the connected service
                                // or with a DELETE intent.
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(pos);
                                    if (audioItem != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCachedFile(audioItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groupSwitch;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (playlist != null) {
                // Group 6 records the item and shows progress dialog 3; onPrepareDialog then
                // starts the fetch for pendingItem.
                AudioItem pendingInfoItem = playlist.getItem(pos);
                if (pendingInfoItem != null) {
                    pendingInfoItem.type.isLiveStream();
                    pendingItem = pendingInfoItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Order matters: controls are inflated and wired before the recycler setup, saved state is
     * restored before the playlist source is chosen, and theme colors are applied last, when all
     * views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257884_activity_title);
        // The controls row comes from radio_controls through this stub, so the buttons below are
        // found in the inflated layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that its size does not depend on the adapter's contents, so item
        // changes need no relayout of the view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }
        boolean isShowingTrackInfo;
        if (savedInstanceState != null) {
            isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isShowingTrackInfo;
            // Keys must match the ones written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored fetch counts like an open info dialog when the load age is chosen below.
            if (pendingItem != null) {
                isShowingTrackInfo = true;
            }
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            isShowingTrackInfo = false;
        }
        Intent startingIntent = getIntent();
        boolean fromNotification;
        if (startingIntent != null) {
            // Read only on first creation, so a recreated screen does not auto-play again.
            autoPlayTrack = savedInstanceState == null ? startingIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = startingIntent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // A fresh launch that did not come from a notification plays track 0 once playlist and
        // service are both ready.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is not already loading or expanding, the screen either asks it to load
        // or builds the list itself; otherwise the pending work's broadcast will deliver the list.
        if (!Radio257884_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257884_track_types,
                    R.array.Radio257884_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is 24 hours; with the info dialog open or being fetched the limit
                // is 0 instead.
                loadPlaylist(!showingTrackInfo && !isShowingTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable lists are built straight from the four resource arrays, with the
                // saved shuffle mode and repeat OFF.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio257884/radio_playlist_975260_665279_257884";
                Playlist.PlaylistBuilder builder2 = builder.fromResources(this, R.array.Radio257884_track_files,
                        R.array.Radio257884_track_titles,
                        R.array.Radio257884_track_descriptions,
                        R.array.Radio257884_track_types);
                builder2.source = Playlist.PlaylistSource.AUTOMATIC;
                builder2.shuffleMode = getShuffleMode();
                builder2.repeatMode = Playlist.RepeatMode.OFF;
                builder2.id = getClass().getName();
                playlist = builder2.build();
                updatePlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start the flags cannot come from saved state, so they are recomputed;
                // while expanding, progress shows until the broadcast arrives.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio257884_track_types,
                        R.array.Radio257884_track_files);
            }
            if (Radio257884_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // STREAM_MUSIC makes the hardware volume keys control playback volume on
        // this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // getSystemService("window") returns the WindowManager.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyThemeColor take the text color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 shows track info; its view is kept so onPrepareDialog can fill it, and OK or cancel
     * marks it closed. Dialog 3 is the indeterminate progress shown while info loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Backing out of the progress dialog aborts the fetch, clears the pending item and
                // removes the dialog so it is rebuilt fresh next time.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is shown as a permanent action when enabled, else removed. The refresh item
     * stays only for expandable lists, and any queued progress request is replayed now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        } else {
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

    /**
     * Only the fetch and the service reference are dropped here; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh stores the list position before re-expanding. The shuffle items report false, so the
     * superclass also receives them.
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
                savePlaybackState();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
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
                String nowPlayingTitle = "";
                // Sharing prefers the service's now-playing text unless it is the no_track text,
                // with the uri added for remote items; without a service track it describes the
                // list's current item, and with nothing it names the app.
                if (audioService != null && audioService.hasTrack()) {
                    String playerTitle = audioService.getNowPlayingText();
                    if (playerTitle != null && playerTitle.length() > 0
                            && !playerTitle.equals(getString(R.string.no_track))) {
                        nowPlayingTitle = getString(R.string.listening_to, playerTitle);
                    }
                    AudioItem currentPlayerItem = audioService.getCurrentItem();
                    if (currentPlayerItem != null && currentPlayerItem.isRemote()) {
                        if (nowPlayingTitle.length() > 0) {
                            nowPlayingTitle = nowPlayingTitle + " ";
                        }
                        nowPlayingTitle = nowPlayingTitle + currentPlayerItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingTitle = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = nowPlayingTitle.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : nowPlayingTitle;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the list position and playback state across any stop or kill that
        // follows.
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields each time it shows; dialog 3 starts the fetch
     * for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each of the five sections shows its heading, divider and text only when its text is
            // non-empty; otherwise all three are GONE.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title string.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView descriptionScroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (descriptionScroll != null) {
                            // Posting delays scrollTo until after layout, so the saved offset
                            // applies to the measured text.
                            descriptionScroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    descriptionScroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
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
                return;
            }
        } else if (id == 3) {
            final AudioItem currentItem = this.pendingItem;
            if (currentItem != null) {
                // Live streams query the station's status page unless the uri last failed, in
                // which case the dialog opens at once with empty stream info.
                if (currentItem.type.isLiveStream()) {
                    if (isNewHtml(currentItem.uri)) {
                        this.pendingItem = currentItem;
                        TrackInfoCallback streamInfoCallback = new TrackInfoCallback() {
                            @Override
                            public void onInfoReady(StreamInfo info) {
                                // Remember the address whose status page could not be read
                                if (info == null || info == StreamInfo.empty()) {
                                    lastBadHtml = currentItem.uri;
                                }
                                showTrackInfo(currentItem, info);
                            }

                            @Override
                            public void onError(String error) {
                                // Errors are routed as empty info, so a failing address is
                                // remembered the same way.
                                onInfoReady(StreamInfo.empty());
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(streamInfoCallback);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{currentItem.uri});
                        return;
                    }
                    showTrackInfo(currentItem, StreamInfo.empty());
                    return;
                }
                this.pendingItem = currentItem;
                // Non-live items read tag metadata; the result replaces all dialog fields, with
                // the stream block blank.
                TrackInfoCallback trackInfoCallback = new TrackInfoCallback() {
                    @Override
                    public void onInfoReady(final StreamInfo info) {
                        infoTask = null;
                        pendingItem = null;
                        // Posting moves the dialog changes to the handler's thread whatever thread
                        // delivers the result.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    trackInfoTitle = currentItem.title;
                                    trackInfoArtist = info.artist;
                                    trackInfoAlbum = info.album;
                                    trackInfoYear = info.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = currentItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(String error) {
                        onInfoReady(StreamInfo.empty());
                    }
                };
                // Asset items are read from the app's assets through a file descriptor; others are
                // fetched by uri.
                if (currentItem.isAsset()) {
                    MetadataTask assetTask = new MetadataTask(trackInfoCallback);
                    infoTask = assetTask;
                    try {
                        String url = currentItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The list's folder prefixes the uri when set: folder "tracks" and uri
                        // "a.mp3" give "tracks/a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the fetch is abandoned and the progress
                        // dialog removed without showing info.
                        e.printStackTrace();
                        infoTask = null;
                        this.pendingItem = null;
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
                RemoteInfoTask remoteTask = new RemoteInfoTask(trackInfoCallback);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{currentItem.uri});
                return;
            }
            // With no pending item the progress dialog is just removed.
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from ensureStorageAndSetRingtone; an empty grantResults, as for an
        // interrupted request, counts as denied. Pending values are cleared for every code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists the manager's saved status picks the action: EXPANDED re-expands
        // from resources, SAVED loads the saved file with a 24-hour limit, and any other status
        // does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio257884_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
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
        // Marks that the screen is being recreated for a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog scroll is read from the live view only while the dialog shows; otherwise no
        // scroll is written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScroller = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScroller != null) {
                trackInfoScrollY = trackInfoScroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds, registers receivers, then refreshes the UI; each receiver is created only when null,
     * so it is registered once per start and stop cycle.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding prevents a second bind while the first is still connecting.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if needed; the connection completes
            // asynchronously in onServiceConnected.
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev665279.app975260.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev665279.app975260.Radio257884.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev665279.app975260.Radio257884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev665279.app975260.Radio257884.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev665279.app975260.Radio257884.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev665279.app975260.Radio257884.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        // Catches the UI up if the service is already connected; otherwise onServiceConnected does
        // the same later.
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is busy saving or expanding,
     * stops the sync task, blink and poll, unbinds both services and unregisters all three
     * receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio257884_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        stopBlinking();
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (serviceBound) {
            unbindService(playbackConnection);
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
        // The cached title view and seek bar are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // A -1 background keeps the current controls color; the text color is passed on, where -1
        // means the theme default.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout libraryControls = (LinearLayout) findViewById(R.id.music_controls);
            if (libraryControls != null) {
                libraryControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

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
     * Applies manager results: a loaded or expanded list replaces the playlist field, a missing
     * saved list triggers expansion, and an expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loadedAction = "com.mivorio.dev665279.app975260.Radio257884.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            int updateService = 0;
            if (loadedAction) {
                // This check runs before the playlist field is replaced, so isSameAs
                // compares the service's list with the list this screen showed until now. Moving
                // it below the assignment would compare against the newly loaded list instead.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = 1;
                }
                // Loaded lists start with repeat OFF and the saved or current shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio257884_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may already install the list; the setPlaylist below also
                    // covers a service that had no list or this screen's previous list.
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    if (cacheBound) {
                        startCacheSync();
                    }
                    // The loaded list is saved back with the modes just applied.
                    savePlaylist();
                    if (updateService != 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // A paused track resumes blinking, as after rebinding.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev665279.app975260.Radio257884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no usable saved list, the list is expanded from the resource arrays
                // instead.
                refreshPlaylist();
                return;
            }
            if ("com.mivorio.dev665279.app975260.Radio257884.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion does the same service hand-over but skips the cache sync, save and UI
                // refresh, and ends the refresh progress.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = 1;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio257884_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    if (updateService != 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
                return;
            }
            if (!"com.mivorio.dev665279.app975260.Radio257884.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev665279.app975260.Radio257884.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws for a status string that is not a PlaylistStatus name.
                String currentStatus = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
                if (currentStatus != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(currentStatus);
                    switch (state) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback broadcasts from the service, ignoring all of them unless the service plays
     * this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; valueOf throws on null or
                // unknown text. Preparing shows the pause button and zeroed progress, Stopped
                // resets and may blank the title, Playing restarts the poll, Paused starts
                // blinking.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows redraw after any state change so per-row playing marks update.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION reads as 0, shown as the formatted zero time.
                    int position = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String str = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While stopped, new text is blanked if the title is
                // not already the no_track text, so a stopped screen keeps an empty title.
                if (str != null && str.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        str = "";
                    }
                } else {
                    str = getString(R.string.no_track);
                }
                setTrackTitle(str);
                return;
            }
            if (!"com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache record of every playlist row with the disk and the player off the UI
     * thread; onPostExecute redraws the rows when doInBackground reports a change.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio257884 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Queued downloads restart only if the network state allows downloading now.
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playlistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // An empty item is compared when this list is not the service's, so no row
                    // counts as current.
                    AudioItem currentItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled per row so a cancel from startCacheSync or
                    // onStop stops it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.uri;
                            boolean isCurrent = trackItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.saved) {
                                    // The item is flagged as downloaded but the file is gone, so the
                                    // flag is cleared.
                                    if (!activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Here the record is DOWNLOADED without the saved flag: an
                                    // existing file sets the flag, a missing one resets the state
                                    // to NONE; both count as a change.
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Queued downloads restart only when downloads are allowed and the
                                // track is a cacheable item that is not live. A PLAYING or
                                // STREAMING mark on anything but the current item of the active
                                // list is reset to STOPPED.
                                CacheItem.CacheState status = cacheItem.state;
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(trackItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playlistActive || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row gets STREAMING, PLAYING or PAUSED from the player; a
                            // current row that is neither playing nor paused keeps its record.
                            if (playlistActive && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the saved and downloaded records are
                    // checked; queued downloads and play marks are left alone.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.saved) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemSaved(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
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
            // Boxed so onPostExecute can unbox it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task skips the redraw even if records changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
