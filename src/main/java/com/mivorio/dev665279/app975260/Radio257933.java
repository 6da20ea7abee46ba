/*
 * Shows a playlist of radio tracks in a RecyclerView and drives playback through a bound
 * AudioService, mostly by starting it with action intents, while a bound AudioCacheService keeps
 * per-track download records. The playlist is either built at once from resource arrays or, when
 * Playlist.isExpandable says so, loaded or expanded by Radio257933_PlaylistManager, whose results
 * come back as local broadcasts to PlaylistManagerReceiver. onStart binds both services and
 * registers three local receivers, and onStop saves the playlist, unbinds the services and
 * unregisters the receivers, so that state is live only between the two. Track info goes through a
 * progress dialog whose preparation starts a background lookup that ends in showTrackInfo.
 * Ringtone, notification and alarm requests pass through write-settings and storage permission
 * steps, with the request kept in pendingType and pendingIndex.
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
 * Listens for clicks on its own play, pause and stop buttons and for row clicks and row context
 * menus from PlaylistAdapter. Playback calls go through audioService, which is set only while the
 * player connection is up, so every use of it here checks for null first.
 */
public class Radio257933 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    private static boolean enabledFlag = true;
    /**
     * Static, so one helper serves every instance of this activity; isParentReachable passes it
     * this activity and the key "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Ids for the legacy showDialog mechanism. TRACK_INFO_DIALOG shows a finished lookup, and
     * GET_TRACK_INFO_DIALOG is the progress dialog whose onPrepareDialog starts the lookup.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;

    /**
     * -1 means not resolved yet; onCreate looks the id up once, and the share actions use it for
     * the app-name fallback text.
     */
    int appNameId = -1;
    private int toolbarColor;

    /**
     * Stays -1 until onCreate reads the rotation of the default display.
     */
    private int initialRotation = -1;

    /**
     * Track info strings filled by setTrackInfo and written to and read from the saved instance
     * state, so the info dialog can be rebuilt after recreation. onPrepareDialog hides each
     * section whose string is null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel clears it; onPrepareDialog
     * fills the dialog views only while it is true.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing and saved
     * under "StatusText" so onCreate can put it back.
     */
    private String statusText;
    /**
     * Vertical scroll offset of the info dialog; onSaveInstanceState reads it from the live view,
     * onPrepareDialog scrolls back to it, and each new result resets it to 0.
     */
    int trackInfoScrollY;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Decides the loading path: true means the manager service loads or expands the list, and also
     * turns on saving in onStop and the refresh menu action.
     */
    private boolean playlistExpandable;

    /**
     * The list the activity shows. It can be replaced by the service's own list object when both
     * are the same list, or by the one the playlist manager publishes after a load or expansion.
     */
    private Playlist playlist;
    private CacheLoader cacheLoader;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; otherwise the item is removed and
     * refreshItem stays null.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * Set when refresh progress is requested before the refresh menu item exists;
     * onCreateOptionsMenu applies it once the item is found, and hideRefreshProgress clears it.
     */
    private boolean refreshPending;
    /**
     * True only on a fresh launch that did not come from a notification. Track 0 starts once both
     * the playlist and the service are present, and the flag is then cleared so a later reconnect
     * does not start playback again.
     */
    private boolean autoPlayPending;
    /**
     * Index from the "AutoPlayTrack" start extra, read only on a fresh launch; -1 means none. It
     * takes priority over autoPlayPending.
     */
    private int autoPlayIndex = -1;
    /**
     * pendingType is 1 for ringtone, 2 for notification sound and 3 for alarm, and pendingIndex is
     * the track; both are -1 when no request is waiting. They carry a request across the settings
     * screen and the permission dialog.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    private TextView currentTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Saved as a parcelable, so after recreation the progress dialog's onPrepareDialog finds it
     * and starts a new lookup.
     */
    AudioItem infoItem;         //Audio item for which track info is being retrieved.
    TrackInfoTask infoTask;     //Background retrieval of track info.
    /**
     * URL compared by isNewBadHtml; a stream lookup is skipped when the item's uri equals it.
     * Being volatile, a write made on another thread is visible here. It is saved under the key
     * "LastBad7Html", which onCreate must read back with the same spelling.
     */
    volatile String lastBadHtml;

    /**
     * Set in playerConnection.onServiceConnected and cleared only in onDestroy, so it can still be
     * non-null after onStop has unbound.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true when the connection arrives. serviceBinding is true from bindService
     * until unbinding, and it keeps onStart from binding a second time while a connection is
     * pending.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;
    private AudioServiceReceiver audioReceiver;
    /**
     * At most one cache check runs at a time: startCacheSync cancels the previous task before
     * starting a new one, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private PlaylistManagerReceiver playlistReceiver;

    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * While a flag is false, onCreateTrackMenu leaves out that entry and onContextItemSelected
     * ignores that menu group.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * shareEnabled controls the share entry in each track's context menu; shareMenuVisible
     * controls the share action in the toolbar.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Set when cacheConnection connects. Code that has no bound service falls back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * One Toast reused by showToast, so a new message replaces the text on screen instead of
     * queueing another toast.
     */
    private Toast toast = null;

    /**
     * ARGB colours; the alpha byte 0xdf leaves white slightly see-through. applyThemeColors
     * replaces them.
     */
    private int textColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /**
     * The visibility the next blinker tick applies to the time view; each tick flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from lookup callbacks run where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcaster;

    /**
     * Delegates to the shared static helper with this activity and the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257933_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 in either argument means no colour was supplied. A non-automatic colour is stored and
     * painted onto the controls bar, and the automatic one goes to applyThemeColors, which falls
     * back to the theme when it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int nonAutomaticColor, int automaticColor) {
        if (nonAutomaticColor != -1) {
            toolbarColor = nonAutomaticColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(automaticColor);
    }

    /**
     * Picks the text colour from the argument, or else from the toolbar theme's text colour, and
     * keeps the previous colour if the theme attribute does not resolve. It then tints the play,
     * pause and stop icons and colours the title and time text with it.
     */
    private void applyThemeColors(int automaticColor) {

        if (automaticColor != -1) {
            textColor = automaticColor;
        } else {
            //No automatic color given, so get it from the current theme.
            int toolbarAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            // resolveAttribute returns 0 when the theme defines no toolbar_theme, and then
            // textColor keeps its current value.
            if (toolbarAttr != 0) {
                automaticColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarAttr));
                textColor = automaticColor;
            }
        }

        // tintColor starts as the text colour and is replaced by the toolbar theme's accent colour
        // when that theme resolves.
        tintColor = textColor;
        int toolbarAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarAttr != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarAttr), textColor);
        }

        // SRC_IN keeps each icon's shape and alpha but replaces its colour with textColor.
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(textColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(textColor);
        }
        img = (ImageView) findViewById(R.id.stop);
        if (img != null) {
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        //Request code 50 is the write settings screen.
        if (requestCode == 50) {
            // Request code 50 comes from requestWriteSettingsPermission. If the permission is now
            // granted and a request is still pending, the flow moves on to the storage permission
            // step; if it is still denied, the pending request is dropped.
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    applyWithStoragePermission(pendingType, pendingIndex);
                }
            } else {
                //Permission was denied.
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons. Play, pause and stop do nothing without a connected
     * service. Previous and next go to the service only when it plays this playlist; otherwise
     * they just move the local current index and redraw the list, and with no playlist they show
     * an error toast.
     */
    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // The service gets this playlist before the play intent, so the index extra
                    // refers to positions in this list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist the index extra falls back to 0.
                    startIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                    startService(startIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE. The current mode comes from
                // getPlaylistOrder, which prefers the saved preference over the playlist's own
                // field.
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or a null
                // mode counts as OFF, so the first tap then turns on single-track repeat.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order below matters: the controls are inflated before buttons are looked up, the
        // recycler is set up before any playlist is shown, and saved state is read before the
        // loading path is chosen.
        super.onCreate(savedInstanceState);

        localBroadcaster = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257933_activity_title);

        //Inflate the player controls into their stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The player controls are inflated into the stub; if inflation yields nothing, the stub is
        // hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID keeps the id declared on the root of the inflated layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if the field is still null, the same lazy pattern that
        // updatePlayPauseButtons uses.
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
        // Tells the RecyclerView that changes to its items do not change its own size, so it can
        // skip a full relayout on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Radio257933.this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value already set is kept.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean fromNotification = false;
        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when the info dialog was showing or a lookup was still
        // pending, and it later forces the saved playlist to load with no age limit.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            infoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (infoItem != null) {
                restoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved status line is shown at once instead of waiting for the service's next
            // broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Refresh progress that was requested before the last recreation is brought back and
            // shown once the menu exists.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // autoPlayIndex is read only on a fresh create; on recreation it stays -1, so rotating
            // the screen does not restart a track.
            autoPlayIndex = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        // Playback is not started on its own when returning from the notification or after
        // recreation.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // When the manager is not busy, the loading path is chosen here. Otherwise a job is
        // already running and its broadcast will deliver the playlist, so only the flags are set
        // up.
        if (!Radio257933_PlaylistManager.isLoadingOrExpanding(this)) {
            //See if the playlist is expandable. If so the playlist manager loads it asynchronously.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257933_track_types, R.array.Radio257933_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                //Load any saved playlist regardless of age while track info is shown.
                long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? 24 * 60 * 60 * 1000L : 0L;
                // The age limit is 24*60*60*1000 = 86,400,000 ms, one day; the L suffix keeps the
                // product a long. The playlist stays null until the PLAYLIST_LOADED broadcast, and
                // PLAYLIST_NOT_LOADED leads to an expansion instead.
                loadPlaylistFile(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The path, source, modes and id here match those in refreshPlaylist, and both
                // builders must be kept in step.
                builder.path = "Radio257933/radio_playlist_975260_665279_257933";

                //Fill the playlist from the resource arrays.
                builder = builder.fromResources(this, R.array.Radio257933_track_files, R.array.Radio257933_track_titles, R.array.Radio257933_track_descriptions, R.array.Radio257933_track_types);
                // A fixed list is built synchronously on this thread, with repeat off and the
                // shuffle mode from the preferences.
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = this.getClass().getName();

                //Make a new playlist.
                playlist = builder.build();

                // Attaches the adapter and restores the scroll position. Autoplay happens here
                // only if the service is already bound; otherwise onServiceConnected handles it.
                updatePlaylistView();
            }
        } else {
            //Job already in progress.
            if (savedInstanceState == null) {
                // Only on a fresh create is expandability recomputed here; after recreation the
                // restored flags are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257933_track_types, R.array.Radio257933_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the busy indicator, or marks it pending until the menu exists, while an
            // expansion is in progress.
            if (Radio257933_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is recorded once at creation.
        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            initialRotation = disp.getRotation();
        }

        // -1 asks applyThemeColors to take the text colour from the theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestart() {
        // Only expandable lists are checked, using the manager's stored status. EXPANDED starts a
        // new expansion and returns, SAVED loads the saved file with the one-day age limit, and
        // any other status leaves the list as it is.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio257933_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                Dialog trackInfoDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a later recreation does
                                // not reopen the dialog.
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
                return trackInfoDialog;
            case GET_TRACK_INFO_DIALOG:
                // An indeterminate spinner. Cancelling it cancels the running lookup and removes
                // the dialog, so the next showDialog builds a new one; nothing happens on cancel
                // when no task is set.
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // A null or empty title shows the track_has_no_title text; the title row
                        // itself is never hidden.
                        if (trackTitle != null && trackTitle.length() > 0) {
                            tv.setText(trackTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each optional section has a heading, a divider line and a text view. All
                    // three become visible for a non-empty value and are hidden for a null or
                    // empty one, and any view the layout lacks is skipped.
                    View hr = trackInfoView.findViewById(R.id.artist_heading);
                    View ul = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (hr != null) {
                            hr.setVisibility(View.VISIBLE);
                        }
                        if (ul != null) {
                            ul.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hr != null) {
                            hr.setVisibility(View.GONE);
                        }
                        if (ul != null) {
                            ul.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    hr = trackInfoView.findViewById(R.id.album_heading);
                    ul = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (hr != null) {
                            hr.setVisibility(View.VISIBLE);
                        }
                        if (ul != null) {
                            ul.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hr != null) {
                            hr.setVisibility(View.GONE);
                        }
                        if (ul != null) {
                            ul.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }


                    hr = trackInfoView.findViewById(R.id.year_heading);
                    ul = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (hr != null) {
                            hr.setVisibility(View.VISIBLE);
                        }
                        if (ul != null) {
                            ul.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hr != null) {
                            hr.setVisibility(View.GONE);
                        }
                        if (ul != null) {
                            ul.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }


                    hr = trackInfoView.findViewById(R.id.shoutcast_heading);
                    ul = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (hr != null) {
                            hr.setVisibility(View.VISIBLE);
                        }
                        if (ul != null) {
                            ul.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hr != null) {
                            hr.setVisibility(View.GONE);
                        }
                        if (ul != null) {
                            ul.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }


                    hr = trackInfoView.findViewById(R.id.description_heading);
                    ul = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (hr != null) {
                            hr.setVisibility(View.VISIBLE);
                        }
                        if (ul != null) {
                            ul.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackDescription);
                            text.setVisibility(View.VISIBLE);

                                // Posted rather than run now, so the scroll is applied after the
                                // pending layout pass, when the description text has its height;
                                // it goes back to the offset saved before recreation.
                                final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scroller != null) {
                                    scroller.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scroller.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                        }
                    } else {
                        if (hr != null) {
                            hr.setVisibility(View.GONE);
                        }
                        if (ul != null) {
                            ul.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case GET_TRACK_INFO_DIALOG: {
                // Each time the progress dialog is shown, a new lookup starts for infoItem. A null
                // infoItem posts Radio257933NoTrackRunnable instead.
                AudioItem pendingItem = infoItem;
                // Live streams use StreamInfoTask, bundled assets use MetadataTask on an opened
                // file descriptor, and other items use RemoteInfoTask; each task reports back
                // through a callback that ends in showTrackInfo.
                if (pendingItem != null) {
                    boolean streamMode = pendingItem.type.isLiveStream();
                    if (streamMode) {
                        //Skip the stream info lookup if this url last returned bad html.
                        if (isNewBadHtml(pendingItem.uri)) {
                            infoItem = pendingItem;
                            Radio257933StreamInfoCallback infoCallback = new Radio257933StreamInfoCallback(this, pendingItem);
                            StreamInfoTask streamTask = new StreamInfoTask(infoCallback);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{pendingItem.uri});
                        } else {
                            // With empty info, setTrackInfo uses just the item's title and
                            // description.
                            showTrackInfo(pendingItem, StreamInfo.empty());    //We can't get the info.
                        }
                    } else {
                        infoItem = pendingItem;
                        Radio257933InfoCallback infoCallback = new Radio257933InfoCallback(this, pendingItem);
                        if (pendingItem.isAsset()) {
                            MetadataTask assetTask = new MetadataTask(infoCallback);
                            infoTask = assetTask;
                            try {
                                String fileName = pendingItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The asset path joins the playlist folder and the file name when
                                // the folder is non-empty: folder "music" and uri "a.mp3" give
                                // "music/a.mp3"; a null or empty folder leaves the uri as it is.
                                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch(IOException e) {
                                // If the asset cannot be opened, the lookup state is cleared and
                                // the error is posted, so it runs after this preparation returns
                                // and not while the dialog is still being shown.
                                e.printStackTrace();
                                infoTask = null;
                                infoItem = null;

                                if (handler != null) {
                                    handler.post(new Radio257933ErrorRunnable(Radio257933.this, pendingItem));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(infoCallback);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{pendingItem.uri});
                        }
                    }
                } else {
                    // With no item there is nothing to look up; the posted runnable handles that
                    // case after the dialog appears.
                    if (handler != null) {
                        handler.post(new Radio257933NoTrackRunnable(Radio257933.this));
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);      //Already inflated here.
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean processed = false;

        // Each handled case sets processed, which makes this return true; otherwise the item goes
        // to the superclass.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this,R.string.no_current_track,Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.share:{
                // The share text is built from the service's now-playing text plus the URL of a
                // remote track. Without a track in the service it comes from the playlist's
                // current item, and if it is still empty it falls back to "listening to" plus the
                // app name.
                String recommendString = "";
                if (audioService != null && audioService.hasTrack()) {
                    String songTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track))) {
                        recommendString = getString(R.string.listening_to, songTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (recommendString.length() > 0) {
                            recommendString += " ";
                        }
                        recommendString += item2.uri;     //Add the url.
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem playlistItem = playlist.getCurrentItem();
                    recommendString = buildNowPlayingText(playlistItem);
                }
                //Make sure there is a recommend string to send.
                if (recommendString.length() == 0) {
                    String appName = AppInfo.getAppName(this, appNameId);
                    recommendString = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, recommendString);
                startActivity(intent);
                processed = true;}
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.shuffle_mode_on:
                // The shuffle choices change and save the mode but leave processed false, so the
                // superclass also receives the item.
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL,null);
                break;
            case R.id.refresh: {
                    // Saves the scroll position and playback state, then asks the manager to
                    // expand the list again; the busy indicator shows until the EXPANDED or ERROR
                    // broadcast.
                    savePlaybackState();
                    refreshPlaylist();
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                processed = true;
                    break;
                }
            // Same stop intent as the control bar button; without a service only the item is
            // reported as handled.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                processed = true;
                break;
        }

        if (!processed) {
            //call the superclass and let it handle the menu
            if (super.onOptionsItemSelected(item) == true) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        //Save the scroll position and playback state.
        savePlaybackState();

        configChanging = false;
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

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (infoItem != null) {
            outState.putParcelable("GettingTrackInfo", infoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last known value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            //Save the vertical scroll position of the track info.
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText",statusText);
    }

    @Override
    protected void onStart() {

        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        //Bind to the AudioService, starting it if necessary.
        if (!serviceBound && !serviceBinding) {
            // The bind intent carries the START action and player type 3.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev665279.app975260.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache service is bound without an action; its connection loads the cache records
            // and starts a cache sync.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        //Register a receiver for intents from the service.
        if (audioReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev665279.app975260.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Each receiver is created and registered only if none exists, and onStop unregisters
            // it and nulls the field so the next onStart registers a fresh one.
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcaster.registerReceiver(audioReceiver, broadcastFilter);
            }
        }

        //Register a receiver for intents from the SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcaster.registerReceiver(ringtoneReceiver, broadcastFilter);
            }
        }

        //Register a receiver for intents from the Playlist Manager.
        if (playlistReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev665279.app975260.Radio257933.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.mivorio.dev665279.app975260.Radio257933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.mivorio.dev665279.app975260.Radio257933.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.mivorio.dev665279.app975260.Radio257933.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.mivorio.dev665279.app975260.Radio257933.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcaster.registerReceiver(playlistReceiver, broadcastFilter);
            }
        }

        //Reset controls in UI.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {

        super.onStop();

        //Save the playlist so that shuffle and repeat modes are current on startup.
        if (playlistExpandable && !Radio257933_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A running cache check is cancelled before the cache service is unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both binding flags, so the next onStart binds again; the audioService
        // field itself is kept.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        //Unregister the broadcast receivers.
        if (audioReceiver != null) {
            localBroadcaster.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcaster.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcaster.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Stops the once-a-second progress updater posted on the time view.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        //NULL out references to controls in the activity.
        titleView = null;
        seekBar = null;

        // Collapses the busy indicator and clears any pending request for it.
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds; the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257933.PlaylistManager.action.LOAD", null, this, Radio257933_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257933_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist is handed over through the manager's static setCurrentPlaylist before the SAVE
     * intent starts, so the service finds it when it runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257933.PlaylistManager.action.SAVE", null, this, Radio257933_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257933_playlist.json");
        Radio257933_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Interface to receive callbacks when an item in the playlist is selected.
     *
     * @param index order position of item in playlist
     */
    @Override
    public void onItemClick(int index) {
        // A negative index is ignored; a valid one is played through playTrack.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(TRACK_INFO_MENU_GROUP, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(RINGTONE_MENU_GROUP, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(NOTIFICATION_MENU_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(ALARM_MENU_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(SHARE_MENU_GROUP, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Called when a context menu item for the selected track has been clicked.
     *
     * @param item the clicked MenuItem; its item ID is the track index.
     * @return true if it was handled, false otherwise.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int index = item.getItemId();      //The item ID is the track index.
        // -1 means no track was selected, so the superclass handles the item.
        if (index == -1) {
            //There was no item selected, so no operation was performed.
            return super.onContextItemSelected(item);
        }
        int menuGroup = item.getGroupId();
        // Groups 1 to 4 and 6 come from onCreateTrackMenu; 11 to 19 cover downloading, playing,
        // pausing, stopping, restarting and deleting.
        switch (menuGroup) {
            case TRACK_INFO_MENU_GROUP: {
                // Only infoItem is set here; showing the progress dialog runs onPrepareDialog,
                // which starts the lookup for it.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        boolean streamMode = audioItem.type.isLiveStream();
                        infoItem = audioItem;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
            }
            return true;
            case RINGTONE_MENU_GROUP:
                // Ringtone, notification and alarm each need the write-settings permission first.
                // Without it the settings screen is offered, and its result returns through
                // onActivityResult with request code 50. The type codes 1, 2 and 3 passed here are
                // decoded by applyWithStoragePermission.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(1, index);
                    } else {
                        //Request write system settings permission!
                        requestWriteSettingsPermission(1, index);
                    }
                }
                return true;
            case NOTIFICATION_MENU_GROUP:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(2, index);
                    } else {
                        //Request write system settings permission!
                        requestWriteSettingsPermission(2, index);
                    }
                }
                return true;
            case ALARM_MENU_GROUP:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(3, index);
                    } else {
                        //Request write system settings permission!
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true;
            case SHARE_MENU_GROUP:
                if (shareEnabled) {
                    // The shared text comes from buildNowPlayingText, falling back to the app name
                    // when empty.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String recommendString = buildNowPlayingText(audioItem);
                            if (recommendString.length() == 0) {
                                String appName = AppInfo.getAppName(this, appNameId);
                                recommendString = getString(R.string.listening_to, appName);
                            }
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, recommendString);
                            startActivity(intent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            // Group 11 downloads a file track and then plays it. A PLAY intent for the audio
            // service carries the index, playlist id, title and a pending load intent, so the
            // service can reload the saved playlist itself. It is wrapped in a PendingIntent that
            // the cache fires after the download. Live streams and items that cannot be downloaded
            // are skipped.
            case 11:
                //Download the track, then play it.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent from being merged with an
                        // earlier one whose intent is equal.
                        int downloadRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        Intent queuedPlayIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.PLAY", null, this, AudioService.class);
                        queuedPlayIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", index);
                        queuedPlayIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            queuedPlayIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        queuedPlayIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX", Radio257933_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            queuedPlayIntent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", trackTitle);
                        }
                        // A fixed list is saved here, as the load intent reads its file.
                        if (!playlistExpandable) {
                            savePlaylist();
                        }
                        Intent loadPlaylistIntent = Radio257933_PlaylistManager.createLoadIntent(this, "Radio257933_playlist.json");
                        // The load intent gets its own request code, separate from the play
                        // intent's.
                        queuedPlayIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                        //Wrap the play intent so the cache can launch it after downloading.
                        PendingIntent queuedPlayPendingIntent = PendingIntent.getService(this, downloadRequestCode, queuedPlayIntent, 0);

                        // Without a PendingIntent nothing can start playback after the download,
                        // so the user gets an error toast.
                        if (queuedPlayPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service takes the download call directly; otherwise a
                        // DOWNLOAD intent with the autoplay flag and the pending play intent
                        // starts it.
                        if (cacheService != null) {
                            cacheService.enqueueDownload(audioItem.uri, false, true, queuedPlayPendingIntent);
                        } else {
                            //Not bound to the cache service, so start the download through an intent.
                            Intent downloadIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT", queuedPlayPendingIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            // Group 12 downloads only, with autoplay off; live streams and items that cannot be
            // downloaded are skipped.
            case 12:
                //Download the track.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            // Group 13 cancels a download, and only when the cache service is bound.
            case 13:
                //Cancel the download.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            // Groups 14 and 15 both play the track.
            case 14:
            case 15:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Group 16 pauses and group 17 stops, each only when the service plays this playlist
            // and the chosen index is its current track; autoplay is turned off first.
            case 16:
                //Pause the track.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case 17:
                //Stop the track.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            // Group 18 restarts from the beginning. For the service's current track the player
            // position is reset and the cached progress set to 0; for any other track only the
            // cached progress is reset. The list is redrawn only if something changed.
            case 18:
                //Restart the track from the beginning.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Group 19 deletes the downloaded file, directly when the cache service is bound and
            // otherwise through a DELETE intent.
            case 19:
                //Delete the downloaded file.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Null or empty messages are ignored; otherwise one reused toast shows the text.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * True only when a service is connected, a playlist exists and the service's playlist is the
     * same list, as Playlist.isSameAs decides.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Records the request, then checks the storage permission. If it is missing, a rationale
     * dialog or the system request follows, using the type as request code so
     * onRequestPermissionsResult can map the answer back. If it is already granted, the ringtone
     * service starts at once and the pending request is cleared.
     */
    private void applyWithStoragePermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //We need to ask permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio257933.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps the codes 1, 2 and 3 to RingtoneManager's ringtone, notification and alarm
            // types; any other code does nothing.
            switch (type) {
                case 1:
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Records the request and asks for confirmation. OK opens the system screen for managing
     * write-settings for this package with request code 50, and cancel or back drops the pending
     * request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev665279.app975260"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers back and outside touches.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //Coming in from a request for external storage permission.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream, and, for a ringtone, that the device has a phone radio.
     * Each failure shows a toast. Otherwise SetRingtoneService gets the item, the playlist folder
     * and the type.
     */
    private void startSetRingtone(int index, int type) {

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem selectedItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (selectedItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (selectedItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        //Set the ringtone in the background service.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE", type);

        startService(intent);

    }

    /**
     * Gives the display name used in the toast messages. Any type other than the three
     * RingtoneManager constants throws IllegalArgumentException; startSetRingtone receives only
     * those three.
     */
    private String getTypeLabel(int type) {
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
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Looks the time view up on first use and caches it; the text is dropped when the layout has
     * no such view.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * The playlist's current index is set even when nothing can be played. Playback needs both an
     * adapter item at that index and a connected service; the service then gets this playlist,
     * autoplay off, and a PLAY intent with the index.
     */
    private void playTrack(int index) {
        //Send intent to the AudioService.
        if (playlist!= null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item== null || (audioService == null)) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", index);

        startService(intent);

        // Clearing titleView makes refreshPlaybackUi look the view up again and set the title from
        // the service's now-playing text.
        titleView = null;
        // When not bound yet, the service is bound with the same intent, and the connection
        // callback refreshes the controls; otherwise they are refreshed now.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text still gets saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; otherwise PHONE_TYPE_NONE means the
     * device has no voice radio.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Publishes an empty builder-made playlist with this activity's path, modes and id through the
     * manager's static setter, then starts EXPAND with the resource array ids and asks for the
     * result to be saved to the same JSON file. The busy indicator shows until a broadcast hides
     * it.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257933.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257933_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio257933/radio_playlist_975260_665279_257933";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio257933_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257933_track_files);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257933_track_titles);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257933_track_descriptions);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257933_track_types);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257933_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Attaches a new adapter or gives the existing one the current playlist, then scrolls to the
     * saved "listIndex". With a playlist and a connected service it runs the pending autoplay;
     * without the service the flags stay set for onServiceConnected.
     */
    private void updatePlaylistView() {

        if (recyclerView == null)  {
            return;
        }

        //Make a new adapter
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257933));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        //Reset the list to its former position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int topIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topIndex);
            }
        }

        //See if we need to start playback.
        if (playlist != null && audioService != null) {
            // A requested index wins over autoplay of track 0. Playback starts only when the
            // service is stopped, or paused on another playlist. For example, a service paused on
            // this same list is left alone, and the request is still cleared.
            if (autoPlayIndex >= 0) {
                boolean pendingSameAsCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !pendingSameAsCurrent)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (autoPlayPending) {
                boolean pendingSameAsCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !pendingSameAsCurrent)) {
                    playTrack(0);
                }
            } else {
                // With no autoplay request there is nothing to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE; it is a different file from getPreferences, which
     * stores the list position and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev665279.app975260.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Uses the saved PLAYLIST_MODE name, read back with valueOf. With nothing saved it falls back
     * to the playlist's mode, then the service's, and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode mode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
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
     * Applies the order to this playlist and to the service's playlist object, stores its name
     * synchronously with commit, and toasts the message when one is given.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode order, String message) {

        if (playlist != null) {
            playlist.shuffleMode = order;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = order;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", order.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service and on this playlist, stores the mode name under REPEAT_MODE,
     * and toasts the message when one is given.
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
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Saves the first fully visible row as the list position, using 0 when no row is fully visible
     * (-1), plus the playlist's playback state name and current index. Nothing is saved before the
     * layout manager exists.
     */
    private void savePlaybackState() {

        if (layoutManager != null) {
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == -1) {
                topIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", topIndex);

                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23 (M).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;    //Earlier versions have no restriction.
    }

    /**
     * Collapsing the action view of the refresh item ends the busy indicator.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * With the menu item present, its action view expands at once; without it, refreshPending
     * makes onCreateOptionsMenu expand it later.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            //Show the progress once the menu item exists.
            refreshPending = true;
        }
    }

    /**
     * Returns false for a null URL or for one equal to lastBadHtml; this method changes no state.
     */
    private boolean isNewBadHtml(String urlString) {

        if (urlString != null && !urlString.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Exactly one of the two buttons is visible. Playing counts only when the service plays this
     * playlist, so another list's playback shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {

        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does nothing unless the service plays this playlist. The title is set only when titleView is
     * null, and a position of -1 shows "0:00". While playing, any earlier progress updater is
     * removed before a new one is posted, so only one once-a-second chain runs.
     */
    private void refreshPlaybackUi() {

        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The blink timer runs while playback is paused and toggles the time view on each tick.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping forces the time view back to visible, since the timer may have left it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the seek bar at 0 and the time text at "0:00".
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Called from the lookup callbacks once a result is ready. The task fields are cleared right
     * away. The dialog work is posted to the handler: the progress dialog is removed, the fields
     * are filled, the scroll is reset and the result dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        infoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Stream info compared by reference with StreamInfo.empty() counts as no info. With info, a
     * non-empty song title is placed two line separators below the item title, so "Radio" and
     * "Song" give "Radio\n\nSong" where the separator is "\n". The status line reads online for
     * any non-zero status. Artist, album and year are always cleared, and the description comes
     * from the item.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackTitle = item.title;
            shoutcastText = "";
        }
        trackShoutcast = shoutcastText;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the cache service gives for it.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Checks the cache records of the playlist's items against the files on disk, in place of a
     * check that is still running.
     */
    private void startCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // owner must be set before execute, because doInBackground reads the playlist and services
        // through it.
        cacheTask.owner = this;
        cacheTask.execute();
    }

    /**
     * Hands newPlaylist to the service. If the service's old list does not match the current one
     * but is the same list as newPlaylist, the service's current track is carried over. If the old
     * index is -1 or its item differs from the item playing, the playing item is searched for in
     * newPlaylist, first by item and then by uri. The service's playback state is copied either
     * way.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldServicePlaylist = audioService.getPlaylist();
            if (oldServicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!oldServicePlaylist.matches(playlist)) {
                    if (!oldServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    //Carry the service's current track over to the new playlist.
                    int serviceTrackIndex = oldServicePlaylist.getCurrentIndex();
                    if (serviceTrackIndex == -1 || !AudioItem.areSame(oldServicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            serviceTrackIndex = newPlaylist.indexOf(playingItem);
                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            serviceTrackIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(serviceTrackIndex)) {
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Builds the share line. Title "Song", artist "Ann", no album and year "1999" give "Song (Ann,
     * 1999)". With only an album it is "Song (Album)", and a remote item adds a space and its uri.
     * Without a title the uri alone is used. The text is then wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String audioText = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            String author = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasAuthor = (author != null) && (author.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);
            audioText = item.title;
            if (hasAuthor || hasAlbum || hasYear) {
                audioText += " (";
                if (hasAuthor) {
                    audioText += author;
                    if (hasAlbum) {
                        audioText += ", " + album;
                    }
                    if (hasYear) {
                        audioText += ", " + year;
                    }
                } else if (hasAlbum) {
                    audioText += album;
                    if (hasYear) {
                        audioText += ", " + year;
                    }
                } else if (hasYear) {
                    audioText += year;
                }
                audioText += ")";
            }
            if (item.isRemote()) {
                if (audioText.length() > 0) {
                    audioText += " ";
                }
                audioText += item.uri;     //Add the url.
            }
        } else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            audioText = item.uri;
        }
        return getString(R.string.listening_to, audioText);
    }

    /**
     * Group IDs of the track context menu items.
     */
    private static final int RINGTONE_MENU_GROUP =          1;
    /**
     * These group ids tell onContextItemSelected which action an entry stands for; the entry's
     * item id carries the track index.
     */
    private static final int NOTIFICATION_MENU_GROUP =      2;
    private static final int ALARM_MENU_GROUP =             3;
    private static final int SHARE_MENU_GROUP =             4;
    private static final int TRACK_INFO_MENU_GROUP =        6;

    /**
     * Registered in onStart for the two SetRingtoneService results, ringtone set and error, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!"com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev665279.app975260.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the service's state, position, now-playing text, track and error
     * broadcasts. It updates the control bar only while the service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            //Ignore broadcasts while the service plays another playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // The state name is parsed with valueOf. Preparing shows the new title, the pause
            // button and a zero time. Playing restarts the progress display. Stopped resets the
            // seek bar and blanks the title unless it already reads no_track. Paused shows the
            // play button and starts blinking. Every state change then redraws the list.
            if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing:{
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:{
                        updatePlayPauseButtons(false);
                        startBlinking();
                    }
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra reads as 0; the time text updates even when no seek bar
                // is held.
                if (seekBar!= null) {
                    int position = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION",0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION",0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                //Set the now playing title.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the no_track placeholder. While the service is
                // stopped, new text is blanked unless the current status is that placeholder, so a
                // stopped player keeps an empty title.
                if (nowPlaying != null && nowPlaying.length()!= 0) {

                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(action)) {
                //Ignore
            } else if ("com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title line.
                String error = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is this app's ServiceBinder, and serviceRef.get() yields the
            // AudioService. serviceBinding stays true until onStop resets it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            // A service paused on this playlist resumes the blinking time display.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service that already holds a non-empty list keeps it, and this activity adopts
                // that list object when it is the same list, so both share one current index and
                // mode. An empty or missing service list is replaced by this playlist.
                if (serviceList != null && serviceList.size() != 0) {
                    //The service already has a playlist; take it over if it is the same one.
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    //Give the service our current playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A requested track takes priority over the default autoplay of track 0. Both are
                // cleared so that a reconnect does not start playback again. As in
                // updatePlaylistView, playback starts only when the service is stopped, or paused
                // on another playlist.
                boolean mayStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // The requested index is consumed here, and both autoplay flags are cleared
                // whether or not playback started.
                if (autoPlayIndex >= 0) {
                    if (mayStart) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (mayStart) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is the same ServiceBinder type; after connecting, the cache file is
            // switched, this activity's cache records are requested and a cache sync starts.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.requestLoad("Radio257933_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // cacheService itself is left set.
            cacheLoader = null;
        }
    };

    //Toggles the time view on and off while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies blinkVisible and then flips it, so the view alternates between
            // visible and invisible; with no time view nothing changes.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    //Reports the current position in the time view once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops when the service is gone. With a seek bar the position goes to both the bar
            // and the time text and the next run is posted on the bar; otherwise only the text
            // updates and the next run is posted on the time view. It reschedules itself every
            // 1000 ms only while playing, so a pause ends the chain, and -1 shows "0:00".
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            } else {
                int pos = audioService.getPosition();

                if (pos != -1) {
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Registered in onStart for the manager's loaded, not-loaded, saved, expanded and error
     * broadcasts. A load or expansion replaces the playlist with the one the manager published
     * through its static getter.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev665279.app975260.Radio257933.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Checked against the old playlist before it is replaced: the service gets the new
                // list when it had none or held the same list.
                boolean updateServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // A loaded list always starts with repeat off and the shuffle mode from the
                // preferences.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                //Get the loaded playlist.
                Playlist newPlaylist = Radio257933_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's list is brought in line first, then the view, then a cache
                    // check when the cache is bound; the loaded list is saved again so the modes
                    // just set are written to the file.
                    syncServicePlaylist(playlist);

                    updatePlaylistView();
                    if (cacheBound) {
                        startCacheSync();
                    }

                    savePlaylist();

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Refreshes the controls and resumes blinking if the service is paused on this
                    // list.
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev665279.app975260.Radio257933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                //Expand the playlist.
                refreshPlaylist();
            } else if ("com.mivorio.dev665279.app975260.Radio257933.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Handled like a load, without the cache check or the explicit save, since the
                // expansion request already asked the manager to save; the busy indicator is
                // hidden afterwards even if no playlist was published.
                boolean updateServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                //Get the expanded playlist.
                Playlist newPlaylist = Radio257933_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updatePlaylistView();

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();

            } else if ("com.mivorio.dev665279.app975260.Radio257933.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                //Nothing to do.
            } else if ("com.mivorio.dev665279.app975260.Radio257933.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf; only ERROR_EXPANDING acts, by hiding the
                // busy indicator.
                String status = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
                if (status!= null) {
                    PlaylistStatus editStatus = PlaylistStatus.valueOf(status);
                    switch (editStatus) {
                        case ERROR_EXPANDING:
                            //Playlist was not expanded.
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            break;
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
     * Compares the cache records of the owner's playlist items with the files on disk and with
     * what the player is doing, off the main thread. It returns whether anything changed, so
     * onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

        /**
         * Set by startCacheSync before execute.
         */
        Radio257933 owner;
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Object[] objects) {

            Playlist ownerPlaylist = owner.playlist;
            boolean updatesHappened = false;
            if (ownerPlaylist != null && owner.cacheService != null) {
                // Read once per run, so a change in network state during the loop has no effect
                // until the next sync.
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (owner.audioService != null) {
                    //Match the service's playing item up with the playlist and update the cache states.
                    boolean serviceHasThisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another playlist, serviceHasThisPlaylist is false, so
                    // none of the playing-item branches below run.
                    AudioItem playingItem = serviceHasThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistCount = owner.playlist.size();
                    // Each loop checks isCancelled, so a cancel from startCacheSync or onStop ends
                    // it at the next item.
                    for (int itemIndex = 0; itemIndex < playlistCount && !isCancelled(); ++itemIndex) {
                        AudioItem playlistItem = owner.playlist.getItem(itemIndex);
                        if (playlistItem != null) {
                            String itemUrl = playlistItem.uri;
                            boolean isPlayingThisItem = playlistItem.isSameAs(playingItem);
                            if (owner.cacheService.isTracked(itemUrl)) {
                                CacheItem downloadInfo = owner.cacheService.getItem(itemUrl);

                                // A saved record whose file is gone is marked unsaved. A
                                // DOWNLOADED record that is not marked saved becomes saved if its
                                // file exists, or goes back to NONE if it does not.
                                if (downloadInfo.saved) {
                                    //Verify the downloaded file still exists.
                                    if (!owner.isCachedFilePresent(downloadInfo.fileName)) {
                                        owner.cacheService.setItemSaved(itemUrl, false);
                                        updatesHappened = true;
                                    }
                                } else if (downloadInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (owner.isCachedFilePresent(downloadInfo.fileName)) {
                                        owner.cacheService.setItemSaved(itemUrl, true);
                                    } else {
                                        owner.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    updatesHappened = true;
                                }

                                CacheItem.CacheState downloadState = downloadInfo.state;
                                // Queued items start downloading when the network allows it. A
                                // record left in PLAYING or STREAMING for a track the service is
                                // not playing from this list is set to STOPPED.
                                if (downloadAllowed && downloadState == CacheItem.CacheState.QUEUED) {
                                    //Live streams are not downloaded.
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        owner.cacheService.downloadFile(playlistItem.uri);
                                    }
                                } else if ((downloadState == CacheItem.CacheState.PLAYING || downloadState == CacheItem.CacheState.STREAMING)
                                        && (!serviceHasThisPlaylist || !isPlayingThisItem)) {
                                    owner.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    updatesHappened = true;
                                }
                            }

                            //Make the cache item reflect the actual playback state of the current audio.
                            if (serviceHasThisPlaylist && isPlayingThisItem) {
                                CacheItem.CacheState newState;
                                if (owner.audioService.isPlaying()) {
                                    newState = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                owner.cacheService.setItemStatus(itemUrl, newState);
                                updatesHappened = true;
                            }
                        }
                    }
                } else {
                    //Without the service, only verify the downloaded files.
                    int playlistCount = owner.playlist.size();
                    for (int itemIndex = 0; itemIndex < playlistCount && !isCancelled(); ++itemIndex) {
                        AudioItem playlistItem = owner.playlist.getItem(itemIndex);
                        if (playlistItem != null) {
                            String itemUrl = playlistItem.uri;
                            if (owner.cacheService.isTracked(itemUrl)) {
                                CacheItem downloadInfo = owner.cacheService.getItem(itemUrl);
                                if (downloadInfo.saved) {
                                    if (owner.isCachedFilePresent(downloadInfo.fileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setItemSaved(itemUrl, false);
                                } else {
                                    if (downloadInfo.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (owner.isCachedFilePresent(downloadInfo.fileName)) {
                                        owner.cacheService.setItemSaved(itemUrl, true);
                                    } else {
                                        owner.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                updatesHappened = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            // Boxed for the AsyncTask result type.
            return Boolean.valueOf(updatesHappened);
        }

        @Override
        protected final void onPostExecute(Boolean updated) {
            // Runs on the main thread. The list is redrawn only when the task was not cancelled,
            // something changed and the view still exists.
            if (!isCancelled() && updated && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
