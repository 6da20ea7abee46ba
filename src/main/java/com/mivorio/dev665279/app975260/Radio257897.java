/*
 * Runs a radio playlist screen: it obtains a Playlist, lists it in a RecyclerView through
 * PlaylistAdapter, and turns button, row and menu actions into intents started on AudioService or
 * AudioCacheService, or into direct calls on them. onStart binds both services and registers three
 * local broadcast receivers. onStop may save an expandable playlist, then unbinds the services and
 * unregisters the receivers. An expandable playlist is loaded, saved or rebuilt by
 * Radio257897_PlaylistManager, which passes playlists through its static current-playlist slot;
 * its broadcasts reach PlaylistManagerReceiver, which installs the new list, restores the
 * service's position in it and refreshes the rows. Track details are fetched by background tasks
 * behind a progress dialog and shown by showTrackInfo, while ringtone actions pass write-settings
 * and storage permission steps before SetRingtoneService is started.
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
 * Besides being the screen, the activity is the click listener for the transport buttons and is
 * passed to PlaylistAdapter as both its item-click and track-menu listener, so row taps arrive in
 * onItemClick and row context menus are built by onCreateTrackMenu.
 */
public class Radio257897 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
    private static boolean showTrackDetails = true;

    /**
     * Obtained in onCreate; the three receivers are registered with it in onStart and removed in
     * onStop, so player, ringtone and playlist broadcasts reach this screen only while it is
     * started.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The receiver fields double as registration flags: onStart creates and registers a receiver
     * only while its field is null, and onStop unregisters it and nulls the field, so repeated
     * start and stop cycles never register the same kind twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Static, so one helper is shared by every instance of the class; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();

    /**
     * Resource id of the app name, looked up in onCreate while it is still -1; the share actions
     * use the app name when no track text can be built.
     */
    int appNameId = -1;
    /**
     * Sound request waiting for a permission step: 1 ringtone, 2 notification sound, 3 alarm
     * sound, the same numbers as the context menu groups, and -1 when nothing waits. The value is
     * also passed as the runtime permission request code, so onRequestPermissionsResult can tell
     * which sound type to set.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist position of the waiting request; -1 when nothing is
     * waiting. Both pending fields are set together and cleared together.
     */
    private int pendingItemIndex = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast kept for showToast; it is created on first use and its text replaced for
     * later messages.
     */
    private Toast toast = null;
    /**
     * Root of the inflated track info layout, set when dialog 2 is created; onPrepareDialog fills
     * its views and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text. onSaveInstanceState stores it, showTrackInfo resets
     * it to 0 for a new track, and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog. setTrackInfo fills them, onSaveInstanceState keeps
     * them so the dialog can be rebuilt after recreation, and onPrepareDialog hides any row whose
     * text is null or empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
        trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose details are being fetched. It is set before dialog 3 opens, read when that dialog
     * is prepared, saved under "GettingTrackInfo", and cleared when showTrackInfo delivers the
     * result, when the fetch is cancelled or fails, or in onDestroy.
     */
    AudioItem pendingItem = null;
    /**
     * Running details task; the progress dialog's cancel listener and onDestroy cancel it with
     * interruption and drop the reference.
     */
    TrackInfoTask infoTask = null;
    /**
     * Compared against a track URI by isNewBadHtml and carried across recreation under
     * "LastBad7Html"; volatile makes a write on one thread visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * ARGB starting colors for the control icons and texts; applyThemeColors replaces them with
     * the toolbar theme's colors or a swatch color.
     */
    private int themeColor = 0xDFFFFFFF;
    /**
     * Title swatch color from onToolbarSwatchReady, used as the background of the music controls.
     */
    private int swatchColor;
    private int themeTint = 0xDFFFFFFF;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance, which runs for a configuration
     * change, and reset by the next onPause.
     */
    private boolean configChanging;
    /**
     * These four flags decide which sound and share entries onCreateTrackMenu adds, and
     * onContextItemSelected checks them again before acting on groups 1 to 4.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * True while the track info dialog should be on screen. It is saved across recreation, gates
     * the filling of dialog 2 in onPrepareDialog, and makes onCreate pass a maximum age of 0 when
     * it loads the playlist.
     */
    boolean showingTrackInfo;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean shareMenuVisible = true;
    /**
     * refreshPending asks for the refresh action view to be expanded as soon as the menu item
     * exists; refreshAvailable keeps the refresh item in the options menu. Both are saved across
     * recreation.
     */
    private boolean refreshPending;
    private boolean refreshAvailable;
    /**
     * True when the track resources describe a playlist that the manager service must expand. It
     * chooses between loading through the service and building the list in onCreate, and it drives
     * the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Refresh item found by the latest onCreateOptionsMenu, or null before the menu exists or when
     * the menu has no refresh item.
     */
    private MenuItem refreshItem;
    /**
     * Requests that track 0 start once both the service and the playlist are ready. It is set only
     * on a fresh launch that did not come from a notification, and it is cleared after the first
     * autoplay attempt.
     */
    private boolean autoPlayOnStart;
    /**
     * The list's layout manager; savePlaybackState reads the first fully visible row from it and
     * refreshAdapter scrolls it back there.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Current phase of the blinking time text, flipped on every blinker tick.
     */
    private boolean blinkOn = false;
    /**
     * serviceBound is set by the connection callback. serviceStarting is set as soon as
     * bindService is called, so onStart and playTrack do not issue a second bind while one is
     * pending. onStop clears both when the service is bound.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Created on the thread that builds the activity, the main thread, so dialog and toast work
     * posted through it runs on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Last text passed to setTitleText. It survives recreation and is compared with the no-track
     * string when playback stops.
     */
    private String statusText;

    private Playlist playlist;
    /**
     * Bound playback service, set in onServiceConnected and nulled in onDestroy; most actions do
     * nothing while it is null.
     */
    private AudioService audioService;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheLoader pendingCache;
    /**
     * Bound cache service. When it is null, cache actions are sent to AudioCacheService as intents
     * instead of direct calls.
     */
    private AudioCacheService cacheService;
    /**
     * Holds the sync that is currently running. startCacheSync cancels the previous one before
     * starting another, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    /**
     * Display rotation captured in onCreate; it stays -1 if no display is found.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra on a fresh launch, or -1. It is reset to -1 once
     * playback of it has been attempted.
     */
    private int autoPlayTrack = -1;
    /**
     * On connection the activity adopts the service's list when it is the same playlist, or hands
     * its own list to an idle service, and then performs any pending autoplay.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through serviceRef; if get() returns null, the null
			// checks below skip the playlist work.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
            updatePlaybackUi();

            // Blink the time display while paused
            if (audioService != null && isPlaybackActive()) {
                if (audioService.getState() ==
                        AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // If the service already holds the same list, the service's instance replaces the
            // local one, so both share one current index and state. If the service has no list or
            // an empty one, the local list is given to it with autoplay off. A different non-empty
            // service list is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Player type 3 is also sent as the PLAYER_TYPE extra of the start and
                        // play intents, and this activity sets it next to each setPlaylist call.
                        audioService.playerType = 3;

                        // Autoplay on the service follows the stored shuffle mode: it is true only
                        // when getShuffleMode returns SHUFFLE.
                        audioService.setAutoPlay(
                                getShuffleMode() == Playlist.ShuffleMode.SHUFFLE);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Playback may start only when the service is stopped or is paused on a different
                // list, so a paused track of this list is not restarted. Example: stopped gives
                // true, paused on another list gives true, and paused on this list or playing
                // gives false.
                boolean mayStart = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // An explicit autoplay track takes precedence over autoPlayOnStart. Both flags are
                // cleared even when playback could not start, so autoplay is attempted once per
                // launch.
                if (autoPlayTrack >= 0) {
                    if (mayStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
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
            // Only the bound flag changes here; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
	};

    /**
     * On connection the cache service is switched to its data file and asked to load this screen's
     * cache records, and then a sync of those records against the playlist starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder)
                service).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.requestLoad("Radio257897_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            pendingCache = null;
        }
    };
    /**
     * Each tick toggles the time text between visible and invisible. The blinker starts on pause,
     * on connection to a paused service and after a load of a paused list; it stops, leaving the
     * text visible, on stop, prepare, play and in onStop.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                timeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Runs once a second while the service is playing. It shows the position in the seek bar and
     * time text and posts itself again; once playing ends it stops reposting, and updatePlaybackUi
     * starts it again. A position of -1 shows "0:00".
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeView.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one item. Worked example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)"; with isRemote() the URI follows after a space. Without
     * a title the URI alone is used. The result always goes through R.string.listening_to, so a
     * null item still yields that string with an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null && item.title != null &&
            item.title.length() > 0) {
            nowPlayingText = item.title;

            boolean haveArtist = item.artist != null &&
                item.artist.length() > 0;
            boolean haveAlbum = item.album != null &&
                item.album.length() > 0;
            boolean haveYear = item.year != null &&
                item.year.length() > 0;

            // Present parts are joined with ", " in artist, album, year order, and empty ones are
            // skipped; for example, no artist, album "B" and year "2001" give "Song (B, 2001)".
            if (haveArtist || haveAlbum || haveYear) {
                nowPlayingText += " (";
                if (haveArtist) {
                    nowPlayingText += item.artist;
                    if (haveAlbum) {
                        nowPlayingText += ", " +
                            item.album;
                        if (haveYear) {
                            nowPlayingText += ", " +
                                item.year;
                        }
                    } else if (haveYear) {
                        nowPlayingText += ", " +
                            item.year;
                    }
                } else if (haveAlbum) {
                    nowPlayingText += item.album;
                    if (haveYear) {
                        nowPlayingText += ", " +
                            item.year;
                    }
                } else if (haveYear) {
                    nowPlayingText += item.year;
                }

                nowPlayingText += ")";
            }

            if (item.isRemote()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }
                nowPlayingText += item.uri;
            }
        } else if (item != null && item.uri != null &&
                item.uri.length() > 0) {
            nowPlayingText = item.uri;
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * The request is recorded in the pending fields first, because the answer may come later
     * through a dialog listener or onRequestPermissionsResult. If storage permission is already
     * granted, SetRingtoneService starts at once and the fields are cleared; otherwise a rationale
     * dialog or a direct permission request follows, using the id as the request code.
     */
    private void setRingtoneWithPermission(int id, int position) {
        pendingRequestCode = id;
        pendingItemIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // On OK the rationale dialog sends the real permission request; Cancel, any other
                // button or dismissing the dialog drops the pending request.
                String message = getString(R.string.
                        file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode still holds the id here, so the
                                        // result comes back to onRequestPermissionsResult with the
                                        // same code from 1 to 3.
                                        ActivityCompat.requestPermissions(
                                            Radio257897.this,
                                            new String[]{
                                                    Manifest.permission.
                                                            WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        id);
            }
        } else {
            // Permission has already been granted
            switch (id) {
                // Ids map to RingtoneManager types as 1 ringtone, 2 notification and 3 alarm. Any
                // other id sets nothing, but the pending state is still cleared below.
                case 1:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load "Radio257897_playlist.json", passing
     * maxPlaylistAge in milliseconds as the maximum age extra. PlaylistManagerReceiver handles the
     * outcome, and a not-loaded answer makes it call expandPlaylist.
     */
    private void loadPlaylist(long maxPlaylistAge) {
        Intent intent = new Intent("com.mivorio.dev665279.app975260." +
                "Radio257897.PlaylistManager.action.LOAD", null, this,
                Radio257897_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev665279.app975260.PlaylistManager." +
                        "extra.FILENAME", "Radio257897_playlist.json");
        intent.putExtra(
                "com.mivorio.dev665279.app975260.PlaylistManager." +
                        "extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(intent);
    }

    /**
     * The task and pending item are cleared first, so a later cancel or save sees nothing in
     * progress. The dialog swap is then posted to the main thread: progress dialog 3 is removed,
     * the fields are filled, the scroll offset is reset, and dialog 2 is shown, which makes
     * onPrepareDialog fill its views.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The mode is written to the local playlist and to the service's playlist, which may be
     * separate objects, and stored under "PLAYLIST_MODE" so that getShuffleMode finds it on later
     * launches; commit writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Follows the pattern of setShuffleMode, but the service is told through setRepeatMode and the
     * name is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills the fields onPrepareDialog shows. The != test against StreamInfo.empty() is by
     * reference, so only that exact instance counts as no stream info. With info, the title
     * becomes the item title, a blank line, then the song title, and the shoutcast block lists
     * status (0 shows offline), listeners, peak, max and bitrate. Artist, album and year are
     * cleared so their rows stay hidden.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        if (info != null && info != StreamInfo.empty()) {
            String lineBreak = System.getProperty("line.separator");
            // An empty song title keeps just the item title, with no blank line added.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineBreak + lineBreak + info.getSongTitle() : item.title;
            // Each figure goes through a string resource that takes its numbers as format
            // arguments, one line each; the bitrate line has no trailing separator.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineBreak)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(lineBreak)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(lineBreak)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(lineBreak)
                    .append(getString(R.string.metadata_bitrate,
                            info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers back and outside-touch dismissal, so every way out of the dialog reaches one
     * of the two.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause shows instead of play only while the service is playing this screen's own list. The
     * button views are looked up on first use and cached, and missing views are skipped.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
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
     * Returns false while the cache service is unbound or the name is empty; otherwise the cache
     * service turns the name into a path, and the path is checked on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    // Checks the cache records of the playlist's items against the files on disk, in place of a
    // check that is still running
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads the playlist and both services through this reference, so it is set
        // before execute starts the background work.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. When dialog 3 is prepared, this
     * decides whether a live stream gets a fetch or is shown with empty stream details.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Used when the app may not change system settings. The request is kept in the pending fields,
     * and OK opens the system write-settings screen for this package with request code 50, which
     * onActivityResult uses to continue; Cancel or dismissal drops the request.
     */
    private void requestWriteSettingsPermission(int id, int position) {
        pendingRequestCode = id;
        pendingItemIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev665279.app975260"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Installs a freshly loaded copy of a playlist in the service while keeping its place. If the
     * service's list neither matches the local list nor is the same playlist as the copy, the
     * method returns and leaves the service alone. Otherwise the current track's position is
     * carried into the copy, the service's playback state is copied, and the copy is installed; a
     * service without a list gets the copy directly.
     */
    private void restorePlaybackState(Playlist playlistToRestore) {
        if (audioService != null && playlistToRestore != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(playlistToRestore)) {
                        return;
                    }
                    // Translate the service's current track into the new playlist
                    int oldTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while it still points at the item
                    // being played; otherwise the item is searched in the copy with indexOf and
                    // then by its URI. Example: the service reports index 4, but another item sits
                    // there; if the copy holds the playing item at 6, index 6 is used.
                    if (oldTrackIndex == -1 ||
                            !AudioItem.areSame(
                                    servicePlaylist.getItem(oldTrackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem oldTrack = audioService.getCurrentItem();
                        if (oldTrack != null) {
                            oldTrackIndex = playlistToRestore.indexOf(oldTrack);
                            if (oldTrackIndex == -1) {
                                oldTrackIndex = playlistToRestore.indexOfUri(oldTrack.uri);
                            }
                        } else {
                            oldTrackIndex = -1;
                        }
                    }

                    // An index of -1, or one outside the copy, leaves the copy's current index
                    // unchanged.
                    if (playlistToRestore.isValidIndex(oldTrackIndex)) {
                        playlistToRestore.setCurrentIndex(oldTrackIndex);
                    }
                }
                playlistToRestore.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlistToRestore);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored. For others, one Toast is kept, and its text is replaced
     * before each show.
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
     * A color of -1 means the text color of the toolbar theme is used; if no toolbar theme is set,
     * themeColor keeps its previous value. themeTint is then derived from the theme's accent and
     * themeColor, and themeColor is applied as an SRC_IN filter on the play, pause and stop icons
     * and as the title and time text color.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        themeTint = themeColor;
        int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            themeTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), themeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(themeColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid position, not a live
     * stream, and for a ringtone a phone radio. Each failure shows a long toast and returns. On
     * success SetRingtoneService gets the item, the playlist folder and the RingtoneManager type;
     * SetRingtoneReceiver listens for its result broadcasts.
     */
    private void startSetRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone needs telephony; notification and alarm sounds may be set
                    // on devices without a phone radio.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE", type);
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
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * The time view is looked up on first use and cached; text is dropped if the layout has no
     * such view.
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Marks the index as current, takes the item from the adapter and asks the service to play it
     * with an explicit TRACK_INDEX. Apart from moving the index, nothing happens without an
     * adapter item or a service reference.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling titleView makes the next updatePlaybackUi look the view up again and set it
            // to the service's now-playing text.
            titleView = null;
            // If the service is not bound yet, binding here lets onServiceConnected refresh the
            // controls; otherwise they are updated at once.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * statusText is stored even when the title view cannot be found, so the text is still saved
     * and compared later.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Fixed to OFF; PlaylistManagerReceiver applies it to each loaded or expanded playlist.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Any type other than the three RingtoneManager types throws IllegalArgumentException, so
     * callers must pass one of them.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Lower-cases "Radio", which gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays in the playlist manager service. The expander
     * goes through the static setCurrentPlaylist before startService, since the intent carries
     * only resource ids and the file name. The request asks for a save after expanding, so the
     * EXPANDED branch of PlaylistManagerReceiver does not save again.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257897.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio257897_PlaylistManager.class);
        // The builder carries only the settings: path, source, modes and an id equal to this
        // class's name. The track data is named by the resource-array extras below.
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.path = "Radio257897/radio_playlist_975260_665279_257897";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio257897_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257897_track_files);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257897_track_titles);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257897_track_descriptions);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257897_track_types);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257897_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh action view is expanded now, or marked pending until the menu exists;
        // PlaylistManagerReceiver collapses it when expansion ends or fails.
        updateRefreshAction();
    }

    /**
     * Creates the adapter on first use or gives it the current playlist, scrolls to the row saved
     * by savePlaybackState (0 by default), and then applies autoplay as onServiceConnected does:
     * an autoPlayTrack index first, otherwise track 0 when autoPlayOnStart is set. It returns
     * early without a list view, and autoplay waits while the playlist or service is missing.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio257897));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without any autoplay request the method ends here, leaving autoPlayOnStart as it
                // is.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            // Reached after either autoplay attempt, so autoPlayOnStart is cleared whether or not
            // playback started.
            autoPlayOnStart = false;
        }
    }

    /**
     * Audio settings live in their own named preferences file, apart from the activity's
     * getPreferences file that holds the list position and player state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev665279.app975260.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resolution order: the stored "PLAYLIST_MODE" name, then the local playlist's mode, then the
     * service's, then SEQUENTIAL. A stored name that matches no ShuffleMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        String modeName = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (modeName != null) {
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible, and, when a
     * playlist exists, its playback state name and current index. Nothing is saved before the
     * layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True only when the service reference exists and its list isSameAs the local playlist.
     * Control updates and player broadcasts are ignored otherwise.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) apps did not need the write-settings grant, so true is returned
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means there is
     * no phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise the request is
     * recorded, and onCreateOptionsMenu carries it out later.
     */
    private void updateRefreshAction() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshPending = pending;
    }

    /**
     * Collapses the action view if present and drops any pending request, so a later menu creation
     * does not expand it again.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Acts only for this screen's own playback. With a track loaded it sets the title when the
     * view is not cached, shows the position, and reschedules the one-second updater while
     * playing, removing a queued run first so it is not doubled. The play and pause buttons then
     * follow the playing state.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasTrack()) {
                // titleView is null after onStop or playTrack, so the title is taken from the
                // service at those points; later titles arrive through NOW_PLAYING_TEXT_CHANGED
                // broadcasts.
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeView != null) {
                    timeView.removeCallbacks(positionUpdater);
                    timeView.postDelayed(positionUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist travels through the static setCurrentPlaylist, which must be set before
     * startService; the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257897.PlaylistManager.action.SAVE", null,
                this, Radio257897_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257897_playlist.json");
        Radio257897_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other position goes to playTrack.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Context menu entries use the group id as the action and the item id as the playlist
     * position, which onContextItemSelected reads back. An invalid position adds nothing, and
     * track info (group 6) is offered only for an existing item.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone radio, the same check startSetRingtone
            // makes.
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
        return getString(R.string.Radio257897_activity_title);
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
        return getResources().
                getStringArray(R.array.activity_000_classes);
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
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. Only
     * canWriteSettings is checked, not the result code: with the grant, the stored request resumes
     * in setRingtoneWithPermission, which moves on to the storage permission step; without it, the
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending fields must be set. They are not part of the saved instance state,
                // so after recreation both are -1 and nothing resumes.
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode,
                            pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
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
     * Transport buttons. Play hands the local playlist to the service with its current index.
     * Previous and next go to the service only while it plays this list; otherwise they move the
     * local cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // The list is handed over first, so the TRACK_INDEX extra refers to this
                    // playlist; without a playlist, index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    playIntent.putExtra(
                        "com.mivorio.dev665279.app975260.extra." +
                                "TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra(
                        "com.mivorio.dev665279.app975260.extra." +
                                "PLAYER_TYPE",
                        3);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
                }
                break;
            case R.id.prev:
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Without active playback only the local current position moves;
                    // notifyDataSetChanged redraws every row, since the old and new positions are
                    // not tracked.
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
            case R.id.next:
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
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
            // Toggles between SEQUENTIAL and SHUFFLE, taking getShuffleMode as the starting point
            // so a stored preference counts; a toast confirms the new mode.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when
                // there is no playlist.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id is the playlist position and group id the action, as set in
        // onCreateTrackMenu. Each known group reports handled even when its feature is off
        // or the item is missing, so super only sees unknown groups.
        int index = item.getItemId();
        // handled starts false, so an item id of -1 or an unknown group is passed to the
        // superclass.
        boolean handled = false;
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    // With the write-settings grant the request goes straight to the storage
                    // permission step; without it the user is first sent to the system settings
                    // screen. Groups 2 and 3 follow the same path with their own codes.
                    handled = true;
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    handled = true;
                    break;
                case 4:
                    if (shareEnabled) {
                        String shareText = "";
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(index);
                            if (currentItem != null) {
                                // The share text describes the chosen row's item rather than the
                                // one playing; when there is no item, an error toast shows and no
                                // chooser starts.
                                shareText = buildNowPlayingText(currentItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(
                                    android.content.Intent.EXTRA_TEXT,
                                    shareText);
                            } else {
                                Toast.makeText(this, R.string.
                                        error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                // The item is kept in pendingItem and progress dialog 3 is shown; preparing that
                // dialog starts the fetch that suits the item's type.
                case 6:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(
                            index);
                        if (item2 != null) {
                            item2.type.isLiveStream();
                            pendingItem = item2;
                            showDialog(3);
                            handled = true;
                        } else {
                            handled = true;
                        }
                    } else {
                        handled = true;
                    }
                    break;
                // Downloads to the cache without playing, with the AUTOPLAY extra false. If the
                // cache service is unbound, a DOWNLOAD intent carries the URI; if bound,
                // downloadFile is called directly. Items that are not downloadable, or are live
                // streams, are left alone.
                case 12:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            boolean canBeCached = item2.isDownloadable() &&
                                !item2.type.isLiveStream();
                            if (canBeCached) {
                                if (cacheService == null) {
                                    Intent cacheIntent = new Intent(
                                        "com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                    cacheIntent.putExtra(
                                        "com.mivorio.dev665279.app975260.extra.FROM_URI",
                                        item2.uri);
                                    cacheIntent.putExtra(
                                        "com.mivorio.dev665279.app975260.extra.AUTOPLAY",
                                        false);
                                    startService(cacheIntent);
                                } else {
                                    cacheService.downloadFile(item2.uri);
                                }
                                handled = true;
                            } else {
                                handled = true;
                            }
                        } else {
                            handled = true;
                        }
                    } else {
                        handled = true;
                    }
                    break;
                // Downloads and then plays: a PLAY intent for AudioService is wrapped in a
                // PendingIntent and handed to the cache service as the autoplay intent of the
                // download, either as an extra on a DOWNLOAD intent or through enqueueDownload
                // when bound.
                case 11:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            boolean canBeCached = item2.isDownloadable() &&
                                !item2.type.isLiveStream();
                            if (canBeCached) {
                                // With flags 0, a PendingIntent that matches an existing one in
                                // action, component and request code reuses it with its old
                                // extras, so each one gets its own code from RequestCodes.next().
                                int requestCode = RequestCodes.next();
                                String title = null;
                                if (playlist != null) {
                                    title = item2.title;
                                }

                                // The play intent carries the track index, player type 3, the
                                // playlist id, the manager's action prefix and, when not empty,
                                // the title.
                                Intent playIntent = new Intent(
                                    "com.mivorio.dev665279.app975260.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                                playIntent.putExtra(
                                    "com.mivorio.dev665279.app975260.extra.TRACK_INDEX",
                                    index);
                                playIntent.putExtra(
                                    "com.mivorio.dev665279.app975260.extra.PLAYER_TYPE",
                                    3);
                                if (playlist != null) {
                                    playIntent.putExtra(
                                        "com.mivorio.dev665279.app975260.extra.PLAYLIST_ID",
                                        playlist.id);
                                }
                                playIntent.putExtra(
                                    "com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio257897_PlaylistManager.
                                            getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra(
                                        "com.mivorio.dev665279.app975260.extra.TITLE",
                                        title);
                                }

                                // A fixed list is saved here, as the load intent reads its file.
                                if (!playlistExpandable) {
                                    savePlaylist();
                                }
                                Intent loadIntent =
                                    Radio257897_PlaylistManager.createLoadIntent(
                                        this, "Radio257897_playlist.json");
                                // A second PendingIntent wraps the manager's load intent for the
                                // playlist file, with its own request code so it does not match
                                // the play intent.
                                playIntent.putExtra(
                                    "com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                        RequestCodes.next(),
                                        loadIntent, 0));

                                PendingIntent pendingResult =
                                    PendingIntent.getService(this, requestCode,
                                        playIntent, 0);
                                if (pendingResult != null) {
                                    if (cacheService == null) {
                                        Intent cacheIntent = new Intent(
                                            "com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                        cacheIntent.putExtra(
                                            "com.mivorio.dev665279.app975260.extra.FROM_URI",
                                            item2.uri);
                                        cacheIntent.putExtra(
                                            "com.mivorio.dev665279.app975260.extra.AUTOPLAY",
                                            true);
                                        cacheIntent.putExtra(
                                            "com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT",
                                            pendingResult);
                                        startService(cacheIntent);
                                    } else {
                                        cacheService.enqueueDownload(item2.uri, false, true,
                                            pendingResult);
                                    }
                                } else {
                                    // A null PendingIntent ends the action with an error toast and
                                    // reports it as handled.
                                    Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                    return true;
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                handled = true;
                            } else {
                                handled = true;
                            }
                        } else {
                            handled = true;
                        }
                    } else {
                        handled = true;
                    }
                    break;
                // Cancelling a download needs both a playlist and the bound cache service; without
                // them nothing is sent.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                            handled = true;
                        } else {
                            handled = true;
                        }
                    } else {
                        handled = true;
                    }
                    break;
                // Deleting a cached file goes out as a DELETE intent when the cache service is
                // unbound, and as a direct call otherwise.
                case 19:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            if (cacheService == null) {
                                Intent cacheIntent = new Intent(
                                    "com.mivorio.dev665279.app975260.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                cacheIntent.putExtra(
                                    "com.mivorio.dev665279.app975260.extra.FROM_URI",
                                    item2.uri);
                                startService(cacheIntent);
                            } else {
                                cacheService.deleteCachedFile(item2.uri);
                            }
                            handled = true;
                        } else {
                            handled = true;
                        }
                    } else {
                        handled = true;
                    }
                    break;
                // Groups 14 and 15 both play the chosen position through playTrack.
                case 14:
                case 15:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                // Stop is sent only when the chosen row is the service's current track in this
                // same list; any other row is ignored.
                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean different = !playlist.isSameAs(audioService.getPlaylist()) ||
                                        !playlist.isCurrentIndex(index);
                            if (!different) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                                startService(intent);
                                handled = true;
                            } else {
                                handled = true;
                            }
                        } else {
                            handled = true;
                        }
                    } else {
                        handled = true;
                    }
                    break;
                // Pause likewise acts only on the current track of the list the service is
                // playing.
                case 16:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean same = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                            if (same) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                                startService(intent);
                                handled = true;
                            } else {
                                handled = true;
                            }
                        } else {
                            handled = true;
                        }
                    } else {
                        handled = true;
                    }
                    break;
                // Needs a service reference and a playlist. For the current track of the active
                // list, the service position is reset and its cached progress set to 0; for
                // another row, only its cached progress is zeroed, and only when the cache service
                // is bound. The rows are redrawn only if something changed.
                case 18:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean changed = false;
                            boolean same = playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(index);
                            if (same) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.resetPosition();
                                if (cacheService != null) {
                                    cacheService.setItemProgress(playlist.getUri(index),
                                        0);
                                }
                                changed = true;
                            } else if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(index),
                                    0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
            }
        }

        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Setup order: the controls are inflated from the stub and wired to onClick, the list and
     * layout manager are set, saved dialog, menu and title state is restored, then the playlist is
     * requested from the manager service or built from resources, and finally the ad banner and
     * theme colors are applied.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257897_activity_title);

        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            // The stub is replaced by the radio controls layout.
            controlStub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID lets the inflated view keep the id from its own layout.
            controlStub.setInflatedId(View.NO_ID);
            View controlView = controlStub.inflate();
            if (controlView == null) {
                controlStub.setVisibility(View.GONE);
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
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; playTrack, onClick and the receivers use
        // recyclerView directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean trackInfoActive = false;
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.
                    getParcelable("GettingTrackInfo");
            // A saved pending item means a details fetch was in progress, which counts as active
            // track info when the playlist age is chosen below.
            if (pendingItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(
                    "TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.
                    getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            refreshPending = savedInstanceState.
                getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.
                    getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.
                    getBoolean("PlaylistIsExpandable");
            // The saved title shows at once, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The autoplay extra counts only on a fresh launch; after recreation the intent still
            // carries it, but it is ignored, so the track does not start again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Neither a launch from a notification nor a recreation starts playback automatically.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // When the manager service is idle, the playlist is requested now. When it is already
        // loading or expanding, only the menu flags are set, and the receiver picks up its result.
        if (!Radio257897_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio257897_track_types,
                R.array.Radio257897_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // 86400000 ms is 24 hours; while track info is showing or being fetched the age
                // passed is 0.
                long maxPlaylistAge = !showingTrackInfo &&
                        !trackInfoActive ? 86400000 : 0;
                loadPlaylist(maxPlaylistAge);
            } else {
                // Non-expandable tracks are built here from the four resource arrays with the same
                // settings that expandPlaylist uses, and are listed at once without the manager
                // service.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.path = "Radio257897/radio_playlist_975260_665279_257897";
                Playlist.PlaylistBuilder tracks = expander.fromResources(this,
                        R.array.Radio257897_track_files,
                        R.array.Radio257897_track_titles,
                        R.array.Radio257897_track_descriptions,
                        R.array.Radio257897_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshAdapter();
            }
        } else {
            // Playlist manager is already working
            if (savedInstanceState == null) {
                // After recreation these flags came from the bundle, so they are computed again
                // only on a fresh launch.
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio257897_track_types,
                    R.array.Radio257897_track_files);
                refreshAvailable = playlistExpandable;
            }

            // An expansion already running keeps the refresh action expanded, or pending until the
            // menu exists.
            if (Radio257897_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
            getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the toolbar theme's text color; onToolbarSwatchReady
        // later applies swatch colors.
        applyThemeColors(-1);
    }

    /**
     * Dialog 3 is an indeterminate progress dialog for a running fetch, and dialog 2 holds the
     * inflated track info layout. Content is filled in onPrepareDialog because showDialog reuses a
     * dialog once it has been created.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
                case 3: // Getting track info
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.
                            OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling stops the task and removes dialog 3, so the next request
                            // builds a new one; a cancel with no task leaves everything as it is.
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    dialog = progressDialog;
                    break;
                case 2: // Show track info
                    LayoutInflater inflater = LayoutInflater.from(this);
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                    dialog = new android.support.v7.app.AlertDialog.Builder(
                        this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing clear showingTrackInfo, so saved state and
                                // onPrepareDialog no longer treat the dialog as showing.
                                showingTrackInfo = false;
                            }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                    break;
                default:
                    dialog = super.onCreateDialog(id);
                    break;
            }

        return dialog;
    }

    /**
     * Share is pinned to the toolbar with its icon when enabled and removed otherwise. The refresh
     * item is kept only when refreshAvailable is set, and a pending refresh request is carried out
     * now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshAvailable) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                updateRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void
    onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The running details task is cancelled and references are cleared before the base class tears
     * the activity down; the bindings were already released in onStop.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The share text prefers the service's now-playing text, unless it is the no-track
            // string, followed by the URI of a remote current item. Without a loaded service track
            // it describes the playlist's current item, and as a last resort it names the app.
            case R.id.share:
                String shareText = "";
                String currentTrack;
                if (audioService != null && audioService.hasTrack()) {
                    currentTrack = audioService.getNowPlayingText();
                    if (currentTrack != null && currentTrack.length() > 0 &&
                            !currentTrack.equals(
                                    getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to,
                            currentTrack);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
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
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat choices apply only with a playlist; otherwise they go on to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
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
            // The list position is saved first, and then the playlist is rebuilt from resources
            // through the manager service.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }

        // Unhandled items are offered to the superclass, whose answer becomes the return value.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            } else {
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Saves the list position and player state each time the screen leaves the foreground, and
     * ends the configuration-change window opened by onRetainCustomNonConfigurationInstance.
     */
    @Override
	protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
	}

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2: // Show track info
            // The dialog is filled only while showingTrackInfo is set and the layout exists. Each
            // section (artist, album, year, stream details, description) shows its heading, rule
            // and text when its string is non-empty, and hides all three otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.
                        findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the no-title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.
                            track_has_no_title));
                    }
                }

                boolean haveArtistInfo = trackInfoArtist != null &&
                        trackInfoArtist.length() > 0;
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView dataText = (TextView)trackInfoView.
                        findViewById(R.id.artist_text);
                if (haveArtistInfo) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (dataText != null) {
                        dataText.setText(trackInfoArtist);
                        dataText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (dataText != null) {
                        dataText.setVisibility(View.GONE);
                    }
                }

                boolean haveAlbumInfo = trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0;
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                dataText = (TextView) trackInfoView.
                        findViewById(R.id.album_text);
                if (haveAlbumInfo) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (dataText != null) {
                        dataText.setText(trackInfoAlbum);
                        dataText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (dataText != null) {
                        dataText.setVisibility(View.GONE);
                    }
                }

                boolean haveYearInfo = trackInfoYear != null &&
                        trackInfoYear.length() > 0;
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                dataText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (haveYearInfo) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (dataText != null) {
                        dataText.setText(trackInfoYear);
                        dataText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (dataText != null) {
                        dataText.setVisibility(View.GONE);
                    }
                }

                boolean haveShoutcastInfo = trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0;
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                dataText = (TextView) trackInfoView.
                        findViewById(R.id.shoutcast_text);
                if (haveShoutcastInfo) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (dataText != null) {
                        dataText.setText(trackInfoShoutcast);
                        dataText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (dataText != null) {
                        dataText.setVisibility(View.GONE);
                    }
                }

                boolean haveDescriptionInfo = trackInfoDescription != null &&
                        trackInfoDescription.length() > 0;
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                dataText = (TextView)trackInfoView.
                        findViewById(R.id.description_text);
                if (haveDescriptionInfo) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (dataText != null) {
                        dataText.setText(trackInfoDescription);
                        dataText.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after the new text is laid out;
                        // ScrollView clamps scrollTo to the current content height.
                        final ScrollView scroll = (ScrollView)
                                (trackInfoView.findViewById(R.id.scrollview));
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (dataText != null) {
                        dataText.setVisibility(View.GONE);
                    }
                }
            }
            break;
        // Starts the fetch for pendingItem. Live streams use StreamInfoTask unless isNewBadHtml
        // rejects the URI, assets use MetadataTask on an asset descriptor, and other items use
        // RemoteInfoTask. A missing item removes the dialog and shows an error toast.
        case 3:
            AudioItem track = pendingItem;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    if (isNewBadHtml(track.uri)) {
                        pendingItem = track;
                        Radio257897TrackInfoDownloadListener streamCallback = new Radio257897TrackInfoDownloadListener(this, track);
                        StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{track.uri});
                    } else {
                        // Empty stream details show the item with only its title and description.
                        showTrackInfo(track, StreamInfo.empty());
                    }
                } else {
                    pendingItem = track;
                    Radio257897TrackInfoLoadedListener callback = new Radio257897TrackInfoLoadedListener(this, track);
                    String file;
                    if (track.isAsset()) {
                        MetadataTask assetTask = new MetadataTask(callback);
                        infoTask = assetTask;
                        try {
                            file = track.uri;
                            String fullPath;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder: folder "radio" and
                            // uri "a.mp3" give "radio/a.mp3", and a null or empty folder uses the
                            // uri alone.
                            if (folder == null || "".equals(folder)) {
                                fullPath = file;
                            } else {
                                fullPath = folder + "/" + file;
                            }

                            // openFd throws IOException for an asset it cannot open; the catch
                            // drops the request, then posts removal of dialog 3 and an error
                            // toast.
                            AssetFileDescriptor fd = getAssets().
                                openFd(fullPath);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        String message = getString(R.string.
                                            error_getting_info_for_track);
                                        Toast.makeText(Radio257897.this,
                                            message,
                                            Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            return;
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        infoTask = remoteTask;
                        file = track.uri;
                        remoteTask.execute(new String[]{file});
                    }
                }
            } else {
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            String message = getString(R.string.
                                error_getting_info_for_track);
                            Toast.makeText(Radio257897.this, message,
                               Toast.LENGTH_LONG).show();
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request codes 1 to 3 are the menu groups from setRingtoneWithPermission, and
        // pendingItemIndex holds the playlist position. The waiting state is cleared whatever
        // the outcome.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * On returning to a stopped screen an expandable playlist is refreshed: after an expansion it
     * is expanded again, after a save it is reloaded with the 24-hour age limit, and other
     * statuses leave it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio257897_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000 /*24 hours*/);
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
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending item when there is one, the dialog texts, the live scroll offset while the
     * info dialog shows, the menu flags and the title text; onCreate reads back the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshPending);
        bundle.putBoolean("NeedRefreshAction", refreshAvailable);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service with a START intent and player type 3 unless it is bound or
     * binding, and binds the cache service when it is not bound. Receivers for player, ringtone
     * and playlist broadcasts are registered when absent, and then the controls are refreshed.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev665279.app975260.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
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
                broadcastManager.
                    registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.
                    registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev665279.app975260.Radio257897.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev665279.app975260.Radio257897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.dev665279.app975260.Radio257897.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev665279.app975260.Radio257897.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.mivorio.dev665279.app975260.Radio257897.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.
                    registerReceiver(playlistReceiver, filter);
            }
        }

        // audioService is not nulled by onStop, so the controls can refresh from the earlier
        // reference before the new connection arrives.
        updatePlaybackUi();
    }

    /**
     * Teardown mirrors onStart: an expandable playlist is saved unless the manager is already
     * saving or expanding, the sync is cancelled, the services are unbound, the receivers
     * unregistered, blinking and position updates stopped with the time text left visible, and
     * cached views and the refresh action reset.
     */
    @Override
	protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio257897_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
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

        if (blinker != null) {
            blinker.stop();
        }
        if (timeView != null) {
            timeView.setVisibility(View.VISIBLE);
            timeView.removeCallbacks(positionUpdater);
        }

        // Nulling titleView makes the next updatePlaybackUi take the title from the service again.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
	}

    /**
     * A title swatch of -1 leaves the controls background alone; the control swatch goes to
     * applyThemeColors, where -1 falls back to the toolbar theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int titleSwatchColor,
                                        int controlSwatchColor) {
        if (titleSwatchColor != -1) {
            swatchColor = titleSwatchColor;

            LinearLayout musicControls =
                (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(controlSwatchColor);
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
            // Results of setting a ringtone are not reported to the user
            if (!"com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev665279.app975260.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager service's results. LOADED and EXPANDED take its current playlist, set
     * repeat to OFF and the stored shuffle mode, carry the service's position into it and refresh
     * the rows. NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING collapses the
     * refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app975260.Radio257897.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist is replaced: the service keeps following this
                // screen only if it had no list or was playing the old local one.
                boolean keepService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio257897_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restorePlaybackState(playlist);

                    // A loaded list also restarts the cache sync when the cache service is bound
                    // and is saved back through the manager.
                    refreshAdapter();
                    if (cacheBound) {
                        startCacheSync();
                    }
                    savePlaylist();
                    if (keepService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // After the new list is installed, the controls are refreshed from the
                    // service.
                    updatePlaybackUi();

                    // Blink the time display while paused
                    if (audioService != null &&
                        isPlaybackActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev665279.app975260.Radio257897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev665279.app975260.Radio257897.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean keepService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist =
                        Radio257897_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restorePlaybackState(playlist);

                    refreshAdapter();
                    if (keepService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs even when no playlist came back, so the refresh indication ends in both
                // cases.
                hideRefreshAction();
            } else if ("com.mivorio.dev665279.app975260.Radio257897.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev665279.app975260.Radio257897.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra(
                    "com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws
                    // IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.
                            valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }

                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles player broadcasts only while the service plays this screen's list. A state change
     * updates the buttons, seek bar, time text, blinking and title and then redraws the rows; a
     * position change moves the time display; a text change sets the title; an error shows its
     * message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackActive()) {
                return;
            }
            if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws on null or on
                // any other name.
                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is cleared unless it already shows the no-track text.
                        if (statusText != null &&
                                !statusText.equals(
                                        getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    // A paused track is marked by the blinking time text.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // While preparing, the new track's text and the pause button show at once, and
                    // the seek bar and time start from zero.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // updatePlaybackUi restarts the once-a-second position loop for the playing
                    // track.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when it is missing.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra(
                            "com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows the no-track string.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // While stopped, a new text blanks the title unless the title shows the
                    // no-track text, as the Stopped branch does. Example: stopped, title "Song A"
                    // and new text "Song B" give "".
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTitleText(nowPlayingText);
            } else if ("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action)) {
                // A null message leaves the title as it is.
                String message = intent.getStringExtra(
                        "com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache records of playlist items with the files on disk and with playback, in
     * the background. It returns whether any record changed, so onPostExecute redraws the rows
     * only when needed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio257897 activity;

        @Override
        protected Object doInBackground(Object params[])
        {
            boolean cacheChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Decides whether queued items start downloading in this pass.
                boolean mobile = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean active = activity.playlist.isSameAs(
                        activity.audioService.getPlaylist());
                    AudioItem item;
                    // When another list is playing, AudioItem.empty() is compared instead, so no
                    // row counts as current.
                    if (active) {
                        item = activity.audioService.getCurrentItem();
                    } else {
                        item = AudioItem.empty();
                    }
                    int playlistCount = activity.
                        playlist.size();

                    // isCancelled is checked on each pass, so onStop or a newer sync can end the
                    // loop early.
                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(
                            i);
                        if (playlistItem == null) {
                            continue;
                        }

                        String file = playlistItem.uri;
                        boolean current = playlistItem.isSameAs(item);
                        if (activity.cacheService.isTracked(file)) {
                            CacheItem cacheItem =
                                activity.cacheService.getItem(
                                file);
                            // A saved record whose file is gone is marked unsaved. A DOWNLOADED
                            // record becomes saved when its file exists and NONE when it does not;
                            // both count as a change.
                            if (cacheItem.saved) {
                                boolean exists = activity.isCachedFilePresent(cacheItem.fileName);
                                if (!exists) {
                                    activity.cacheService.setItemSaved(
                                        file, false);
                                    cacheChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = activity.isCachedFilePresent(cacheItem.fileName);
                                if (exists) {
                                    activity.cacheService.setItemSaved(
                                        file, true);
                                } else {
                                    activity.cacheService.setItemStatus(file,
                                        CacheItem.CacheState.NONE);
                                }
                                cacheChanged = true;
                            }

                            // A QUEUED item starts downloading when downloads are allowed and it
                            // is downloadable and not a live stream.
                            CacheItem.CacheState state = cacheItem.state;
                            if (mobile && state == CacheItem.CacheState.QUEUED) {
                                boolean canBeCached = playlistItem.isDownloadable() &&
                                    !playlistItem.type.isLiveStream();
                                if (canBeCached) {
                                    activity.cacheService.downloadFile(playlistItem.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                // Only the current item of the active list may keep PLAYING or
                                // STREAMING; any other such record is set to STOPPED.
                                if (!active || !current) {
                                    activity.cacheService.setItemStatus(file,
                                        CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                        }

                        // The current item then gets STREAMING or PLAYING while the service plays,
                        // or PAUSED while it is paused, and each of these counts as a change.
                        if (active && current) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(file,
                                        CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(file,
                                        CacheItem.CacheState.PLAYING);
                                }
                                cacheChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(
                                    file, CacheItem.CacheState.PAUSED);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the disk checks run, and no playback states or
                    // downloads are touched.
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount &&
                            !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String file = item.uri;
                        if (activity.cacheService.isTracked(file)) {
                            CacheItem cacheItem =
                                activity.cacheService.getItem(file);
                            if (cacheItem.saved) {
                                boolean exists = activity.isCachedFilePresent(cacheItem.fileName);
                                if (!exists) {
                                    activity.cacheService.setItemSaved(
                                        file, false);
                                    cacheChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = activity.isCachedFilePresent(cacheItem.fileName);
                                if (exists) {
                                    activity.cacheService.setItemSaved(
                                        file, true);
                                } else {
                                    activity.cacheService.setItemStatus(file,
                                        CacheItem.CacheState.NONE);
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(cacheChanged);
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * The rows are redrawn only after a sync that finished without cancellation and changed
         * something, and only while the list view exists.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean)result;
            if (isCancelled() || !cacheChanged || activity.recyclerView == null) {
                return;
            }

            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
