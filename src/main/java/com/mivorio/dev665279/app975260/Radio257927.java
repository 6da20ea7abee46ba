/*
 * Runs a radio playlist screen: it lists tracks in a RecyclerView, drives playback through a bound
 * AudioService, and tracks downloads through a bound AudioCacheService. The playlist is either
 * built from string-array resources or loaded and expanded by the Radio257927_PlaylistManager
 * service, which reports back through local broadcasts that PlaylistManagerReceiver turns into a
 * new playlist. onStart binds both services and registers three receivers; onStop undoes all of
 * it, so every service call first checks for null. When the audio service connects, the activity
 * reconciles its playlist with the service's and runs any pending auto-play. Per-track context
 * menus open metadata dialogs filled by async tasks, set system sounds after a two-step permission
 * flow, share, and manage cached files.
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

public class Radio257927 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    static { sharedFlag = true; }
    /**
     * Starts at -1 to mean the name resource has not been looked up; onCreate fills it once, and
     * the share fallback text uses it through AppInfo.getAppName.
     */
    int appNameId = -1;
    private static boolean sharedFlag;
    private int toolbarColor;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be reached
     * for the "material" key.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) waiting on a permission answer, or -1
     * when nothing waits; the permission callbacks read it and then reset it.
     */
    private int pendingRingtoneType = -1;
    /**
     * The track index that goes with pendingRingtoneType; both fields are set together and cleared
     * together to -1.
     */
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Playlist playlist;
    private CacheLoader cacheLoader;
    /**
     * The track whose information the progress dialog (id 3) is fetching; it is saved under
     * "GettingTrackInfo", and a non-null value on restore makes onCreate load the playlist with a
     * zero maximum age.
     */
    AudioItem pendingItem;
    private View trackInfoView;
    /**
     * The running metadata fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    private boolean cacheBound;
    /**
     * True only on a fresh launch that did not come from a notification; the first successful
     * auto-play check clears it, so later reconnects do not restart playback.
     */
    private boolean autoPlayPending;

    /**
     * Saved and restored with instance state under "LastBad7Html"; isNewHtml compares a live
     * stream's URI against it to decide whether stream info must be fetched.
     */
    volatile String lastHtml;
    /**
     * True while the track information dialog (id 2) is open; it controls scroll capture on save
     * and picks a zero playlist maximum age in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's description, captured in onSaveInstanceState and
     * re-applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The track information fields are kept here rather than in the dialog so they survive
     * recreation through the instance-state bundle and can refill dialog 2.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Overwritten in onStart from PodcastPreferences, so this default only holds before the first
     * start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once and reused by showToast, so each new message replaces the text of the same
     * Toast instead of creating another one.
     */
    private Toast toast = null;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar progressBar;
    private TextView titleView;
    private TextView timeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * At most one cache check runs at a time; startCacheSync cancels the previous task before
     * starting a new one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Visibility phase of the time text, flipped on each blinkTimer tick.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity on the main thread, so tasks and callbacks post dialog and field
     * updates through it to run on that thread.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    /**
     * The last text passed to setTrackTitle, kept even when no title view exists yet; it is saved
     * as "StatusText" and shown again in onCreate.
     */
    private String statusText;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh
     * creation; -1 means none. It takes precedence over autoPlayPending and is reset to -1 after
     * one attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the playlist is loaded and expanded by the playlist manager service instead of
     * being built directly from resources; it decides whether onStop and onRestart involve that
     * service.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh menu entry; without it onCreateOptionsMenu removes the entry.
     */
    private boolean needRefreshAction;
    /**
     * The refresh menu item, present only while needRefreshAction is true; the spinner methods
     * expand or collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * start the spinner once refreshItem is set.
     */
    private boolean startProgressWhenReady;
    /**
     * Set when a configuration-change instance is being retained and cleared on the next onPause.
     */
    private boolean retained;
    /**
     * bindRequested and serviceBound together stop onStart and playTrack from binding the audio
     * service twice; onStop resets both after unbinding.
     */
    private boolean bindRequested;
    private boolean serviceBound;
    /**
     * themeColor and tintColor keep their initial values until applyThemeColors resolves the
     * toolbar theme or receives an explicit color.
     */
    private int themeColor = -536870913;
    private int tintColor = -536870913;

    @Override
    protected String getActivityTitleForAnalytics() { return this.getString(R.string.Radio257927_activity_title); }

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
        // Parent screens come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the fixed "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one requestWriteSettingsPermission uses to open the system
        // write-settings screen, so this branch runs when the user returns from it.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // With write access granted, the stored request moves on to the storage-permission
                // step; without it, the request is dropped by clearing both pending fields.
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                    handleRingtonePermission(pendingRingtoneType, pendingTrackIndex);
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

    @Override
    public void onClick(View view) {
        // A null view is ignored; each branch below returns after handling its own control.
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            // Play hands the activity's playlist to the service and then starts it with the play
            // action, so the service continues outside the binding; with no bound service the tap
            // does nothing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist the index falls back to 0; with a playlist on track 2 the
                // intent carries TRACK_INDEX 2 and player type 3.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                this.startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
            return;
        }
        if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                this.startService(pauseIntent);
            }
            return;
        }
        if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                this.startService(stopIntent);
            }
            return;
        }
        if (viewId == R.id.prev) {
            // When the service is playing this activity's playlist, the service moves to the
            // previous track itself; otherwise only the local selection moves and the list is
            // redrawn to show it.
            if (isPlaylistActive()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                this.startService(prevIntent);
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (viewId == R.id.next) {
            // Same split as previous: the service advances when it owns this playlist, otherwise
            // the local playlist advances with the MANUAL reason and the rows are redrawn.
            if (isPlaylistActive()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                this.startService(nextIntent);
                return;
            }
            if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (viewId == R.id.indicator_shuffle) {
            // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE, and any other mode
            // becomes SEQUENTIAL.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }
        if (viewId == R.id.indicator_repeat) {
            // A missing playlist or repeat mode counts as OFF, so the first tap then selects
            // ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode each
            // time.
            switch (mode) {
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
            return;
        }
    }

    /**
     * Second permission step for setting a sound, reached once system write settings are allowed.
     * It records the request, and if external storage writing is not granted it asks for it, using
     * the sound type (1 to 3) as the request code so onRequestPermissionsResult knows which sound
     * to set. With the permission already held it sets the sound at once and clears the pending
     * request.
     */
    private void handleRingtonePermission(final int ringtoneType, final int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Need to request permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // We should show a dialog
                showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio257927.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or any other button abandons the request, so a later
                                // permission result cannot act on stale values.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale needed: the system permission prompt is shown directly, again keyed
                // by the sound type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
            return;
        }

        // Type codes 1, 2 and 3 match the context-menu group ids for ringtone, notification and
        // alarm; any other value sets nothing but still clears the pending request.
        switch (ringtoneType) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing how old the saved
     * file may be in milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast; PlaylistManagerReceiver adopts the loaded list or falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev665279.app975260.Radio257927.PlaylistManager.action.LOAD", null, this, Radio257927_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257927_playlist.json");
        loadIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(loadIntent);
    }

    /**
     * Applies the mode to the activity's playlist and separately to the service's playlist, since
     * the two can be different objects, then stores the mode name under PLAYLIST_MODE, where
     * getPlaylistMode reads it back for later playlists.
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
                // commit writes the preference synchronously, so a playlist built right after this
                // call sees the new mode.
                editor.commit();
            }
        }
        // Menu callers pass null, so only the toggle button shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service and on the local playlist, then stores its name under
     * REPEAT_MODE; a null or empty message skips the toast.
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
     * Builds share text for one track. With a title, the non-empty album, artist and year follow
     * in parentheses, separated by commas; with none of them the title stands alone. Remote items
     * get their URI appended after a space. Without a title the URI is used alone. The result is
     * wrapped in the listening_to string. Example: title "Song", no album, artist "A", year "1999"
     * gives "Song (A, 1999)", then "Song (A, 1999) u" for a remote item with URI u.
     */
    private String describeNowPlaying(final AudioItem aTrackItem) {
        String nowPlaying = "";
        if (aTrackItem != null) {
            String title = aTrackItem.title;
            if (title != null && title.length() > 0) {
                String album = aTrackItem.album;
                String artist = aTrackItem.artist;
                String year = aTrackItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = title + " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            nowPlaying += artist;
                            if (hasYear) {
                                nowPlaying += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                nowPlaying += year;
                            }
                        }
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }
                if (aTrackItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += aTrackItem.uri;
                }
            } else {
                String url = aTrackItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = aTrackItem.uri;
                }
            }
        }
        // A null item, or one with neither title nor URI, still reaches this line with an empty
        // string as the argument.
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the screen, restores saved state, and decides whether the playlist is built
        // locally or requested from the playlist manager service.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257927_activity_title);

        // Replaces the stub with the radio control bar; NO_ID lets the inflated root keep the id
        // from its own layout, and the stub is hidden if nothing was inflated.
        ViewStub controlViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlViewStub != null) {
            controlViewStub.setLayoutResource(R.layout.radio_controls);
            controlViewStub.setInflatedId(View.NO_ID);
            View inflatedView = controlViewStub.inflate();
            if (inflatedView == null) {
                controlViewStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already cached and then routed to onClick.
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

        // The layout must contain this RecyclerView; the cast result is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }
        boolean restoredShowing = false;
        // Restores what onSaveInstanceState wrote under the same keys, including the track info
        // strings and menu spinner flags.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoredShowing = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A track whose info fetch was in progress counts as an open info dialog when choosing
            // the playlist's maximum age below.
            if (pendingItem != null) {
                restoredShowing = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status is shown right away so the title bar does not go blank after
            // rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The auto-play extra is read only on a fresh creation; after recreation it is ignored
            // so rotation does not restart a track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager service is idle, the resource arrays decide whether the list is
        // expandable. Expandable lists are loaded from the saved file: with the info dialog open
        // or pending the maximum age is 0, otherwise one day, 24 * 60 * 60 * 1000 = 86400000 ms.
        if (!Radio257927_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257927_track_types, R.array.Radio257927_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = showingTrackInfo || restoredShowing ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            } else {
                // A fixed list is built here from four string arrays, with shuffle mode from
                // preferences, repeat off and the class name as its id, and is shown immediately.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Radio257927/radio_playlist_975260_665279_257927";
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Radio257927_track_files,
                        R.array.Radio257927_track_titles, R.array.Radio257927_track_descriptions, R.array.Radio257927_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getPlaylistMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.id = this.getClass().getName();
                playlist = playlistBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager service is loading or expanding, no new request is made; only a
            // fresh creation recomputes the flags, and an expansion in progress shows the refresh
            // spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257927_track_types, R.array.Radio257927_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio257927_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys on this screen adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current screen rotation for later comparison.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors resolve the color from the toolbar theme instead of using a
        // given color.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: id 2 is the track information dialog and id 3 the indeterminate
        // progress dialog shown while fetching. Each is created once and then refilled by
        // onPrepareDialog on every showDialog.
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Both dismissal paths clear showingTrackInfo, so a later save
                                // does not record the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and discards the dialog
                        // so the next request builds a new one; with no task running, nothing is
                        // done here.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills dialog 2 from the stored fields, or for dialog 3 starts the fetch that will later
        // open dialog 2.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title string instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream statistics, description) shows its
                // heading, divider and text only when its value is non-empty; otherwise all three
                // are hidden.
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
                        // Scrolling is posted so it runs after the description has been laid out;
                        // scrolling earlier would be clamped to the content size before the text
                        // is measured.
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // Restore the scroll position once the layout is done
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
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
            // Chooses how to fetch information for the pending track: live streams use
            // StreamInfoTask, assets use MetadataTask on the bundled file, and anything else uses
            // RemoteInfoTask on the URI. With no pending track the progress dialog is removed on
            // the next main-loop pass.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream is queried only when its URI differs from lastHtml; otherwise the
                    // dialog opens at once with empty stream info.
                    if (isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        TrackInfoCallback streamListener = new TrackInfoCallback() {
                            @Override
                            public void onInfoReady(StreamInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String error) {
                                showTrackInfo(item, StreamInfo.empty());
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                this.pendingItem = item;
                TrackInfoCallback infoListener = new TrackInfoCallback() {
                    // On success the task state is cleared and the dialog switch is posted to
                    // mainHandler, so the fields change and dialog 2 opens on the main thread.
                    @Override
                    public void onInfoReady(final StreamInfo info) {
                        trackInfoTask = null;
                        pendingItem = null;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                // The metadata title is preferred; an empty or missing one falls
                                // back to the playlist item's title, while the description always
                                // comes from the item.
                                trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
                                trackInfoAlbum = info.album;
                                trackInfoArtist = info.artist;
                                trackInfoYear = info.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }

                    @Override
                    public void onError(String error) {
                        // A failed metadata read still opens the dialog, showing only the item's
                        // title and description.
                        showTrackInfo(item, null);
                    }
                };
                if (item.isAsset()) {
                    MetadataTask assetTask = new MetadataTask(infoListener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets sit under the playlist folder when it is set: folder "music" and
                        // URI "a.mp3" give "music/a.mp3"; a null or empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask urlTask = new RemoteInfoTask(infoListener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Resolves the control colors: -1 takes the text color of the toolbar theme (unchanged if that
     * theme attribute is absent), any other value is used as is. tintColor becomes the theme's
     * accent color when the toolbar theme exists. The play, pause and stop icons and the title and
     * time text are then colored with themeColor.
     */
    private void applyThemeColors(int newColor) {
        if (newColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            themeColor = newColor;
        }
        // Tint icons
        tintColor = themeColor;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // The accent lookup receives themeColor as its second argument, so themeColor must be
            // settled before this line.
            int toolbarBackround = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
            tintColor = toolbarBackround;
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Opens the info dialog for a stream or after a failed fetch. It clears the fetch state at
     * once, then on the main thread removes the progress dialog and fills the fields. Real stream
     * info adds the song title two line breaks below the item title plus a block of status,
     * listener counts and bitrate; otherwise only the item title is set. Artist, album and year
     * are blanked, so those sections stay hidden.
     */
    private void showTrackInfo(final AudioItem aItem, final StreamInfo aInfo) {
        trackInfoTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String shoutcast;
                    // A null value or the instance returned by StreamInfo.empty() (compared by
                    // reference) counts as no stream data.
                    if (aInfo != null && aInfo != StreamInfo.empty()) {
                        String cr = System.getProperty("line.separator");
                        trackInfoTitle = aInfo.getSongTitle().length() > 0 ? aItem.title + cr + cr + aInfo.getSongTitle() : aItem.title;
                        // A non-zero status shows the online string, zero the offline one; the
                        // listener counts and bitrate are formatted into their resource strings.
                        shoutcast = getString(aInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + cr
                                + getString(R.string.metadata_current_listeners, aInfo.currentListeners, aInfo.uniqueListeners) + cr
                                + getString(R.string.metadata_peak_listeners, aInfo.peakListeners) + cr
                                + getString(R.string.metadata_max_listeners, aInfo.maxListeners) + cr
                                + getString(R.string.metadata_bitrate, aInfo.bitrate);
                    } else {
                        trackInfoTitle = aItem.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = aItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(aItem.uri);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any running fetch and drops the pending item and the service reference before
        // the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads the banner into the same container that onCreate used.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is visible it is forced onto the toolbar with its icon; otherwise the entry
        // is removed from the inflated menu.
        if (shareVisible) {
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
        // The refresh entry survives only when needRefreshAction is set; a spinner requested
        // before the menu existed starts now that refreshItem is known.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private static String getEventName() {
        // Always gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the track index and the group id carries the action, as set up
        // in onCreateTrackMenu; id -1 goes straight to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Track information: storing the item and showing dialog 3 makes onPrepareDialog pick
            // and start the right fetch.
            case 6:
                if (playlist != null) {
                    AudioItem aItem = playlist.getItem(trackIndex);
                    if (aItem != null) {
                        if (aItem.type.isLiveStream()) {
                            pendingItem = aItem;
                            showDialog(3);
                        } else {
                            pendingItem = aItem;
                            showDialog(3);
                        }
                    }
                }
                return true;

            case 1:
                // Ringtone, notification and alarm follow the same order: the system
                // write-settings permission first, then the storage permission inside
                // handleRingtonePermission.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                       handleRingtonePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationEnabled) {
                       if (canWriteSettings()) {
                       handleRingtonePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                       handleRingtonePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                    return true;
                }
                break;

            case 4:
                // Shares the selected track's description as plain text, or toasts when the item
                // or playlist is missing.
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            String nowPlaying = describeNowPlaying(item2);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                    return true;
                }
                break;

            case 11:
                // Download and then play: only downloadable, non-live items qualify. A play intent
                // for this track is wrapped in a PendingIntent and given to the cache service,
                // together with a PendingIntent that reloads the saved playlist file, so playback
                // can start after the download.
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Fresh request codes keep the PendingIntents for different tracks apart;
                        // Android ignores extras when matching PendingIntents, and with flags 0 a
                        // match would be reused with its old extras.
                        int pendingIntentRequestCode = RequestCodes.next();
                        Intent playIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX", Radio257927_PlaylistManager.getActionPrefix());
                        String trackTitle = item2.title;
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", trackTitle);
                        }
                        // A fixed list is saved here, as the load intent reads its file.
                        if (!playlistExpandable) {
                            savePlaylist();
                        }
                        Intent loadIntent = Radio257927_PlaylistManager.buildLoadIntent(this, "Radio257927_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent playPendingIntent = PendingIntent.getService(this, pendingIntentRequestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service gets the download directly; otherwise the same
                            // request is sent as a DOWNLOAD intent with the autoplay extras.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(item2.uri, false, true, playPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", item2.uri);
                                cacheIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(cacheIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            case 12:
                // Plain download without autoplay, for downloadable non-live items only.
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item2.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", item2.uri);
                            cacheIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false);
                            this.startService(cacheIntent);
                        }
                    }
                }
                return true;

            case 13:
                // Cancelling a download requires the bound cache service; without it the selection
                // is just consumed.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
                return true;

            case 19:
                // Deletes the cached copy directly when the cache service is bound, or through a
                // DELETE intent otherwise.
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item2.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", item2.uri);
                            this.startService(cacheIntent);
                        }
                    }
                }
                return true;

            case 14:
            case 15:
                // Both play entries start the chosen track the same way a row tap does.
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause applies only when the service is playing this playlist and the chosen
                // track is its current one; auto-play is turned off first.
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    boolean sameTrack = sameList && playlist.isCurrentIndex(trackIndex);
                    if (sameTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(pauseIntent);
                    }
                }
                return true;

            case 17:
                // Stop applies under the same condition as pause: same playlist and same current
                // track.
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    boolean sameTrack = sameList && playlist.isCurrentIndex(trackIndex);
                    if (sameTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(stopIntent);
                    }
                }
                return true;

            // Resets the track's stored position to 0, rewinding playback first when it is the
            // current track. The list is redrawn only when something was done.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    boolean sameTrack = sameList && playlist.isCurrentIndex(trackIndex);
                    boolean needToRefresh = false;
                    if (sameTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        needToRefresh = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            needToRefresh = true;
                        }
                    }
                    if (needToRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            default:
                // These groups, and any unknown group, go to the superclass.
                return super.onContextItemSelected(item);
        }
        // Reached when a ringtone, notification, alarm or share entry is chosen while its feature
        // flag is off; the selection is still reported as handled.
        return true;
    }


    @Override
    public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        // Builds the long-press menu with the track index as every entry's id; an invalid index
        // gives an empty menu.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony support, matching the check in setAsSound.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }


    @Override
    public void onItemClick(int trackIndex) {
        // Negative indexes from the adapter are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that are not consumed here go to the superclass; the repeat entries count as
        // consumed only when a playlist exists.
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                }
                consumed = true;
                break;

            case R.id.refresh:
                // Saves the scroll and playback state before asking the manager service to rebuild
                // the list.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;

            case R.id.share:
                String nowPlaying = "";
                // Prefers the service's now-playing text unless it equals the no_track string,
                // appending the stream URI for remote items; without a track it describes the
                // playlist's current item; if both give nothing, it shares the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem aItem = audioService.getCurrentItem();
                    if (aItem != null) {
                        if (aItem.isRemote()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += aItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        AudioItem aItem = playlist.getCurrentItem();
                        nowPlaying = describeNowPlaying(aItem);
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                consumed = true;
                break;

            case R.id.goto_current_track:
                // This entry only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
        }
        if (!consumed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the scroll position and playback state on every pause, so refreshPlaylistView can
        // scroll back later.
        savePlaybackState();
        retained = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // The request code is the sound type that handleRingtonePermission used, so a grant sets
        // that kind of sound for the pending track.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared in every case, whether granted, denied or unrelated.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;

    }

    /**
     * Shows a message with OK and Cancel that both call the same listener, which tells them apart
     * by the button constant; dismissing calls the cancel listener.
     */
    private void showPermissionDialog(final String aMessage,
                                      final DialogInterface.OnClickListener aClickListener,
                                      final DialogInterface.OnCancelListener aCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(aMessage)
                .setPositiveButton(android.R.string.ok, aClickListener)
                .setNegativeButton(android.R.string.cancel, aClickListener)
                .setOnCancelListener(aCancelListener)
                .create()
                .show();
    }

    /**
     * Asks the manager service to rebuild the playlist from the four resource arrays and save it
     * to the JSON file afterwards. A playlist with the same path, id and modes, built without
     * resource entries, is set as the manager's current one first. The result arrives as
     * PLAYLIST_EXPANDED or an ERROR broadcast, and both stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev665279.app975260.Radio257927.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257927_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Radio257927/radio_playlist_975260_665279_257927";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = this.getClass().getName();
        Radio257927_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257927_track_files);
        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257927_track_titles);
        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257927_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257927_track_types);
        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257927_playlist.json");
        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        startRefreshSpinner();
    }

    private SharedPreferences getAudioPreferences() {
        // These preferences hold PLAYLIST_MODE and REPEAT_MODE, separate from the activity-private
        // preferences used for scroll state.
        return getSharedPreferences("com.mivorio.dev665279.app975260.AudioActivity", Context.MODE_PRIVATE);
    }

    private void savePlaybackState() {
        // Stores the first fully visible row (0 when none is fully visible), plus the playlist's
        // playback state name and current index when a playlist exists.
        if (layoutManager != null) {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == -1) {
                itemIndex = 0;
            }
            SharedPreferences playerState = getPreferences(Context.MODE_PRIVATE);
            if (playerState != null) {
                SharedPreferences.Editor editor = playerState.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being kept across a configuration change.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on return: an EXPANDED status expands again, a SAVED
        // one reloads with a one-day maximum age, and any other status leaves the list alone.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio257927_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys written here match those read in onCreate; the pending item is stored only
        // while a fetch is in progress.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is open and its view exists;
        // otherwise the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Rereads the player type on each start, then binds services and registers receivers;
        // onStop releases all of them.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and player type 3, but only when neither a bind nor a
        // connection is already in place.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start unless already bound; its connection then loads
        // the cache file and starts a cache check.
        if (!cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if none exists, and onStop sets the field back to null
        // after unregistering.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev665279.app975260.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter interactionFilter = new IntentFilter("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
            interactionFilter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
            interactionFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, interactionFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter plmanFilter = new IntentFilter("com.mivorio.dev665279.app975260.Radio257927.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plmanFilter.addAction("com.mivorio.dev665279.app975260.Radio257927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plmanFilter.addAction("com.mivorio.dev665279.app975260.Radio257927.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plmanFilter.addAction("com.mivorio.dev665279.app975260.Radio257927.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plmanFilter.addAction("com.mivorio.dev665279.app975260.Radio257927.PlaylistManager.broadcast.ERROR");
            plmanFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, plmanFilter);
            }
        }

        // Does nothing until the audio service has connected, since it requires audioService.
        updatePlaybackUi();
    }

    /**
     * Refreshes the time text and play or pause buttons, but only while the service is playing
     * this activity's playlist.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                // The title is pulled from the service only when the view is not cached, which
                // happens after onStop or playTrack reset titleView.
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String positionText;
                // A position of -1 means none and shows "0:00"; any other value goes through
                // TimeFormatter.
                if (position != -1) {
                    positionText = TimeFormatter.format(position);
                } else {
                    positionText = "0:00";
                }
                setTimeText(positionText);
                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        // Removing any earlier post first keeps a single once-per-second progress
                        // chain running.
                        timeView.removeCallbacks(progressUpdater);
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            boolean enabled = audioService.isPlaying();
            updatePlayPauseButtons(enabled);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int aSoundType) {
        int resourceId;
        switch (aSoundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + aSoundType);
        }
        return getString(resourceId);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager service is already saving or
        // expanding.
        if (playlistExpandable && !Radio257927_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both unbinds reset their flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Stops the progress chain and drops cached views so they are looked up again; if the time
        // text was blinking it is left visible.
        if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
        }
        titleView = null;
        progressBar = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (timeView != null) {
                timeView.setVisibility(View.VISIBLE);
            }
        }
        stopRefreshSpinner();
    }

    /**
     * Attaches or updates the adapter with the current playlist, scrolls to the saved row, then
     * runs any pending auto-play. Auto-play happens only when the service is stopped, or paused on
     * a different playlist; a paused service on this same list is left paused. Without a bound
     * service nothing plays here, and the service connection handles it later.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as its click and menu listener;
        // later calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Radio257927.this, this, this,
                    playlist, R.layout.audio_list_row_radio257927));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences playerState = getPreferences(Context.MODE_PRIVATE);
        if (playerState != null) {
            int itemIndex = playerState.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // An explicit track wins over the default first track; either way the auto-play
            // request is spent once checked, even if nothing played.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean doPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (doPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean doPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (doPlay) {
                    playTrack(0);
                }
            } else {
                // With no auto-play request there is nothing more to do.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * The stored preference wins; without one the mode comes from the local playlist, then the
     * service, and finally defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        String storedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(storedMode);
        }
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

    private void setTrackTitle(final String aText) {
        // The text is stored before any view exists so it can be saved and restored even when the
        // title view is missing.
        statusText = aText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(aText);
        }
    }

    private boolean isPlaylistActive() {
        // True only when both the service and a local playlist exist and the service's playlist is
        // the same per isSameAs; most UI updates are gated on this.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Shows pause only while the service is playing this playlist; in every other case play is
        // shown, so exactly one of the two is visible when both exist.
        boolean actuallyPlaying = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (actuallyPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (actuallyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Below Android 6.0 writing system settings needs no runtime grant, so this is true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Records the request and asks the user, through the shared dialog, to open the system
     * write-settings screen for this package; the answer comes back to onActivityResult with
     * request code 50.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev665279.app975260"));
                        Radio257927.this.startActivityForResult(writeSettingsIntent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Declining or dismissing drops the request so a later result cannot act
                        // on it.
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void showToast(String text) {
        // Empty or null text shows nothing; otherwise the single reused Toast shows the new text.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private boolean isNewHtml(String aHtml) {
        // A null URI is never treated as new.
        return aHtml != null && !aHtml.equals(lastHtml);
    }

    private void setTimeText(String aText) {
        // The time view is looked up lazily and cached; onStop does not clear it.
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(aText);
        }
    }

    /**
     * Hands one track to SetRingtoneService as a ringtone, notification or alarm sound. It
     * requires mounted external storage, a playlist, a valid index and a track that is not a live
     * stream, and for ringtones also telephony support; each failure shows a toast naming the
     * sound type or the problem.
     */
    private void setAsSound(final int aTrackIndex, final int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(aTrackIndex)) {
                    item = playlist.getItem(aTrackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent soundIntent = new Intent(this, SetRingtoneService.class);
                    soundIntent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", item);
                    // The playlist folder goes along with the item so the service can locate the
                    // track file.
                    soundIntent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    soundIntent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(soundIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE counts as
        // lacking it.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        // On connection, takes the service from the binder, refreshes the controls and starts
        // blinking the time if this playlist is paused. It then reconciles playlists: a non-empty
        // service playlist that is the same as the local one replaces the local object, so both
        // share one instance; an empty or missing one receives the local playlist. A non-empty
        // different list is left as it is.
        public final void onServiceConnected(final ComponentName aName, final IBinder aBinder) {
            audioService = (AudioService) ((ServiceBinder) aBinder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                // Prefer the service's playlist when it is non-empty and matches ours
                Playlist svcpls = audioService.getPlaylist();
                if (svcpls != null && svcpls.size() != 0) {
                    if (playlist.isSameAs(svcpls)) {
                        playlist = svcpls;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcpls);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A pending auto-play runs here only when the service is stopped, or paused on a
                // different playlist. autoPlayTrack takes precedence over playing the first track.
                boolean doPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (doPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (doPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        public final void onServiceDisconnected(final ComponentName aName) {
            // Only the flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Selects the track locally, then asks the service to play it by index. The item is looked up
     * through the adapter, so without an adapter or a service nothing plays. titleView is cleared
     * so updatePlaybackUi takes the new title from the service. If the service is not bound yet,
     * the same intent binds it, and the connection callback updates the UI.
     */
    private void playTrack(int aTrackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(aTrackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? adapter.getItem(aTrackIndex) : null;
        if (trackItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Context thisContext = Radio257927.this;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, thisContext, audioService.getClass());
                startIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", aTrackIndex);
                startService(startIntent);
                titleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Installs a newly loaded playlist in the service while keeping the service's current track.
     * When the service's list does not match the activity's playlist (which callers have already
     * set to newPlaylist), it must be the same list as newPlaylist or the method returns without
     * touching the service. The current track is then carried over by index, or found again by
     * item and then by URI.
     */
    private void applyLoadedPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.ensureInitialized();
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new playlist
                    int trackIndex = oldPlaylist.getCurrentIndex();
                    // Example: the service list's index 3 no longer holds the playing item Y; if Y
                    // is at 5 in the new list, 5 is selected. If Y is not found, -1 is invalid and
                    // the selection is left unchanged.
                    if ((trackIndex == -1)
                            || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            trackIndex = newPlaylist.indexOf(trackItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's playback state whenever the service already had
                // a playlist and the method did not return early.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }


    /**
     * A receiver whose onReceive returns without acting on any intent.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            return;
        }

    }


    /**
     * Turns audio service broadcasts into control updates; broadcasts are ignored unless the
     * service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context aContext, Intent anIntent) {
            String action = anIntent.getAction();

            boolean isPlaylistActive = isPlaylistActive();

            if (!isPlaylistActive) {
                return;
            }

            if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = anIntent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
                anIntent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);
                // The state extra is the name of a PlaybackState constant, read back with valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                boolean playing = false;
                switch (state)  {
                    // Preparing counts as playing: the title is taken from the service, blinking
                    // stops with the time visible, and progress resets to 0:00.
                    case Preparing:
                        playing = true;
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(playing);

                        if (blinkTimer != null) {
                            if (timeView != null) {
                                blinkTimer.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;


                    case Playing:
                        playing = true;
                        updatePlaybackUi();
                        updatePlayPauseButtons(playing);

                        if (blinkTimer != null) {
                            if (timeView != null) {
                                blinkTimer.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Paused shows the play button and starts the time blinking until another
                    // state stops it.
                    case Paused:
                        playing = false;
                        updatePlayPauseButtons(playing);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Stopped:
                        playing = false;
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(playing);
                        if (blinkTimer != null) {
                            if (timeView != null) {
                                blinkTimer.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // On stop the title is cleared unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Every state change redraws the rows so per-track state is shown.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent; the seek bar moves only if it has
                // been looked up.
                int pos = 0;
                if (progressBar != null) {
                    pos = anIntent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", pos);
                    progressBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    pos = anIntent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", pos);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = anIntent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; while stopped, a title that is not already
                // no_track is blanked.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action)) {
                String errMessage = anIntent.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
                if (errMessage != null) {
                    setTrackTitle(errMessage);
                }
            }
        }
    }

    /**
     * Listens for the ringtone service's success and error actions, and takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context aContext, Intent anIntent) {
            String action = anIntent.getAction();
            if ("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    /**
     * Reacts to playlist manager results: a loaded or expanded playlist replaces the local one, a
     * missing saved file triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context aContext, Intent anIntent) {
            String action = anIntent.getAction();
            boolean wasPlaying = false;
            if ("com.mivorio.dev665279.app975260.Radio257927.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, so it compares against the old
                // list: the service had no playlist or was on this one.
                if (audioService != null
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist))) {
                    wasPlaying = true;
                }
                // Loaded lists always start with repeat OFF and the stored shuffle mode, whatever
                // the saved file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio257927_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    // After a load, a bound cache service gets a fresh file check, and the list is
                    // saved again through the manager.
                    if (cacheBound) {
                        startCacheSync();
                    }
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev665279.app975260.Radio257927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from resources.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev665279.app975260.Radio257927.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist))) {
                    wasPlaying = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio257927_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops after an expansion even when the manager gave back no
                // playlist.
                stopRefreshSpinner();
                return;
            }
            if (!"com.mivorio.dev665279.app975260.Radio257927.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev665279.app975260.Radio257927.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; only an expansion error
                // changes the UI, by stopping the spinner.
                String errorString = anIntent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
                if (errorString != null) {
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorString);
                    switch (errorStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            return;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            return;

                        default:
                            return;
                    }
                }
            }
        }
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
        // The task reaches the playlist and both services through this field, so it must be set
        // before execute.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private void savePlaylist() {
        // Hands the current playlist to the manager through setCurrentPlaylist and then starts the
        // SAVE action for the JSON file; PLAYLIST_SAVED needs no further handling here.
        Intent saveIntent = new Intent("com.mivorio.dev665279.app975260.Radio257927.PlaylistManager.action.SAVE", null, this, Radio257927_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257927_playlist.json");
        Radio257927_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(saveIntent);
    }

    private void startRefreshSpinner() {
        // Expands the refresh entry's action view when the menu exists; otherwise it records the
        // request for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }


    private void stopRefreshSpinner() {
        // Collapses the action view if present and drops any pending start request.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }


    /**
     * Background pass over the playlist that brings cache records in line with files on disk and,
     * when the audio service is bound, with what is playing. It stops at the next item once
     * cancelled, and its result tells onPostExecute whether to redraw the rows. With no playlist
     * or no cache service it does nothing and returns false.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio257927 activity;

        @Override
        protected final Boolean doInBackground(final Object... aUnused) {
            boolean didSomething = false;

            if (activity.playlist != null) {
                if (activity.audioCacheService != null) {
                    boolean canDl = NetworkState.isDownloadAllowed();

                    if (activity.audioService != null) {
                        boolean isCurrentList =
                                activity.playlist.isSameAs(activity.audioService.getPlaylist());
                        // When the service plays another list, AudioItem.empty() is the comparison
                        // target for the current item.
                        AudioItem currentItem =
                                isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                        int numItems = activity.playlist.size();
                        for (int i = 0; i < numItems; i++) {
                            if (isCancelled()) {
                                break;
                            }
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String uri = item.uri;
                                boolean isCurrentItem = item.isSameAs(currentItem);

                                // Check item's status
                                if (activity.audioCacheService.isTracked(uri)) {
                                    CacheItem status = activity.audioCacheService.getItem(uri);

                                    // A record marked cached stays cached only when its file is
                                    // still on disk. A missing file name or a deleted file clear
                                    // the flag.
                                    if (status.saved) {
                                        boolean checkIt = false;
                                        if ((activity.audioCacheService != null)
                                                && (status.fileName != null)
                                                && (status.fileName.length() > 0)) {
                                            // Verify that the file actually exists
                                            String cachedFilename = activity.audioCacheService.getCachePath(status.fileName);
                                            File file = new File(cachedFilename);
                                            checkIt = file.exists();
                                        }
                                        if (!checkIt) {
                                            activity.audioCacheService.setItemSaved(uri, false);
                                            didSomething = true;
                                        }
                                    } else {
                                        // A record that finished downloading but is not yet marked
                                        // saved becomes saved if its file exists, or is reset to
                                        // NONE if it is missing.
                                        if (status.state == CacheItem.CacheState.DOWNLOADED) {
                                            // Verify that the file actually exists
                                            boolean checkIt = false;
                                            if ((activity.audioCacheService != null)
                                                    && (status.fileName != null)
                                                    && (status.fileName.length() > 0)) {
                                                // Verify that the file actually exists
                                                String cachedFilename = activity.audioCacheService.getCachePath(status.fileName);
                                                File file = new File(cachedFilename);
                                                checkIt = file.exists();
                                            }
                                            if (checkIt) {
                                                activity.audioCacheService.setItemSaved(uri, true);
                                            } else {
                                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                            }
                                            didSomething = true;
                                        }
                                    }

                                    CacheItem.CacheState statusCode = status.state;

                                    // Queued items start downloading now when downloads are
                                    // allowed, except live streams and items that are not
                                    // downloadable.
                                    if (canDl && (statusCode == CacheItem.CacheState.QUEUED)) {
                                        // Trigger an immediate download
                                        if (item.isDownloadable()) {
                                            if (!item.type.isLiveStream()) {
                                                activity.audioCacheService.downloadFile(item.uri);
                                            }
                                        }
                                    } else if ((statusCode == CacheItem.CacheState.PLAYING)
                                            || (statusCode == CacheItem.CacheState.STREAMING)) {
                                        // A record still marked as playing or streaming is set to
                                        // STOPPED unless it is the service's current item on this
                                        // list.
                                        if (!isCurrentList || !isCurrentItem) {
                                            // The track is no longer the one being played
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                            didSomething = true;
                                        }
                                    }

                                }

                                // The current item's record mirrors the service: STREAMING or
                                // PLAYING while playing, PAUSED when paused; in any other state
                                // the record is left as it is.
                                if (isCurrentList && isCurrentItem) {
                                    CacheItem.CacheState statusCode = CacheItem.CacheState.NONE;
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            statusCode = CacheItem.CacheState.STREAMING;
                                        } else {
                                            statusCode = CacheItem.CacheState.PLAYING;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        statusCode = CacheItem.CacheState.PAUSED;
                                    } else {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemStatus(uri, statusCode);
                                    didSomething = true;
                                }
                            }
                        }
                    } else {
                        // Without the audio service only the file checks run; play states are not
                        // touched.
                        int numItems = activity.playlist.size();
                        for (int i = 0; i < numItems; i++) {
                            if (isCancelled()) {
                                break;
                            }
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String uri = item.uri;

                                if (activity.audioCacheService.isTracked(uri)) {
                                    CacheItem status = activity.audioCacheService.getItem(uri);
                                    if (status.saved) {
                                        boolean checkIt = false;
                                        if ((activity.audioCacheService != null)
                                                && (status.fileName != null)
                                                && (status.fileName.length() > 0)) {
                                            // Verify that the file actually exists
                                            String cachedFilename = activity.audioCacheService.getCachePath(status.fileName);
                                            File file = new File(cachedFilename);
                                            checkIt = file.exists();
                                        }
                                        if (!checkIt) {
                                            activity.audioCacheService.setItemSaved(uri, false);
                                            didSomething = true;
                                        }
                                    } else {
                                        if (status.state == CacheItem.CacheState.DOWNLOADED) {
                                            // Verify that the file actually exists
                                            boolean checkIt = false;
                                            if ((activity.audioCacheService != null)
                                                    && (status.fileName != null)
                                                    && (status.fileName.length() > 0)) {
                                                // Verify that the file actually exists
                                                String cachedFilename = activity.audioCacheService.getCachePath(status.fileName);
                                                File file = new File(cachedFilename);
                                                checkIt = file.exists();
                                            }
                                            if (checkIt) {
                                                activity.audioCacheService.setItemSaved(uri, true);
                                            } else {
                                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                            }
                                            didSomething = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The result is boxed because the raw AsyncTask passes it to onPostExecute as an
            // Object.
            return new Boolean(didSomething);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object aParam) {
            Boolean didSomething = (Boolean) aParam;
            // Rows are redrawn only when a record changed and the task was not cancelled.
            if (!isCancelled()) {
                if (didSomething) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }

        }

    }

    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // On connection, the cache service switches to the shared store file, is asked to load
        // this screen's own cache file, and a cache check starts.
        public final void onServiceConnected(final ComponentName aName, final IBinder aBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) aBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio257927_cache.dat");
            startCacheSync();
        }

        public final void onServiceDisconnected(final ComponentName aName) {
            // Clears the bound flag and the loader; the service reference itself is kept.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Each tick flips the time text between visible and invisible; it starts on pause, and callers
     * make the text visible again after stopping it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public final void run() {
            if (timeView != null) {
                if (blinkState) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Updates the time once and reposts itself every 1000 ms while the service is playing, through
     * the seek bar when present and the time view otherwise. A position of -1 shows "0:00". The
     * chain ends when playback stops or when onStop removes the post.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int pos = audioService.getPosition();
                    String posText;
                    if (pos != -1) {
                        progressBar.setProgress(pos);
                        posText = TimeFormatter.format(pos);
                    } else {
                        progressBar.setProgress(pos);
                        posText = "0:00";
                    }
                    setTimeText(posText);
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(this, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    String posText;
                    if (pos != -1) {
                        posText = TimeFormatter.format(pos);
                    } else {
                        posText = "0:00";
                    }
                    setTimeText(posText);
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(this, 1000);
                    }
                }

            }
        }
    };

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyColor) {
        // -1 means no background color was found, so the control bar keeps its color; the body
        // color, or -1 to use the theme, then goes to applyThemeColors.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        this.applyThemeColors(bodyColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The layout must provide the stub, buttons, recycler and ad container that onCreate looks
        // up.
        this.setContentView(R.layout.audio_main);
    }

}
