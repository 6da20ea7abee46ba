/*
 * Runs a radio-station list screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * controls playback through a bound AudioService, while a bound AudioCacheService keeps per-URI
 * download records. onCreate either builds the list at once from resource arrays or asks
 * Radio257940_PlaylistManager to load or expand it; the manager's broadcasts then install the
 * result through syncServicePlaylist and refreshTrackList. onStart binds both services and
 * registers three local receivers. onStop saves an expandable list, cancels the cache sync,
 * unbinds both services and unregisters the receivers. Playback broadcasts repaint the title, time
 * text and play/pause buttons, and ringtone requests wait in pendingRingtoneType and
 * pendingItemIndex until a permission result uses or clears them.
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

public class Radio257940 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Static, so every instance shares one helper. isParentReachable asks it whether the parent
     * screen can be reached, passing the key "material".
     */
    private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();
    private static boolean sEnabled = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text passed to setTrackTitle. It is saved as StatusText and put back on the title in
     * onCreate. The Stopped and now-playing handlers compare it with the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;
    /**
     * Assigned when the audio service connects and set to null only in onDestroy. Clicks, menu
     * actions and broadcasts can arrive before the bind completes, so each use checks it for null
     * first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. onStart binds the cache
     * service only while it is false.
     */
    private boolean cacheServiceBound;
    /**
     * Service holding per-URI cache records (state, saved flag, file name, progress). Menu actions
     * call it directly when it is bound, and otherwise send start intents with AudioCache actions.
     */
    private AudioCacheService audioCacheService;

    /**
     * Each receiver field is non-null exactly while it is registered. onStart creates and
     * registers it only when null, and onStop unregisters it and sets it back to null, so a second
     * onStart never registers a duplicate.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is read only when
     * there is no saved state. Whichever of refreshTrackList or the service connection acts on it
     * first resets it to -1.
     */
    private int autoPlayTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background check of cache records against files. startCacheSync cancels any earlier run
     * before starting a new one, and onStop cancels it and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True on a fresh start that did not come from a notification. It asks for track 0 to be
     * played once and is cleared after the first chance to act on it.
     */
    private boolean autoPlayOnStart;
    /**
     * Polls the service once a second while it plays. It copies the position to the seek bar, when
     * one has been looked up, and to the time text. It reposts itself only while isPlaying() is
     * true, so pausing or stopping ends the loop and updatePlaybackUi must start it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means the service has none. The text then shows 0:00
                    // instead of a formatted time, while the seek bar still receives the raw
                    // value.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String timeString = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(timeString);
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    // The next run is posted on whichever view is at hand; onStop calls
                    // removeCallbacks for it on timeCurrentView.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        String timeString = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(timeString);
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Created while the activity is constructed on the main thread, so it is tied to the main
     * looper. Work that callbacks post to it therefore runs on the main thread, where dialogs can
     * be changed.
     */
    private final Handler handler = new Handler();
    /**
     * Resource id of the app name, looked up once in onCreate while it is still -1. Both share
     * actions pass it to AppInfo.getAppName for their fallback text.
     */
    int appNameId = -1;
    /**
     * Playlist shown in the list. After the service connects it may be the very object the service
     * plays, because the connection adopts the service's list when isSameAs holds. Changing its
     * index or modes here can then change what the service does.
     */
    private Playlist playlist;
    private CacheLoader cacheMonitor;
    private int displayRotation = -1;
    /**
     * Menu type (1 ringtone, 2 notification, 3 alarm) and row position, kept while a permission
     * dialog or the write-settings screen is open. -1 means nothing is pending. Every path that
     * finishes or drops the request sets both back to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;

    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One reused Toast. showToast sets new text on it and shows it again, so quick taps on shuffle
     * or repeat do not queue a separate toast for each tap.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause and stop icons and for the title and time text, set by
     * applyThemeColor. toolbarTextColor holds the accent colour derived from it.
     */
    private int toolbarColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;
    private int swatchColor;
    /**
     * serviceBindRequested keeps onStart from binding again while an earlier bind is still waiting
     * for onServiceConnected. onStop resets both flags after unbinding, so the next onStart binds
     * afresh.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Set when showRefreshAction runs before the options menu has a refresh item.
     * onCreateOptionsMenu then expands the item once it exists. It is saved as
     * StartProgressWhenActionReady, so a recreated activity keeps showing the progress.
     */
    private boolean progressWhenReady;
    private boolean configChangeInProgress;

    /**
     * Views are looked up lazily and cached. onStop drops trackTitleView and seekBar, and
     * playTrack drops trackTitleView, so the next lookup finds the current views and
     * updatePlaybackUi writes the now-playing text again.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Looked up only by the Stopped broadcast handler. Until then the other handlers skip the seek
     * bar and update only the time text.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * blinkController runs the runnable below on its own schedule. Each run flips the time text
     * between visible and invisible, so the time flashes while paused. blinkVisible holds the
     * visibility the next run applies, and the handlers that stop the blinking set the view
     * visible again.
     */
    private boolean blinkVisible = false;
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Gates for the ringtone, notification and alarm entries. They are checked both when the
     * context menu is built and when one of its items is handled, and all three start false.
     */
    private boolean hasRingtoneOption = false;
    private boolean hasNotificationOption = false;
    private boolean hasAlarmOption = false;

    /**
     * shareEnabled gates the share entry in the row context menu. shareMenuVisible decides whether
     * the toolbar share item is shown or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * True when the playlist can be expanded, so the options menu keeps its refresh item. It is
     * restored from NeedRefreshAction after recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Whether the resource arrays describe a playlist that the manager must expand. It decides
     * between loading through the manager and building the list in place, and whether onRestart
     * reloads and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Content view of track-info dialog 2. It is kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;

    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2. showTrackInfo fills them, and they are saved and restored with the
     * instance state, so a recreated activity shows the same content at the same scroll offset.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Item whose details dialog 3 is fetching; it is non-null only while a lookup is pending. It
     * is saved as GettingTrackInfo, and onCreate then loads the playlist with a maximum age of 0.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * A stream URI compared by isNewLastBadHtml. A live stream whose URI equals it skips the
     * network lookup and shows empty stream info. It is saved and restored as LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Receives the audio service once bindService completes. It records the service, repaints the
     * controls, reconciles the two playlists and then acts on any pending autoplay request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            // Marked bound before updatePlaybackUi and the autoplay below run, so a playTrack
            // issued from here sends its play intent without binding a second time.
            serviceBound = true;
            updatePlaybackUi();
            // The service is paused on this screen's list at connect time, so the time blink
            // starts as the Paused broadcast would have started it.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            // A non-empty service list replaces ours only when isSameAs holds, so the screen and
            // the service share one object and one current index. A different non-empty list is
            // left alone, so its playback continues. An empty or missing service list is replaced
            // by ours.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        // 3 is the radio player type
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The adapter is pointed at the adopted object, so the rows reflect the
                        // service's current index and state.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter)adapter).setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit track index from the intent wins over the generic start-at-track-0
                // request. Both flags are cleared so a reconnect does not restart playback. A
                // track starts only when the service is stopped, or paused on a different list.
                boolean mayStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // Example: launched with AutoPlayTrack 2 while the service is stopped, track 2
                // plays. If the service is already playing anything, nothing starts, yet both
                // flags still clear.
                if (autoPlayTrackIndex >= 0) {
                    if (mayStart) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (mayStart) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Receives the cache service. It selects the cache file and requests loading of this screen's
     * record file, and only then starts the sync, which reads those records.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio257940_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheMonitor = null;
        }
    };

    /**
     * Builds the share text for an item. A titled item gives its title plus a bracketed list of
     * the non-empty artist, album and year, and items whose isRemote() is true add their URI. An
     * untitled item uses its URI alone. Example: title Song, artist A, no album and year 1999 give
     * Song (A, 1999).
     */
    private String buildListeningText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String displayName = audioItem.title;
            if (displayName != null && displayName.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;

                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                // The bracket is added only when at least one of the three is present. Entries are
                // joined with commas in artist, album, year order, so album and year alone give
                // Title (Album, Year).
                if (hasArtist || hasAlbum || hasYear) {
                    text = displayName + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                    displayName = text;
                }
                // The URI is appended only for remote items, after a single space.
                if (audioItem.isRemote()) {
                    if (displayName.length() > 0) {
                        displayName += " ";
                    }
                    displayName += audioItem.uri;
                }
                text = displayName;
            } else {
                // Untitled item: the text is its URI, or stays empty when the URI is null or
                // empty. A null item also leaves it empty. In every case the result is formatted
                // into the listening_to string.
                String audioFilename = audioItem.uri;
                if (audioFilename != null && audioFilename.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Sets an item as ringtone, notification or alarm sound once the external storage write
     * permission is held. Without it, the request waits in the pending fields while a rationale
     * dialog or the system prompt is shown, and onRequestPermissionsResult finishes it.
     */
    private void startSetRingtone(int type, int itemIndex) {
        pendingRingtoneType = type;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the app's own confirm dialog comes first.
            // OK asks for the permission, while Cancel, back or any other button drops the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type doubles as the request code, so the result
                                // callback maps 1, 2 and 3 back to the RingtoneManager types.
                                ActivityCompat.requestPermissions(Radio257940.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // No rationale is needed, so the permission is requested at once with the menu
                // type as request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            // On this path the pending fields stay set, so the permission result or the dialog
            // above can use or clear them.
            return;
        }
        // menu types 1-3 map to the RingtoneManager ringtone, notification and alarm types
        switch (type) {
            // Example: type 2 from the notification menu entry calls setAsSound with
            // TYPE_NOTIFICATION. Any other type matches no case and only clears the pending
            // fields.
            case 1:
                setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load this screen's saved playlist file, passing
     * maxAgeMillisecs as the allowed age. onCreate passes 0 when track info is showing or pending
     * and otherwise one day, 24 × 60 × 60 × 1000 = 86,400,000 ms; onRestart always passes one day.
     * PlaylistManagerReceiver handles the manager's answer.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257940.PlaylistManager.action.LOAD", null, this, Radio257940_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257940_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Last step of a track-info lookup. It clears the task and the pending item first, so a later
     * onSaveInstanceState no longer stores a lookup in progress. The rest is posted to the
     * main-thread handler, because this method is called from lookup callbacks.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 is the progress spinner. It is removed, not only dismissed, so the
                    // next lookup creates it again through onCreateDialog together with its cancel
                    // listener.
                    removeDialog(3);
                    // StreamInfo.empty() is compared by identity: it marks "no stream data". It,
                    // and any item that is not a live stream, skip the listener and bitrate summary.
                    if (streamInfo != null && streamInfo != StreamInfo.empty() && audioItem.type.isLiveStream()) {
                        // Example: for a station titled Radio with song title Tune, trackInfoTitle
                        // is Radio, two line separators, then Tune. With an empty song title it is
                        // just Radio.
                        String cr = System.getProperty("line.separator");
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? audioItem.title + cr + cr + streamInfo.getSongTitle() : audioItem.title;
                        // The summary lists status, current and unique listeners, peak listeners,
                        // maximum listeners and bitrate, one per line. A status of 0 shows
                        // offline; any other value shows online.
                        trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + cr +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + cr +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + cr +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + cr +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year come from a file's tags. Stream info carries none, so
                    // for a stream they are empty and onPrepareDialog hides them.
                    trackInfoArtist = streamInfo != null ? streamInfo.artist : "";
                    trackInfoAlbum = streamInfo != null ? streamInfo.album : "";
                    trackInfoYear = streamInfo != null ? streamInfo.year : "";
                    // The description always comes from the playlist item, whatever the lookup
                    // returned.
                    trackInfoDescription = audioItem.description;
                    // A fresh dialog always opens scrolled to the top; only a restored dialog
                    // reuses a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) creates the dialog on first use. onPrepareDialog then copies
                    // the fields above into its views on every show.
                    showDialog(2);

                    isNewLastBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the screen's list and to the service's list, which may be separate
     * objects, and stores it under PLAYLIST_MODE. The toast is shown only when text is given.
     * getShuffleMode reads the stored value first, so the choice survives restarts.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) playlist.shuffleMode = shuffleMode;
        Playlist serviceList = null;
        if (audioService != null) serviceList = audioService.getPlaylist();
        if (serviceList != null) serviceList.shuffleMode = shuffleMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit updates the stored value before it returns, so a getShuffleMode call
                // right after this one already sees the new mode.
                prefsEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies a repeat mode through the service's own setter and directly on the screen's list,
     * then stores it under REPEAT_MODE. A list later installed by PlaylistManagerReceiver is reset
     * to OFF whatever was stored.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shows an OK/Cancel dialog that gives both buttons the same listener, so callers switch on
     * which button was pressed. Dismissing with back calls onCancelListener instead of the click
     * listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows exactly one of play and pause. Despite its name, showPlay is true when the pause
     * button should show: only when isPlaying is true and the service is working on this screen's
     * list. Example: a service playing another screen's list leaves play visible here.
     */
    private void updateControlButtons(boolean isPlaying) {
        boolean showPlay = false;

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);

        if (isPlaying) {
            if (isPlaylistPlaying()) {
                showPlay = true;
            }
        }
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the URI is not null and differs from lastBadHtml. A null URI gives false, so
     * onPrepareDialog then shows empty stream info without a lookup.
     */
    private boolean isNewLastBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * From API 23, writing system settings needs access the user grants in a system screen, and
     * that access is checked here. Older versions need no such check, so the method returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Radio257940.this);
        }
        return true;
    }

    /**
     * Keeps the request pending and explains why write-settings access is needed. OK opens the
     * system screen for this package with request code 50, and onActivityResult then checks again
     * and resumes through startSetRingtone. Cancel or back drops the request.
     */
    private void requestWriteSettingsPermission(int type, final int itemIndex) {
        pendingRingtoneType = type;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings screen on this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev665279.app975260"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Ignores null or empty text. The Toast is created once with empty text and reused after that.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Tints the playback controls and text. A colour of -1 asks for the toolbar theme's text
     * colour; when the theme attribute is missing, toolbarColor keeps its current value.
     * toolbarTextColor becomes the theme's accent colour against toolbarColor, or equals
     * toolbarColor when no toolbar theme is found.
     */
    private void applyThemeColor(int newColor) {
        if (newColor == -1) {
            int toolbarTheme = com.mivorio.dev665279.app975260.ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                newColor = com.mivorio.dev665279.app975260.ThemeUtils.getTextColor(com.mivorio.dev665279.app975260.ThemeUtils.getThemedContext(this, toolbarTheme));
                toolbarColor = newColor;
            }
        } else {
             toolbarColor = newColor;
        }
        int textColor = toolbarColor;
        int toolbarTheme = com.mivorio.dev665279.app975260.ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            textColor = com.mivorio.dev665279.app975260.ThemeUtils.getAccentColor(com.mivorio.dev665279.app975260.ThemeUtils.getThemedContext(this, toolbarTheme), toolbarColor);
        }
        toolbarTextColor = textColor;
        // Each control is looked up on every call and skipped when absent, so the method also
        // works when the control layout is not present.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }
        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * soundType is a RingtoneManager type (ringtone, notification or alarm). getSoundTypeName
     * throws for anything else. External storage must be mounted, because the service copies the
     * file out with the playlist's audio folder.
     */
    private void setAsSound(int pos, int soundType) {
        // External storage must be mounted. Otherwise a toast names the sound type and nothing
        // else happens.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An out-of-range position yields null and the could-not-get-item toast instead of
                // an exception.
                AudioItem audioItem = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
                if (audioItem != null) {
                    // A live stream cannot be set as a sound, so the toast names the requested
                    // type instead.
                    if (audioItem.type.isLiveStream()) {
                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        // A ringtone needs telephony. hasPhoneService is false only on devices
                        // that report no phone type, and notification and alarm sounds skip this
                        // check.
                        if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            toast.show();
                        } else {
                            // The work runs in SetRingtoneService. It reports back through
                            // RINGTONE_SET or ERROR broadcasts, which SetRingtoneReceiver is
                            // registered for.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Looks the time view up once and keeps it; if the view is missing the call does nothing.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Plays row pos. It moves the list's cursor, hands the list to the service and sends a play
     * intent that carries the index. The item is read from the adapter, so the position matches
     * the rows on screen. With no adapter item or no service, nothing is sent.
     */
    private void playTrack(int pos) {
        if (playlist != null) playlist.setCurrentIndex(pos);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? ((PlaylistAdapter)adapter).getItem(pos) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", pos);
            startService(intent);

            // Dropping the cached title view makes updatePlaybackUi write the new now-playing text
            // instead of keeping the old title.
            trackTitleView = null;
            // If the service object outlived an unbind, the same intent is used to bind again;
            // otherwise the controls are repainted at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Stores the text in statusText even when the view is missing, so it can still be saved and
     * restored.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Accepts only the three RingtoneManager types; other values throw IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * Returns radio_event.
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. A builder given only
     * path, source, modes and id is published as the manager's current playlist, then EXPAND runs
     * with the four arrays and SAVE_AFTER_EXPANDING set. The refresh spinner stays until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257940.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257940_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio257940/radio_playlist_975260_665279_257940";
        builder.source = com.mivorio.dev665279.app975260.Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = com.mivorio.dev665279.app975260.Playlist.RepeatMode.OFF;
        // The class name serves as the playlist id, the same id onCreate gives a list built from
        // resources.
        builder.id = getClass().getName();
        Radio257940_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257940_track_files);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257940_track_titles);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257940_track_descriptions);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257940_track_types);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257940_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Shows the current playlist. The adapter is created on the first call and only given the new
     * list after that. The list then scrolls to the position savePlaybackState stored, and any
     * pending autoplay request is handled under the same rule as in the service connection.
     */
    private void refreshTrackList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257940));
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }
        // getPreferences returns this activity's private file, separate from the named getPrefs
        // file that holds the shuffle and repeat modes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            // Stored by savePlaybackState as the first fully visible row; 0 when nothing was
            // saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without a connected service the autoplay flags are left untouched, so onServiceConnected
        // can still act on them.
        if (playlist != null && audioService != null) {
            boolean playerIsPlaylist;
            if (autoPlayTrackIndex >= 0) {
                Playlist serviceList = audioService.getPlaylist();
                playerIsPlaylist = playlist.isSameAs(serviceList);
                if (audioService.isStopped() || (audioService.isPaused() && !playerIsPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayOnStart) {
                Playlist serviceList = audioService.getPlaylist();
                playerIsPlaylist = playlist.isSameAs(serviceList);
                if (audioService.isStopped() || (audioService.isPaused() && !playerIsPlaylist)) {
                    playTrack(0);
                }
            }
            // Cleared after either branch; autoPlayTrackIndex is reset inside its own branch.
            autoPlayOnStart = false;
        }
    }

    /**
     * Preferences file under a fixed name, holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private android.content.SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev665279.app975260.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored mode comes first. Without one, the method uses the screen list's mode, then the
     * service's, then SEQUENTIAL. Stored values are written with ShuffleMode.name(), so valueOf
     * receives a matching constant name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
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
     * Stores the first fully visible row, the list's playback state and its current index in the
     * activity preferences. With no fully visible row the position is stored as 0, and without a
     * layout manager nothing is written.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == -1) {
                currentIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();

                if (edit != null) {
                    edit.putInt("listIndex", currentIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a list that isSameAs this screen's, whether or not audio is
     * playing. Most handlers use it to ignore playback of other lists.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * A missing TelephonyManager counts as a phone, so only a device that reports PHONE_TYPE_NONE
     * refuses ringtones.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as a progress sign. If the item does not exist yet,
     * progressWhenReady records the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        progressWhenReady = refreshMenuItem == null;
    }

    /**
     * Collapses the progress view and drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Repaints the controls from the service, but only when the service holds this screen's list.
     * An active service sets the title (when the title view was dropped) and the time text, and
     * restarts the progress loop while playing; an inactive one shows 0:00. The buttons follow
     * isPlaying in both cases.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                String timeString;
                if (seekPosition != -1) {
                    timeString = TimeFormatter.format(seekPosition);
                } else {
                    timeString = "0:00";
                }
                setCurrentTimeText(timeString);

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Removing before posting keeps repeated calls from running several update
                        // loops at once.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updateControlButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the list through the manager's static current-playlist slot, then asks the manager
     * to write it to the screen's playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257940.PlaylistManager.action.SAVE", null, this, Radio257940_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257940_playlist.json");
        Radio257940_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * False without a bound cache service or for a null or empty name. Otherwise it checks whether
     * a file exists at the cache service's path for that name.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    // Checks the cache records of the playlist's items against the files on disk, in place of a
    // check that is still running
    private void startCacheSync() {
        // The previous run is cancelled. Its loops check isCancelled before each item, and a
        // cancelled run does not redraw the rows.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads the activity's playlist and service fields from its background thread
        // through this reference.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    // Keeps the service's current track position when it switches to the new playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign playlist = newPlaylist before calling, so the matches check
        // compares the service's list with the new list itself.
        if (audioService != null && newPlaylist != null) {
            // With no service list, the service simply receives the new one. Otherwise the current
            // track position is carried over first, and the new list takes the service's playback
            // state.
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                // When the lists differ by matches but are still isSameAs, the service's index is
                // kept if the item there is still its current item. Otherwise the current item is
                // searched in the new list, first as an item and then by URI. Example: the service
                // index is -1 while it plays X, which sits at 6 in the new list, so the new index
                // becomes 6.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        // The service keeps its own list when that list is not isSameAs the new
                        // one.
                        return;
                    }
                    int streamPos = serviceList.getCurrentIndex();
                    if (streamPos == -1 || !AudioItem.areSame(serviceList.getItem(streamPos), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            streamPos = newPlaylist.indexOf(audioItem);
                            if (streamPos == -1) {
                                streamPos = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            streamPos = -1;
                        }
                    }
                    // A result of -1, or one out of range, leaves the new list's index as it was.
                    if (newPlaylist.isValidIndex(streamPos)) {
                        newPlaylist.setCurrentIndex(streamPos);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Row tap: negative positions are ignored, and any other position plays that row.
     */
    @Override
    public void onItemClick(int pos) {
        if (pos < 0) return;
        playTrack(pos);
        String evType = getAnalyticsEvent();
        String evName = getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The group id selects the action and the item id carries the row
     * position, which onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification,
     * 3 alarm, 4 share. An invalid position gives an empty menu.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only when it is enabled and the device has telephony, which
            // setAsSound also requires.
            if (hasRingtoneOption && hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (hasNotificationOption) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (hasAlarmOption) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257940_activity_title);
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
     * Parent activity class names come from the activity_000_classes resource array.
     */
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
        return Radio257940.navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen. The result code is ignored and the
     * access checked again. If it was granted and a request is still pending, startSetRingtone
     * resumes it and may still ask for the storage permission; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    startSetRingtone(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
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
     * Handles the control buttons and the shuffle and repeat indicators, choosing by view id.
     */
    @Override
    public void onClick(View view) {
        final int id;
        if (view != null) {
            id = view.getId();
            if (id == R.id.play) {
                // Play first hands this screen's list to the service, so playback switches to it
                // even when the service held another list. It then asks for the list's current
                // index, or 0 when there is no list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    String evType = getAnalyticsEvent();
                    String evName = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {

                // Previous and next go to the service when it holds this list. Otherwise only the
                // list's cursor moves and the rows redraw; nothing plays.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from getShuffleMode, so the
                // stored choice decides which way the toggle goes.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. A missing list or mode
                // counts as OFF.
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
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids from onCreateTrackMenu are row positions; an id of -1 goes to the superclass.
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        // Track info stores the item and shows progress dialog 3, whose onPrepareDialog starts the
        // lookup.
        if (groupId == 6) {
            // track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Sound entries check write-settings access first and, when it is missing, go through
            // the system screen; startSetRingtone then checks the storage permission. Each returns
            // true only when its option is enabled, and otherwise breaks to the final return true.
            case 1:
                if (hasRingtoneOption) {
                    if (canWriteSettings()) {
                        startSetRingtone(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            case 2:
                if (hasNotificationOption) {
                    if (canWriteSettings()) {
                        startSetRingtone(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            case 3:
                if (hasAlarmOption) {
                    if (canWriteSettings()) {
                        startSetRingtone(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            // Share builds a plain-text send intent from buildListeningText and falls back to the
            // app name when the text is empty. A missing list or item shows a toast instead.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String listeningText = buildListeningText(audioItem);
                            if (listeningText.length() == 0) {
                                String defaultTitle = com.mivorio.dev665279.app975260.AppInfo.getAppName(this, appNameId);
                                listeningText = getString(R.string.listening_to, defaultTitle);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            default:
                // Groups 11 to 19 act on the cache and on playback of a row; unknown groups go to
                // the superclass.
                switch (groupId) {
                    case 11:
                        // download to the cache, then play
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Download then play: a play intent for this row and list is
                                // wrapped in a PendingIntent and passed with the download request
                                // as its autoplay intent. Each PendingIntent gets its own
                                // RequestCodes.next value.
                                int nextRequestCode = RequestCodes.next();
                                Playlist playlist = this.playlist;
                                String track = audioItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                                if (playlist != null) {
                                    playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID", playlist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX", Radio257940_PlaylistManager.getActionPrefix());
                                if (track != null && !track.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", track);
                                }
                                Intent loadIntent = Radio257940_PlaylistManager.createLoadIntent(this, "Radio257940_playlist.json");
                                // A second PendingIntent travels inside the play intent. It is
                                // built by createLoadIntent with the same playlist file name that
                                // loadPlaylist uses.
                                playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                PendingIntent emitPendingIntent = PendingIntent.getService(this, nextRequestCode, playIntent, 0);
                                // With a PendingIntent, the bound service queues the download;
                                // when the service is not bound, a DOWNLOAD start intent with
                                // AUTOPLAY true is sent. The break leads to the shared return
                                // true, and live streams or non-downloadable items reach return
                                // true with no action.
                                if (emitPendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.enqueueDownload(audioItem.uri, false, true, emitPendingIntent);
                                    } else {
                                        Intent serviceIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                                        serviceIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", true);
                                        serviceIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT", emitPendingIntent);
                                        startService(serviceIntent);
                                    }
                                    break;
                                }
                                Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                                toast.show();
                                return true;
                            }
                        }
                        return true;
                    case 12:
                        // download to the cache
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Download only: the same two routes as above, with AUTOPLAY false
                                // and no PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri);
                                    return true;
                                }
                                Intent serviceIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                                return true;
                            }
                        }
                        return true;
                    case 13:
                        // cancel a download
                        if (playlist != null && audioCacheService != null) {
                            // Cancelling needs the bound service. Without it, the item is still
                            // reported as handled.
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        return true;
                    case 14:
                    case 15:
                        // Groups 14 and 15 both play the row.
                        playTrack(position);
                        break;
                    case 16:
                        // Pause and stop act only when the row is the current track of the list
                        // the service holds. Otherwise the item is still reported as handled, with
                        // no effect.
                        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                        return true;
                    case 17:
                        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                        return true;
                    case 18: {
                        // reset the stored playback progress
                        boolean updated = false;
                        // For the current track of the service's list, the service position is
                        // reset together with the cache record. For any other row only the cache
                        // record is reset, and only when the cache service is bound. Rows redraw
                        // after a change.
                        if (audioService != null && playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.resetPosition();
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUri(position), 0);
                                }
                                updated = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                                updated = true;
                            }
                            if (updated) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        return true;
                    }
                    case 19:
                        // delete from the cache
                        if (playlist != null) {
                            // Delete uses the bound service, or sends a DELETE start intent when
                            // the service is not bound.
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(audioItem.uri);
                                    return true;
                                }
                                Intent serviceIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                                return true;
                            }
                        }
                        return true;
                    default:
                        return super.onContextItemSelected(item);
                }
                // Reached only through the breaks in groups 11, 14 and 15.
                String evType = getAnalyticsEvent();
                String evName = getActivityTitleForAnalytics();
                return true;
        }

        return true;
    }

    /**
     * Builds the screen. It inflates the control bar, wires the buttons and the list, restores
     * saved state and reads the launch extras. It then obtains the playlist, either at once from
     * resources or through the manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257940_activity_title);

        // The control bar is a ViewStub replaced by radio_controls. With NO_ID the inflated root
        // keeps its own id, and if inflation returns nothing the stub is hidden.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(View.NO_ID);
            View v = vs.inflate();
            if (v == null) {
                vs.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // The activity handles the clicks itself, choosing the action by view id in onClick.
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
        // setHasFixedSize lets the RecyclerView skip resizing itself when its rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only once per instance.
        if (appNameId == -1) {
            appNameId = com.mivorio.dev665279.app975260.AppInfo.getAppNameId(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the track-info dialog state, the title, the refresh flags and the expandability
        // saved by onSaveInstanceState, and puts the saved title back on screen.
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent i = getIntent();
        if (i != null) {
            // AutoPlayTrack is honoured only when the activity is not being recreated, so a
            // rotation does not restart a track.
            autoPlayTrackIndex = savedInstanceState == null ? i.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = i.getBooleanExtra("fromNotification", false);
        }

        // Track 0 plays automatically only on a fresh start that was not opened from a
        // notification.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // With the manager idle, an expandable list is loaded, and any other list is built here
        // from the four resource arrays and shown at once. While the manager is busy, its pending
        // broadcast delivers the list instead.
        if (!Radio257940_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257940_track_types, R.array.Radio257940_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A lookup in progress or a shown track-info dialog forces a reload with age 0.
                // Otherwise the allowed age is one day, 86,400,000 ms.
                long expireAfterMillisecs = (showingTrackInfo || gettingTrackInfo) ? 0 : (24 * 60 * 60 * 1000);
                loadPlaylist(expireAfterMillisecs);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio257940/radio_playlist_975260_665279_257940";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio257940_track_files, R.array.Radio257940_track_titles, R.array.Radio257940_track_descriptions, R.array.Radio257940_track_types);
                resourceBuilder.source = com.mivorio.dev665279.app975260.Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = com.mivorio.dev665279.app975260.Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        } else {
            // With the manager busy, a fresh start works out the flags here, because no saved
            // state supplies them. An expansion already in progress shows the spinner.
            if (savedInstanceState == null) {
                boolean possibleToExpand = Playlist.isExpandable(this, R.array.Radio257940_track_types, R.array.Radio257940_track_files);
                playlistExpandable = possibleToExpand;
                needRefreshAction = playlistExpandable;
            }
            if (Radio257940_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks for the toolbar theme's text colour until onToolbarSwatchReady supplies one.
        applyThemeColor(-1);
    }

    /**
     * Creates the managed dialogs: 2 shows track info and 3 is the progress spinner of a lookup.
     * Any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater li = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll position.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Clearing showingTrackInfo means a recreated activity
                                        // does not count the dialog as showing.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running lookup and discards it. With no task,
                // the dialog is only dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the menu and either shows share as an always-visible action or removes it. Refresh
     * is kept only when needRefreshAction is set, and a deferred progress request is applied now
     * that the refresh item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem miShare = menu.findItem(R.id.share);
            if (miShare != null) {
                miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (miShare != null) {
                    miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    miShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any lookup, drops the pending item and the service reference, and stops the blink
     * timer before the superclass teardown.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        if (blinkController != null) {
            blinkController.stop();
        }
        super.onDestroy();
    }

    /**
     * Handles toolbar items. The shuffle items leave isHandled false, so they also reach the
     * superclass; the repeat items count as handled only when there is a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Go to current track always reports that there is none.
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                isHandled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                isHandled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so refreshTrackList can restore it when the
                // expanded list arrives.
                savePlaybackState();
                refreshPlaylist();
                String evType = getAnalyticsEvent();
                String evName = getActivityTitleForAnalytics();
                isHandled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;
            case R.id.share:
                String text = "";
                // Share text: an active service supplies its now-playing text, ignoring the
                // no_track placeholder, plus the URI of a remote item. Otherwise the list's
                // current item is used, and an empty result falls back to the app name. Example:
                // Tune playing from a remote URI gives the listening_to text for Tune, a space,
                // then the URI.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
                        if (text.length() > 0) text += " ";
                        text += nowPlayingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    String defaultTitle = com.mivorio.dev665279.app975260.AppInfo.getAppName(this, appNameId);
                    text = getString(R.string.listening_to, defaultTitle);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                isHandled = true;
                break;
        }
        if (!isHandled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Saves the list position and the playback state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        configChangeInProgress = false;
    }

    /**
     * Fills dialog 2 from the track-info fields, or starts the lookup for dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section (artist, album, year, stream summary, description) shows its heading,
            // rule and text only when its text is non-empty; otherwise all three are hidden. An
            // empty title shows track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View divider = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                divider = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                divider = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                divider = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                divider = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after the text has been laid out,
                        // which restores the saved offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // There are three lookup routes. Live streams use StreamInfoTask, unless the URI
            // equals lastBadHtml, which shows empty stream info at once. Asset files use
            // MetadataTask on an asset descriptor, and other items use RemoteInfoTask. Results go
            // to showTrackInfo, while errors remove the spinner and show an alert.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewLastBadHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onInfoReady(StreamInfo streamInfo) {
                                showTrackInfo(audioItem, streamInfo);
                            }

                            @Override
                            public void onError(String error) {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Radio257940.this)
                                                    .setTitle(R.string.unable_to_get_stream_info)
                                                    .setMessage(getString(R.string.unable_to_get_track_info_reason))
                                                    .setPositiveButton(android.R.string.ok,
                                                            new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                                }
                                                            }
                                                    );
                                            builder.create().show();
                                        }
                                    });
                                }
                            }
                        };
                        StreamInfoTask siTask = new StreamInfoTask(callback);
                        trackInfoTask = siTask;
                        siTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onInfoReady(StreamInfo streamInfo) {
                            showTrackInfo(audioItem, streamInfo);
                        }

                        @Override
                        public void onError(String error) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Radio257940.this)
                                                .setTitle(R.string.unable_to_get_track_info)
                                                .setMessage(getString(R.string.unable_to_get_track_info_reason))
                                                .setPositiveButton(android.R.string.ok,
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                            }
                                                        }
                                                );
                                        builder.create().show();
                                    }
                                });
                            }
                        }
                    };
                    if (audioItem.isAsset()) {
                        MetadataTask task = new MetadataTask(callback);
                        trackInfoTask = task;
                        try {
                            String path = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder music and URI a.mp3 open music/a.mp3; a null or
                            // empty folder opens the URI as it is.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Radio257940.this)
                                                .setTitle(R.string.unable_to_get_track_info)
                                                .setMessage(getString(R.string.unable_to_get_track_info_reason))
                                                .setPositiveButton(android.R.string.ok,
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                            }
                                                        }
                                                );
                                        builder.create().show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Radio257940.this)
                                .setTitle(R.string.unable_to_get_track_info)
                                .setMessage(getString(R.string.unable_to_get_track_info_reason))
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        }
                                )
                                .setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                pendingTrackItem = null;
                                            }
                                        }
                                );
                        builder.create().show();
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
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1-3 come from startSetRingtone and map to the RingtoneManager types. A denied
        // or empty result does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Both pending fields are cleared after every result, whatever its request code.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * On return from the background, an expandable list is refreshed according to the manager's
     * stored status. EXPANDED expands again, SAVED reloads with a one-day age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio257940_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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
        configChangeInProgress = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores, under the same keys. The dialog scroll offset is read from the
     * live view only when dialog 2 is showing; otherwise it is not written and onCreate falls back
     * to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent and the radio player type, binds the cache
     * service, registers the three local receivers and repaints the controls from any service
     * still known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The preferred player type is read again on every start.
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // BIND_AUTO_CREATE creates the service if needed. The START action and PLAYER_TYPE 3
            // go with the bind intent.
            Intent intent = new Intent("com.mivorio.dev665279.app975260.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.Radio257940.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257940.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257940.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257940.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds both services, unregisters the receivers, stops the progress
     * loop and drops cached views, so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio257940_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;

        // Also clears any deferred progress request, so a restart does not show the spinner of an
        // earlier refresh.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background colour is known, so the controls keep their background.
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            // The control bar is looked up by the music_controls id and painted only when it is
            // found.
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(swatchColor);
            }
        }
        // The text colour becomes the control tint; -1 falls back to the toolbar theme colour.
        applyThemeColor(textColor);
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
            if ("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass over the playlist. It brings each tracked cache record in line with the
     * files on disk and, when the service is known, with live playback. It returns whether any
     * record changed, and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio257940 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            Playlist playlist = activity.playlist;
            boolean updated = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Queued downloads start only when NetworkState allows downloading.
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isSameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // nowPlayingItem is the service's current item only when the service holds
                    // this list; otherwise each row is compared against AudioItem.empty().
                    AudioItem nowPlayingItem = isSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !this.isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isPlaying = audioItem.isSameAs(nowPlayingItem);
                            if (activity.audioCacheService.isTracked(fromUri)) {
                                CacheItem item = activity.audioCacheService.getItem(fromUri);
                                // A saved item whose file is gone loses its saved flag. A downloaded item is marked saved if its
                                // file exists, and reset to NONE otherwise.
                                if (item.saved) {
                                    if (!activity.cachedFileExists(item.fileName)) {
                                        activity.audioCacheService.setItemSaved(fromUri, false);
                                        updated = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(item.fileName)) {
                                        activity.audioCacheService.setItemSaved(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // A QUEUED record of a downloadable item that is not a live stream
                                // starts downloading. A PLAYING or STREAMING record for anything
                                // but the current item of this list is reset to STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isSameList || !isPlaying) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current item's record then follows the live state: STREAMING or
                            // PLAYING while playing, PAUSED when paused, and unchanged when
                            // stopped.
                            if (isSameList && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and playback states are left as
                    // they are.
                    int end = activity.playlist.size();
                    for (int i = 0; i < end && !this.isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (activity.audioCacheService.isTracked(fromUri)) {
                                CacheItem item = activity.audioCacheService.getItem(fromUri);
                                if (item.saved) {
                                    if (!activity.cachedFileExists(item.fileName)) {
                                        activity.audioCacheService.setItemSaved(fromUri, false);
                                        updated = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(item.fileName)) {
                                        activity.audioCacheService.setItemSaved(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            // Returned boxed as a Boolean, which onPostExecute unboxes.
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // A cancelled run never redraws; otherwise the rows redraw only when some record
            // changed.
            if (!isCancelled()) {
                if (updated.booleanValue() && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Installs lists that the manager delivers. LOADED and EXPANDED take the manager's current
     * playlist, force repeat OFF, apply the stored shuffle mode, sync the service and redraw.
     * NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app975260.Radio257940.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // autoStart is decided against the previous list, before it is replaced: it is
                // true when the service has no list or holds one that isSameAs it. audioService is
                // therefore non-null wherever autoStart is used.
                boolean autoStart = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    autoStart = serviceList == null || serviceList.isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist localPlaylist = Radio257940_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    // Repeat always starts as OFF here, while shuffle follows the stored
                    // preference through getShuffleMode.
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    // Only a load restarts the cache sync and saves the list again; an expansion
                    // was already asked to save itself.
                    if (cacheServiceBound) {
                        startCacheSync();
                    }
                    savePlaylist();
                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Paused on this list, so the time blink restarts as in the service
                    // connection.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev665279.app975260.Radio257940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the list is rebuilt by expanding the resource
                // arrays.
                refreshPlaylist();
            } else if ("com.mivorio.dev665279.app975260.Radio257940.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoStart = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    autoStart = serviceList == null || serviceList.isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist localPlaylist = Radio257940_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager has no current playlist.
                hideRefreshAction();
            } else if ("com.mivorio.dev665279.app975260.Radio257940.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev665279.app975260.Radio257940.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is turned into a PlaylistStatus. Only ERROR_EXPANDING needs
                // action: it hides the spinner.
                String status = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to playback broadcasts, but only while the service holds this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);
                // Each state sets the buttons and the blink. Paused shows play and blinks the
                // time; Playing and Preparing show pause and keep the time visible; Stopped resets
                // the seek bar and time and clears the title. The rows redraw after any state
                // change.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Paused:
                        updateControlButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updateControlButtons(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            // Preparing shows the new now-playing text as title, and the position
                            // starts again from 0:00.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up only here; later position updates then use it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updateControlButtons(false);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position updates carry SEEK_POSITION, which defaults to 0 when absent.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeString = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeString);
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    String timeString = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeString);
                }
            } else if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text that arrives while the service is
                // stopped blanks the title instead, unless the title already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
