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
 * Serves as click listener for the control buttons and is passed three times to the
 * PlaylistAdapter constructor in refreshList, covering the adapter's item-click and track-menu
 * callbacks.
 */
public class Radio257881 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackMenuListener {
    /**
     * Taken from the binder's serviceRef in serviceConnection and null until that callback runs,
     * so each control path checks it first; onServiceDisconnected leaves it set, and onDestroy
     * clears it.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection; the download, cancel, progress and delete actions call it directly
     * when set, and most of them otherwise fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * The list shown and handed to the service; replaced as a whole by the PlaylistManager
     * broadcasts, or by the service's own instance when onServiceConnected finds that the two are
     * the same playlist.
     */
    private Playlist playlist;
    /**
     * Track position waiting for a permission answer, paired with permissionRequestCode; -1 means
     * nothing is pending, and denials, cancels and completions reset both to -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Kept so showToast can change the text of one toast instead of queuing a new toast for each
     * quick tap on the shuffle or repeat indicator.
     */
    private Toast toast = null;
    /**
     * True from cacheConnection's connect callback until onStop or a disconnect; onStart binds the
     * cache service only while it is false.
     */
    private boolean cacheBound;

    /**
     * Preferences file holding the shuffle and repeat modes; the list scroll position and playback
     * state go to getPreferences, which is a separate per-activity file.
     */
    private final static String PREFS_FILENAME = "com.mivorio.dev665279.app975260.AudioActivity";
    private final static String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private final static String PREF_REPEAT_MODE = "REPEAT_MODE";

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * At most one sync runs per activity: startCacheSync cancels the previous task before
     * replacing it, and onStop cancels the current one.
     */
    private CacheSyncTask syncTask;
    private CacheLoader cacheObserver;

    private int toolbarColor;
    /**
     * Replaced by applyThemeColor before the controls are tinted; themeAccentColor is derived from
     * it there.
     */
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;
    /**
     * serviceBound is set by the connection callback, while bindRequested marks a bindService call
     * still waiting for it, so repeated onStart calls do not bind twice; onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Feature switches for the context menu: onCreateTrackMenu adds the ringtone, notification,
     * alarm and share entries only when the matching flag is true, and onContextItemSelected
     * checks the flag again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar menu.
     */
    private boolean shareMenuVisible = true;

    private static boolean parentReachable = true;
    /**
     * Static, so one helper is shared by all instances of this activity; isParentReachable asks it
     * with the key "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Inflated each time onCreateDialog builds dialog 2, and kept so onPrepareDialog can fill its
     * rows and onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * 1, 2 or 3 for ringtone, notification or alarm sound; the same value is the request code of
     * the storage permission request, so onRequestPermissionsResult can tell which sound type was
     * asked for. -1 means none.
     */
    private int permissionRequestCode = -1;

    /**
     * Visibility the time text gets on the next blink tick; flipped after each tick.
     */
    private boolean titleBlinkOn = false;
    private TextView timeText;
    private TextView titleText;

    /**
     * Created with the activity on the main thread, so runnables posted to it from other threads
     * run there.
     */
    private final Handler handler = new Handler();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257881_activity_title);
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles taps on the control bar. Play, pause and stop are sent to the service as
     * started-service intents, and each is ignored until the service is set.
     */
    @Override
    public void onClick(View v) {
        if (null != v) {
            int id = v.getId();
            if (id == R.id.play) {
                // The service receives this activity's playlist before the play action, and the
                // intent carries the playlist's current index, or 0 without a playlist, so
                // playback starts at the highlighted row.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    if (playlist != null) {
                        intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", playlist.getCurrentIndex());
                    } else {
                        intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", 0);
                    }
                    intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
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
            } else if (id == R.id.prev) {
                // When the service plays this same playlist it moves to the other track itself;
                // otherwise only the local cursor moves and the list redraws, so the highlighted
                // row changes without starting playback.
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles by the mode getPlaylistMode reports, which prefers the saved preference:
                // SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
                Playlist.ShuffleMode mode;
                mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode;
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the mode
                // reads as OFF every time, so each tap sets ONE_TRACK again on the service and in
                // the preferences.
                mode = null != playlist && null != playlist.repeatMode ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Negative positions are ignored; any other position goes to playTrack, which checks it
     * against the adapter before playing.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);

        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * Encodes the action in the menu group id and the track position in the item id, which
     * onContextItemSelected decodes: group 6 is track info, 1 ringtone, 2 notification sound, 3
     * alarm sound and 4 share. An invalid position leaves the menu empty.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu ctxMenu, int position) {
        AudioItem item = null;
        if (null != playlist && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            // Track info is offered only for a row with an item; without one the header falls back
            // to a generic title.
            if (null != item) {
                ctxMenu.setHeaderTitle(item.title);
                ctxMenu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                ctxMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, the same check startSetRingtone makes
            // before setting a ringtone.
            if (ringtoneEnabled && hasPhoneService()) {
                ctxMenu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                ctxMenu.add(2,
                        position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                ctxMenu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                ctxMenu.add(4,
                        position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Return from the system write-settings screen opened by requestWriteSettingsPermission. The
     * grant is read from canWriteSettings rather than resultCode; when granted and a request is
     * still pending it continues to the storage permission step, otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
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
     * Items handled here set processed and return true; anything else, including an unmatched id,
     * goes to super and returns its answer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            default:
                break;
            case R.id.refresh: {
                // Saves the list position first, then rebuilds the playlist from its resource
                // arrays; the spinner runs until the PLAYLIST_EXPANDED or expansion error
                // broadcast stops it.
                savePlaybackState();
                expandPlaylist();
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                processed = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }
            // The shuffle entries change the mode without a toast but leave processed false, so
            // the item still reaches super afterwards.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries need a playlist; without one nothing changes and the item is
                // passed on to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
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
            // Stop counts as handled even when the service is not set and nothing is sent.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            case R.id.share:
                // The share text is picked in order: the service's now-playing text unless it is
                // the no_track string, with the URI of a remote current item appended; else the
                // local current item formatted by getNowPlayingText; else a listening_to text
                // naming the app. A remote item with URI U and now-playing text T gives the
                // listening_to text of T, a space, then U.
                if (true) {
                    String shareText = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String statusText = audioService.getNowPlayingText();
                        if (statusText != null && statusText.length() > 0
                                && !statusText.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, statusText);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText = shareText + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = getNowPlayingText(currentItem);
                    }
                    if (shareText.length() == 0) {
                        shareText = getString(R.string.listening_to,
                                AppInfo.getAppName(this, appNameId));
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(intent);
                    processed = true;
                }
                break;
        }
        if (!processed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Loads the banner into the content ad area once the base class signals the delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentLayout);
    }

    /**
     * The refresh item is kept only while needRefresh is set; its reference is stored so the
     * spinner methods can expand or collapse it, and a spinner requested before the menu existed
     * starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater infl = getMenuInflater();
        infl.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (null != shareItem) {
                shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareItem) {
                    shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            MenuItem refreshItem = menu.findItem(R.id.refresh);
            this.refreshMenuItem = refreshItem;
            if (this.startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(infl, menu, false);
    }

    /**
     * Cancels any running track-info fetch so its result is no longer delivered to this activity,
     * and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (null != pendingTask) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the list scroll position and playback state on every pause, with a synchronous commit.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedForConfigChange = false;
    }

    private boolean retainedForConfigChange;

    /**
     * Sets the flag while the activity is being recreated for a configuration change; onPause
     * clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Scroll offset of the track-info dialog; saved while the dialog is showing and applied by a
     * posted scrollTo when the dialog is prepared.
     */
    int trackInfoScrollY;

    /**
     * Texts of the track-info dialog, filled by setTrackInfo and saved in instance state so
     * onPrepareDialog can rebuild the dialog after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; saved as a parcelable so a recreated activity can start
     * the fetch again when the progress dialog is prepared.
     */
    AudioItem pendingItem;
    /**
     * Background fetch for pendingItem; cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask pendingTask;
    /**
     * URL compared by isNewBadUrl before a stream info request; volatile, so a write from any
     * thread is seen by the next read.
     */
    volatile String lastBadUrl;

    /**
     * Lowercased by getEventName into "radio_event".
     */
    private final static String RECEIVER_SUFFIX = "Radio";

    /**
     * Dialog 2 shows track info and dialog 3 is the progress dialog shown while that info is
     * fetched; other ids go to super. onPrepareDialog fills both each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(Radio257881.this);
                // Inflated without a parent because the AlertDialog takes it as its content view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {
                                      // Clearing the flag on OK and on cancel keeps
                                      // onSaveInstanceState from recording the dialog as open.
                                      showingTrackInfo = false;
                                  }
                              }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                  @Override
                                  public void onCancel(DialogInterface dialog) {
                                      showingTrackInfo = false;
                                  }
                              }
                        )
                        .create();
                break;
            }
            case 3: {
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Stops the fetch and removes dialog 3, so the next showDialog(3)
                                // builds a fresh one; when no task is running the dialog is only
                                // cancelled.
                                if (null != pendingTask) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                dialog = dlg;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * "Radio" lowercased and joined with "_event", giving "radio_event".
     */
    private String getEventName() {
        return RECEIVER_SUFFIX.toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, passing
     * maxAgeMilliseconds as the maximum age of that file. The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes the receiver expand
     * the playlist from resources instead.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257881.PlaylistManager.action.LOAD", null, this, Radio257881_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257881_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager service. The settings template
     * built here goes into the static setLastPlaylist slot before the service starts, the service
     * is told to save the result after expanding, and PLAYLIST_EXPANDED ends the spinner started
     * below.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257881.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257881_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio257881/radio_playlist_975260_665279_257881";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // Class name as id, the same id onCreate gives a playlist built directly from resources.
        builder.id = getClass().getName();
        Playlist selectedPlaylist = builder.build();
        Radio257881_PlaylistManager.setLastPlaylist(selectedPlaylist);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257881_track_files);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257881_track_titles);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257881_track_descriptions);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257881_track_types);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257881_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Fills the manager's static slot with the current playlist before the save request starts,
     * the same hand-over expandPlaylist uses.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257881.PlaylistManager.action.SAVE", null, this, Radio257881_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257881_playlist.json");
        Radio257881_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Binds the current playlist to the list, restores the saved scroll position and performs the
     * one-time autoplay. Autoplay goes to autoPlayTrack when an intent asked for it, else to track
     * 0 on a first run, and only when the service is stopped or paused on a different playlist; &&
     * binds before ||, so a service paused on this same playlist is left alone.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio257881));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (null != prefs) {
            // Row saved by savePlaybackState; 0 when none was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (null != playlist && null != audioService) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // Cleared after one attempt, so later refreshes such as a playlist reload do not
                // replay the track.
                autoPlayTrack = -1;
            } else {
                // Nothing was requested; autoPlayFromStart is already false on this path.
                if (!autoPlayFromStart) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFromStart = false;
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible and the layout manager
     * reports -1, together with the playlist's playback state name and current index.
     */
    private void savePlaybackState() {
        if (null != layoutManager) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putInt("listIndex", firstVisible);
                    if (null != playlist) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The saved preference wins; without one the local playlist's mode is returned, then the
     * service's, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String savedMode = getPrefs().getString(PREF_PLAYLIST_MODE, null);
        if (null != savedMode) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (null == mode) {
            if (null != playlist) {
                return playlist.shuffleMode;
            }
            if (null != audioService) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be the same
     * object, then saves it and shows the message if one is given; the options menu passes null,
     * so those changes show no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (null != playlist) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (null != audioService) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its setter, then the local playlist and the preference are
     * updated, and the message shown if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (null != audioService) {
            audioService.setRepeatMode(mode);
        }
        if (null != playlist) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Creates the shared toast on first use with empty text; later calls only swap the text and
     * show it again.
     */
    private void showToast(String message) {
        if (null != message && message.length() > 0) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Ends a track-info fetch with the StreamInfo to show; onPrepareDialog(3) also calls it
     * directly with an empty one. The pending fields are cleared at once, so a recreation from
     * here on does not fetch again, and the dialog work is posted to the main thread to run after
     * the current call returns.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    // Must be set before showDialog(2), because onPrepareDialog fills the view
                    // only while this flag is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Builds the dialog texts. For a StreamInfo other than the StreamInfo.empty() instance, a
     * station title "Station" and song "Song" give "Station", an empty line, then "Song", and the
     * server block lists online status, current and unique listeners, peak, maximum and bitrate on
     * separate lines.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        if (null != info && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            // Without stream data only the item title is shown and the server section stays
            // hidden.
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always cleared here, so their rows stay hidden for these
        // items.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Fills dialog 2 from the saved texts, or starts the fetch behind dialog 3, each time either
     * is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Track info dialog
            case 2: {
                // Each optional row below shows its heading, divider and value together when its
                // text is non-empty, and hides all three otherwise, so no empty heading appears.
                if (showingTrackInfo && null != trackInfoView) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (null != textView) {
                        // A missing or empty title shows the track_has_no_title text instead.
                        if (null != trackInfoTitle && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = null;
                    View line = null;
                    TextView valueView = null;
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != valueView) {
                            valueView.setText(trackInfoArtist);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != valueView) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != valueView) {
                            valueView.setText(trackInfoAlbum);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != valueView) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (null != trackInfoYear && trackInfoYear.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != valueView) {
                            valueView.setText(trackInfoYear);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != valueView) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != valueView) {
                            valueView.setText(trackInfoShoutcast);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != valueView) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != valueView) {
                            valueView.setText(trackInfoDescription);
                            valueView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (null != scrollView) {
                                // The scroll is posted to the scroll view, so it runs on a later
                                // pass of the main thread after the new text has been set.
                                scrollView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                                );
                            }
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != valueView) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Progress for getting track info
            case 3: {
                // Picks the fetch by item kind: live streams get a StreamInfoTask, asset files a
                // MetadataTask on an opened file descriptor, and other items a RemoteInfoTask on
                // their URI. Each stores its task in pendingTask so cancelling the progress dialog
                // can stop it.
                AudioItem item = pendingItem;
                if (null != item) {
                    if (item.type.isLiveStream()) {
                        // True for a non-null URL that differs from lastBadUrl; for a null URL or
                        // the last bad one, empty info is shown at once instead of querying the
                        // server.
                        boolean autoShowStreamInfo = isNewBadUrl(item.uri);
                        if (autoShowStreamInfo) {
                            pendingItem = item;
                            Radio257881DownloadListener streamCB = new Radio257881DownloadListener(this, item);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamCB);
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            StreamInfo info = StreamInfo.empty();
                            showTrackInfo(item, info);
                        }
                    } else {
                        pendingItem = item;
                        Radio257881InfoListener callback = new Radio257881InfoListener(this, item);
                        if (item.isAsset()) {
                            MetadataTask task = new MetadataTask(callback);
                            pendingTask = task;
                            try {
                                String filePath = item.uri;
                                // Asset paths are relative to the playlist folder when it has one,
                                // so folder "music" and uri "a.mp3" open "music/a.mp3".
                                String folder = null != playlist ? playlist.folder : null;
                                if (null != folder && !"".equals(folder)) {
                                    filePath = folder + "/" + filePath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filePath);
                                task.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch(IOException ioe) {
                                // An asset that cannot be opened clears the pending fetch and
                                // posts Radio257881ResetTask for the item.
                                ioe.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (null != handler) {
                                    Runnable runnable = new Radio257881ResetTask(this, item);
                                    handler.post(runnable);
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            pendingTask = task;
                            String url = item.uri;
                            task.execute(new String[]{url});
                        }
                    }
                } else {
                    // With no item to fetch, the failure runnable is posted instead.
                    if (null != handler) {
                        Runnable runnable = new Radio257881FailureTask(this);
                        handler.post(runnable);
                    }
                }
                break;
            }
        }
    }

    /**
     * True while dialog 2 is open; saved in instance state, and onCreate uses it to load the
     * playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;

    /**
     * A null URL is never new; any other URL is new unless it equals lastBadUrl.
     */
    private boolean isNewBadUrl(String baseUrl) {
        return baseUrl != null && !baseUrl.equals(lastBadUrl);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    int appNameId = -1;

    /**
     * Sets up the views, restores dialog state, decides on autoplay and gets the playlist, either
     * built at once or requested from the manager service. Service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Radio257881_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (null != viewStub) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id the inflated layout declares instead of replacing it with an
            // inflated id from the stub.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (null == inflatedView) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons come from the inflated controls layout, so these lookups must follow the
        // stub inflation above.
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
        // Declares that adapter changes do not alter the RecyclerView's own size, so it skips
        // relayout of itself on updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean hasPendingItem = false;

        // Restores state saved by onSaveInstanceState; a restored pendingItem marks an interrupted
        // track-info fetch, which onPrepareDialog(3) starts again when the progress dialog is
        // restored.
        if (null != savedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean(PROP_SHOWING_TRACK_INFO);

            lastBadUrl = savedInstanceState.getString(PROP_LAST_BAD_7_HTML);
            pendingItem = savedInstanceState.getParcelable(PROP_GETTING_TRACK_INFO);
            if (null != pendingItem) {
                hasPendingItem = true;
            }

            trackInfoTitle = savedInstanceState.getString(PROP_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(PROP_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(PROP_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(PROP_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(PROP_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(PROP_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(PROP_TRACK_INFO_SCROLL_Y, 0);

            // The control bar title is restored at once, before the service reports in.
            statusText = savedInstanceState.getString(PROP_TRACK_TITLE);
            if (null != statusText) {
                setTrackTitle(statusText);
            }

            boolean temp = savedInstanceState.getBoolean(PROP_START_PROGRESS_WHEN_READY);
            startProgressWhenReady = temp;

            temp = savedInstanceState.getBoolean(PROP_NEED_REFRESH_ACTION);
            needRefresh = temp;

            temp = savedInstanceState.getBoolean(PROP_PLAYLIST_IS_EXPANDABLE);
            playlistExpandable = temp;
        }

        boolean firstRun = false;
        Intent intent = getIntent();
        boolean launchFromNotification = false;
        if (null != intent) {
            // Read only on a fresh start, so a rotation does not replay the requested track; -1
            // means none.
            autoPlayTrack = null == savedInstanceState ? intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) : -1;
            launchFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh launch that did not come from the notification plays from track 0 once list and
        // service are ready; a notification launch leaves current playback alone.
        firstRun = savedInstanceState == null && !launchFromNotification;
        autoPlayFromStart = firstRun;

        // With the manager idle, an expandable playlist is loaded from its saved file, and a fixed
        // one is built from the resource arrays and shown at once. When the manager is already
        // busy, its broadcast delivers the playlist; the flags are then recomputed only on a fresh
        // start, since a recreated activity restored them above.
        if (!Radio257881_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257881_track_types, R.array.Radio257881_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 0 when a track-info dialog or fetch is being restored, otherwise 86400000 ms,
                // which is 24 hours.
                long maxAgeMilliseconds = showingTrackInfo || hasPendingItem ? 0 : 86400000;
                loadPlaylist(maxAgeMilliseconds);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio257881/radio_playlist_975260_665279_257881";
                builder = builder.fromResources(this, R.array.Radio257881_track_files, R.array.Radio257881_track_titles, R.array.Radio257881_track_descriptions, R.array.Radio257881_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                this.playlist = builder.build();
                refreshList();
            }
        } else {
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257881_track_types, R.array.Radio257881_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio257881_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Volume keys then adjust the music stream used for playback.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColor derive the color from the toolbar theme.
        applyThemeColor(-1);
    }

    private int displayRotation = -1;

    /**
     * Checks in turn for mounted external storage, a playlist, an item at pos, a non-stream item
     * and, for ringtones, a phone; the first failing check shows a long toast. Passing all of them
     * starts SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     */
    private void startSetRingtone(int pos, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast toast = Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Without phone service there is nothing to set a ringtone for.
                        Toast toast = Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                        Toast toast = Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG);
                        toast.show();
                }
            } else {
                        Toast toast = Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts; any value other than the
     * three types throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
    }

    /**
     * Second step after write-settings access: type and pos are stored first so an asynchronous
     * answer can resume. Without storage permission a rationale dialog or the system prompt is
     * shown with type as request code; with it the sound is set at once, e.g. type 2 and pos 5
     * call startSetRingtone(5, TYPE_NOTIFICATION), and the pending pair is cleared.
     */
    private void setRingtoneWithPermission(int type, int pos) {
        permissionRequestCode = type;
        pendingTrackIndex = pos;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String confirmMessage = getString(R.string.file_save_permission_request);
                showConfirmDialog(confirmMessage, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Uses the stored field as request code, which holds the
                                        // type recorded on entry unless a later request replaced
                                        // it.
                                        ActivityCompat.requestPermissions(Radio257881.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                    } break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                    }break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Request codes 1-3 map to ringtone, notification and alarm sounds.
            switch (type) {
                default:
                    break;
                case 1: {
                    startSetRingtone(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    startSetRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    startSetRingtone(pos, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Resumes after the storage permission prompt. An empty grantResults, which Android delivers
     * when the prompt is interrupted, counts as a denial. The pending pair is cleared for every
     * request code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
            {
                if (0 < grantResults.length && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (0 < grantResults.length && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (0 < grantResults.length && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed: status EXPANDED expands again from resources and
     * returns, SAVED reloads the saved file with a 24-hour maximum age, and other statuses change
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio257881_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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

    /**
     * Saves what onCreate reads back. The dialog scroll offset is taken from the view only while
     * dialog 2 is showing; otherwise it is not stored and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only while a fetch is running, so getParcelable returns null in onCreate
        // otherwise.
        if (null != pendingItem) {
            outState.putParcelable(PROP_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(PROP_LAST_BAD_7_HTML, lastBadUrl);
        outState.putBoolean(PROP_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && null != trackInfoView) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(PROP_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(PROP_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(PROP_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(PROP_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(PROP_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(PROP_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(PROP_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(PROP_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(PROP_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(PROP_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(PROP_TRACK_TITLE, statusText);
    }

    /**
     * Binds the services and registers the three local receivers each time the activity becomes
     * visible, matching the release in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // START action with player type 3; BIND_AUTO_CREATE creates the service if needed, and
            // bindRequested stays set until onStop so another onStart does not bind again.
            Intent intent = new Intent("com.mivorio.dev665279.app975260.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Bound on each onStart while cacheBound is still false.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null; onStop unregisters and clears
        // each field, so registration happens once per visible period.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (null != audioReceiver) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.Radio257881.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257881.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257881.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257881.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // With a service reference from an earlier connection the controls refresh now; before the
        // first connection this does nothing and onServiceConnected calls it instead.
        updateProgressDisplay();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then stops
     * the cache sync, unbinds both services and unregisters the receivers. Dropping titleText and
     * seekBar makes the next lookups find them again, and the progress updater is removed from the
     * time text.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio257881_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (null != syncTask) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (null != audioReceiver) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (null != setRingtoneReceiver) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (null != playlistReceiver) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        stopBlinking();
        if (null != timeText) {
            timeText.removeCallbacks(progressUpdater);
        }
        titleText = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * swatchColor -1 means no swatch, and the controls keep their background; the title color is
     * applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (null != controls) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Intent extra naming the track index to start playing when the activity is first created.
     */
    public final static String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * -1 means no request; cleared after the first attempt in refreshList or onServiceConnected.
     */
    private int autoPlayTrack = -1;
    /**
     * Set only on a fresh launch not coming from the notification; refreshList or
     * onServiceConnected, whichever finds both list and service ready, consumes it.
     */
    private boolean autoPlayFromStart;
    /**
     * True when the resource playlist is expanded by the manager service rather than built
     * directly.
     */
    private boolean playlistExpandable;
    /**
     * Instance state keys; onSaveInstanceState and onCreate must use the same ones.
     */
    private static final String PROP_TRACK_TITLE = "StatusText";
    private static final String PROP_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String PROP_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String PROP_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String PROP_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String PROP_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String PROP_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String PROP_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String PROP_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String PROP_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String PROP_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String PROP_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String PROP_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PROP_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Null until the menu is built, and whenever the refresh item is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was requested before the refresh item existed; onCreateOptionsMenu starts
     * it then.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the menu; saved in instance state.
     */
    private boolean needRefresh;

    /**
     * The spinner is the refresh item's expanded action view; without the item the request is
     * remembered in startProgressWhenReady.
     */
    private void startRefreshSpinner() {
        MenuItem item = refreshMenuItem;
        boolean pending;
        if (null != item) {
            android.support.v4.view.MenuItemCompat.expandActionView(item);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Collapses the spinner if the item exists and forgets any deferred request.
     */
    private void stopRefreshSpinner() {
        MenuItem item = refreshMenuItem;
        if (null != item) {
            android.support.v4.view.MenuItemCompat.collapseActionView(item);
        }
        startProgressWhenReady = false;
    }

    /**
     * First step for setting a sound: stores the request, then asks the user to open the system
     * write-settings screen for this package. That screen is started with request code 50 and its
     * answer arrives in onActivityResult; declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int pos) {
        permissionRequestCode = type;
        pendingTrackIndex = pos;
        String confirmMessage = getString(R.string.write_settings_permission_request);
        showConfirmDialog(confirmMessage,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data URI is "package:" followed by PACKAGE_NAME, which
                                // selects this app on the settings screen.
                                intent.setData(Uri.parse("package:" + PACKAGE_NAME));
                                startActivityForResult(intent, PERMISSION_REQUEST_CODE);
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * with back goes to cancelListener.
     */
    private void showConfirmDialog(String confirmMessage, DialogInterface.OnClickListener dialogClickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog dlg = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(confirmMessage)
                .setPositiveButton(android.R.string.ok, dialogClickListener)
                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dlg.show();
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports no phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * -1 derives the text color from the toolbar_theme attribute; if that attribute resolves to 0,
     * themeColor keeps its current value. The accent color comes from the same theme with
     * themeColor as fallback, and themeColor tints the play, pause and stop icons and colors the
     * title and time text.
     */
    private void applyThemeColor(int appliedThemeColor) {
        int color = appliedThemeColor;
        if (color == -1) {
            int themeColorScheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeColorScheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeColorScheme));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        themeAccentColor = themeColor;
        int themeAccentColorScheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeAccentColorScheme != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeAccentColorScheme), themeColor);
        }

        View playView = (ImageView) findViewById(R.id.play);
        if (null != playView) {
            ((ImageView) playView).setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        View pauseView = (ImageView) findViewById(R.id.pause);
        if (null != pauseView) {
            ((ImageView) pauseView).setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        View titleView = findViewById(R.id.track_title);
        if (null != titleView) {
            ((TextView) titleView).setTextColor(themeColor);
        }
        View timeText = findViewById(R.id.time_current);
        if (null != timeText) {
            ((TextView) timeText).setTextColor(themeColor);
        }
        View stopView = (ImageView) findViewById(R.id.stop);
        if (null != stopView) {
            ((ImageView) stopView).setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks the cache records of the playlist's items against the files on disk, in place of a
     * check that is still running.
     */
    private void startCacheSync() {
        if (null != syncTask) {
            syncTask.cancel(true);
        }
        syncTask = new CacheSyncTask();
        // The task reads the activity's playlist and services through this field, so it is set
        // before execute.
        syncTask.activity = this;
        syncTask.execute();
    }

    /**
     * False when the cache service is not bound or the path is null or empty; otherwise the path
     * is resolved through getCachePath and checked on disk.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null
                && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Decodes the context menu: the item id is the track position and the group id the action.
     * Group 6 opens track info, groups 1 to 4 come from onCreateTrackMenu, and groups 11 to 19 run
     * download and playback actions; an unknown group reaches super through the inner switch, and
     * the other paths return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int pos = item.getItemId();
        if (pos != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                // The groups label lets an inner case leave both switches with break groups and
                // reach the final return true; a plain break in the inner switch reaches the
                // return true right after it.
                groups:
                switch (groupId) {
                    case 1: {
                        if (ringtoneEnabled) {
                            // Write-settings access is checked first; with it the storage
                            // permission step follows at once, without it the user is asked and
                            // the request resumes from onActivityResult.
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(1, pos);
                                return true;
                            }
                            requestWriteSettingsPermission(1, pos);
                            return true;
                        }
                        // A disabled feature still returns true without acting.
                        break;
                    }
                    case 2: {
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(2, pos);
                                return true;
                            }
                            requestWriteSettingsPermission(2, pos);
                            return true;
                        }
                        break;
                    }
                    case 3: {
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(3, pos);
                                return true;
                            }
                            requestWriteSettingsPermission(3, pos);
                            return true;
                        }
                        break;
                    }
                    case 4: {
                        if (shareEnabled) {
                            if (null != playlist) {
                                AudioItem selected = playlist.getItem(pos);
                                if (null != selected) {
                                    // Shares the long-pressed row, not the playing track.
                                    String shareText = getNowPlayingText(selected);
                                    if (shareText.length() == 0) {
                                        shareText = getString(R.string.listening_to,
                                                AppInfo.getAppName(this, appNameId));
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
                            if (null != intent) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    }
                    default: {
                        switch (groupId) {
                            // Download and play when ready
                            case 11: {
                                // Download, then play: a play intent for the service is wrapped in
                                // a PendingIntent and handed to the cache service with the
                                // download request. Live streams and items that are not
                                // downloadable are skipped.
                                if (null != playlist) {
                                    AudioItem selected = playlist.getItem(pos);
                                    if (null != selected && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                        // Each PendingIntent takes a fresh request code from
                                        // RequestCodes.next(); with flags 0, an equal intent under
                                        // the same code would make getService return the existing
                                        // PendingIntent.
                                        int playIntentRequestCode = RequestCodes.next();
                                        Playlist playingPlaylist = playlist;
                                        String title = selected.title;
                                        Intent playIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", pos);
                                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                                        if (null != playingPlaylist) {
                                            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID",
                                                    playingPlaylist.id);
                                        }
                                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio257881_PlaylistManager.getActionPrefix());
                                        if (null != title && !title.isEmpty()) {
                                            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", title);
                                        }
                                        // A fixed list is saved here, as the load intent reads its file.
                                        if (!playlistExpandable) {
                                            savePlaylist();
                                        }
                                        // The manager's load intent for the saved playlist file
                                        // travels inside the play intent as its own PendingIntent.
                                        Intent loadIntent = Radio257881_PlaylistManager.buildLoadIntent(this,
                                                "Radio257881_playlist.json");
                                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        PendingIntent playNow = PendingIntent.getService(this, playIntentRequestCode, playIntent, 0);
                                        if (null != playNow) {
                                            // With the cache service bound the download is queued
                                            // directly; otherwise the service is started with a
                                            // DOWNLOAD intent carrying the URI and the autoplay
                                            // PendingIntent. Both paths break out of the inner
                                            // switch and return true.
                                            if (null != audioCacheService) {
                                                audioCacheService.enqueueDownload(selected.uri, false, true, playNow);
                                                break;
                                            }
                                            Intent cacheIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", selected.uri);
                                            cacheIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", true);
                                            cacheIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT", playNow);
                                            startService(cacheIntent);
                                            break;
                                        }
                                        // Reached only when getService returned null.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            // Download only
                            case 12: {
                                // Download only, with the same eligibility check; the fallback
                                // intent sets AUTOPLAY to false.
                                if (null != playlist) {
                                    AudioItem selected = playlist.getItem(pos);
                                    if (null != selected && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                        if (null != audioCacheService) {
                                            audioCacheService.downloadFile(selected.uri);
                                            return true;
                                        }
                                        Intent cacheIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", selected.uri);
                                        cacheIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            case 13: {
                                // Cancelling needs the bound cache service; there is no intent
                                // fallback.
                                if (null != playlist && null != audioCacheService) {
                                    AudioItem selected = playlist.getItem(pos);
                                    if (null != selected) {
                                        audioCacheService.cancelDownload(selected.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            // Both groups play the long-pressed track.
                            case 14:
                            case 15: {
                                playTrack(pos);
                                break;
                            }
                            // Pause
                            case 16: {
                                // Pause and stop act only on the row the service is currently
                                // playing from this same playlist; autoplay is switched off before
                                // the action is sent.
                                if (null != audioService && null != playlist
                                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                break groups;
                            }
                            // Stop
                            case 17: {
                                if (null != audioService && null != playlist
                                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                break groups;
                            }
                            // Play from the beginning
                            case 18: {
                                // Restart from the beginning: the playing row has its service
                                // position reset, and the stored progress of the row is set to 0
                                // whenever the cache service is bound. The list redraws when
                                // something changed.
                                if (null != audioService && null != playlist) {
                                    boolean changed = false;
                                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        audioService.resetPosition();
                                        if (null != audioCacheService) {
                                            audioCacheService.setItemProgress(playlist.getUri(pos), 0);
                                        }
                                        changed = true;
                                    } else if (null != audioCacheService) {
                                        audioCacheService.setItemProgress(playlist.getUri(pos), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (null != adapter) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            }
                            // Delete cached file
                            case 19: {
                                // Deletes the cached file directly through the bound cache
                                // service, else through a DELETE intent.
                                if (null != playlist) {
                                    AudioItem selected = playlist.getItem(pos);
                                    if (null != selected) {
                                        if (null != audioCacheService) {
                                            audioCacheService.deleteCachedFile(selected.uri);
                                            return true;
                                        }
                                        intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", selected.uri);
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            default:
                                return super.onContextItemSelected(item);
                        }
                        String eventName = getEventName();
                        String activityTitle = getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (null != playlist) {
                // The local variable shadows the field, so the assignment below writes
                // this.pendingItem; onPrepareDialog(3) then starts the fetch for it.
                AudioItem pendingItem = playlist.getItem(pos);
                if (null != pendingItem) {
                    pendingItem.type.isLiveStream();
                    this.pendingItem = pendingItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the share text from the title and whichever of album, artist and year are
     * present. For example "Song", "A", "B" give "Song (A, B)", followed by a space and the URI
     * when it may be shared. Without a title the URI is used alone.
     */
    private String getNowPlayingText(AudioItem item) {
        String title = "";
        if (null != item) {
            String playingTitle = item.title;
            if (null != playingTitle && playingTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = null != album && album.length() > 0;
                boolean hasArtist = null != artist && artist.length() > 0;
                boolean hasYear = null != year && year.length() > 0;
                title = playingTitle;
                // Only the present parts go in the brackets, e.g. artist "B" and year "1999"
                // without an album give "Song (B, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                            title += year;
                    }
                    title += ")";
                }
                // Remote items get their URI appended after a space.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                // Without a title the URI alone is used; with an empty URI the title stays empty.
                String displayName = item.uri;
                if (null != displayName && displayName.length() > 0) {
                    title = item.uri;
                }
            }
        }
        // The result is formatted into the listening_to string, even when title is empty.
        return getString(R.string.listening_to, title);
    }

    /**
     * Connection to AudioService: takes the service from the binder, refreshes the controls,
     * blinks the time when paused on this playlist, reconciles the playlists and runs any pending
     * autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateProgressDisplay();
            if (null != audioService && isPlaybackActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (null != playlist && null != audioService) {
                Playlist playingPlaylist = audioService.getPlaylist();
                // An idle service takes this activity's playlist without starting it; when the
                // service already plays this playlist the activity adopts the service's instance
                // so both share the current index and state, and the adapter switches to it. A
                // different non-empty playlist in the service is left untouched.
                if (playingPlaylist == null || playingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(playingPlaylist)) {
                    playlist = playingPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.setPlaylist(playingPlaylist);
                    }
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds before ||: a track may start when the service is stopped, or paused on
                // another playlist; a service paused on this playlist, or playing anything, is
                // left alone.
                boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                // Mirrors refreshList: whichever of the two runs with both playlist and service
                // ready performs the autoplay, and both flags are cleared so it happens once.
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFromStart = false;
                } else if (autoPlayFromStart) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayFromStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * True when the service is set and its playlist is the same as the one shown, whether or not
     * it is playing; this decides whether controls and broadcasts concern this screen.
     */
    private boolean isPlaybackActive() {
        return (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Connection to the cache service: switches to the audio_cache.dat file, asks for this
     * screen's record file to be loaded, then checks the records against disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio257881_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Moves the local cursor first, so the row is highlighted even without a service. Playback
     * starts only when the adapter has an item at position and the service is set; the play intent
     * carries the position.
     */
    private void playTrack(int position) {
        if (null != playlist) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((null != adapter ? adapter.getItem(position) : null) != null && null != audioService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached view makes updateProgressDisplay look it up again and set the
            // new track's title.
            titleText = null;
            // With the connection lost but the old reference still set, the same intent is used to
            // bind again and the refresh waits for onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateProgressDisplay();
        }
    }

    /**
     * Does nothing unless this playlist is the service's. The title is set only while titleText is
     * null, after playTrack or onStop dropped it; a position of -1 shows 0:00.
     */
    private void updateProgressDisplay() {
        if (null != audioService && isPlaybackActive()) {
            if (audioService.hasTrack()) {
                if (null == titleText) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int playPos = audioService.getPosition();
                if (playPos != -1) {
                    setTimeText(TimeFormatter.format(playPos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    View timeText1 = timeText;
                    if (null != timeText1) {
                        // Removing before posting keeps a single pending update, one second later,
                        // while the service is playing.
                        timeText1.removeCallbacks(progressUpdater);
                        timeText1.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Exactly one of play and pause is visible when both exist; a playing service counts only when
     * it plays this playlist, so playback of another playlist shows the play button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Below API 23 no runtime grant is needed and the result is true; from API 23
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean retval  = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return retval;
    }

    /**
     * Hands the newly received playlist to the service while keeping its place. Callers set the
     * playlist field to target first, so a service playlist that matches neither it nor the same
     * playlist leaves the service unchanged. For the same playlist with different content, the
     * current index comes from the service's list unless it is -1 or no longer points at the
     * service's current item, in which case that item is looked up in target by item and then by
     * URI.
     */
    private void syncWithServicePlaylist(Playlist target) {
        if (audioService != null && target != null) {
            Playlist source = audioService.getPlaylist();
            if (null != source) {
                Playlist.ensureInitialized();
                if (!source.matches(playlist)) {
                    if (!source.isSameAs(target)) {
                        return;
                    }
                    int currentIndex = source.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(source.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem sourceTrack = audioService.getCurrentItem();
                        if (null != sourceTrack) {
                            // E.g. the service plays a track with URI U at index 4 of its old list
                            // and the reloaded list has U at index 2: indexOf or indexOfUri gives
                            // 2 and target's cursor moves there.
                            currentIndex = target.indexOf(sourceTrack);
                            if (currentIndex == -1) {
                                currentIndex = target.indexOfUri(sourceTrack.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (target.isValidIndex(currentIndex)) {
                        target.setCurrentIndex(currentIndex);
                    }
                }
                // Whenever the service has a playlist, its playback state is copied; the service
                // then gets target.
                target.playbackState = audioService.getState();
            }
            audioService.setPlaylist(target);
            audioService.playerType = 3;
        }
    }

    /**
     * Receives the playlist manager's results: a loaded or expanded playlist replaces the shown
     * one, a missing file starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean wasPlaying = false;
            if ("com.mivorio.dev665279.app975260.Radio257881.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, since it compares with the old
                // playlist: true when the service has no playlist or plays this one.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    wasPlaying = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio257881_PlaylistManager.getLastPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    // A received playlist always starts with repeat OFF, while shuffle comes from
                    // getPlaylistMode, read before the field changed.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshList();
                    // Runs only when the cache service is bound; otherwise cacheConnection starts
                    // the sync when it connects.
                    if (cacheBound) {
                        startCacheSync();
                    }

                    // The loaded playlist is written back at once, with its new modes.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateProgressDisplay();

                    if (null != audioService && isPlaybackActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev665279.app975260.Radio257881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: build the playlist from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev665279.app975260.Radio257881.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    wasPlaying = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio257881_PlaylistManager.getLastPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshList();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stops the spinner even when the manager delivered no playlist.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev665279.app975260.Radio257881.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev665279.app975260.Radio257881.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus stat = PlaylistStatus.valueOf(status);

                    switch (stat) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Used for the package URI of the write-settings screen.
     */
    private static final String PACKAGE_NAME = "com.mivorio.dev665279.app975260";

    /**
     * Looks the view up on first use, after onStop, or when an earlier lookup found nothing;
     * without the view the text is dropped.
     */
    private void setTimeText(String s) {
        if (timeText == null) {
                timeText = (TextView) findViewById(R.id.time_current);
            }
            if (timeText != null) {
                timeText.setText(s);
            }
    }

    /**
     * Toggles the time text each time the timer fires while paused; INVISIBLE keeps its space, so
     * the layout does not shift.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (null != timeText) {
                timeText.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    private void startBlinking() {
        if (null != titleBlinker) {
            titleBlinker.start();
        }
    }

    /**
     * Stops only when the time text exists, and leaves it visible.
     */
    private void stopBlinking() {
        if (null != titleBlinker && null != timeText) {
            titleBlinker.stop();
            timeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar, looked up on first use, and the time text.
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
     * statusText is kept even when the view is missing, because onSaveInstanceState stores it and
     * the receivers compare it with the no_track text.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(s);
        }
    }

    /**
     * Reposts itself every 1000 ms while the service reports playing and stops once it does not.
     * It posts on the seek bar when present and on the time text otherwise; onStop removes it from
     * the time text only.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (null != audioService) {
                if (seekBar != null) {
                    int playPos = audioService.getPosition();
                    if (playPos != -1) {
                        seekBar.setProgress(playPos);
                        setTimeText(TimeFormatter.format(playPos));
                    } else {
                        seekBar.setProgress(playPos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int playPos = audioService.getPosition();
                    if (playPos != -1) {
                        setTimeText(TimeFormatter.format(playPos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeText.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looked up by resetProgress and cleared in onStop; the progress paths skip it while null.
     */
    private SeekBar seekBar;

    /**
     * Request code for the write-settings screen, outside the 1 to 3 used for storage permission
     * requests.
     */
    private final static int PERMISSION_REQUEST_CODE = 50;
    /**
     * Current control bar title.
     */
    private String statusText;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent received) {
            String action = received.getAction();
            if (!"com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev665279.app975260.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Follows the service's broadcasts, ignoring all of them while the service plays another
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent received) {
            String action = received.getAction();
            if (!isPlaybackActive()) return;
            if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = received.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
                received.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);
                // State names must match AudioService.PlaybackState; an unknown name makes valueOf
                // throw IllegalArgumentException, and a missing extra a NullPointerException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Paused shows play and blinks the time; Stopped resets progress and clears a
                    // real title; Preparing shows the new title with zero progress; Playing
                    // refreshes the display and restarts the progress updater.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlinking();
                    }
                    break;
                    case Stopped:
                    {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                    case Preparing:
                    {
                        if (null != audioService) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                    }
                    break;
                    case Playing:
                    {
                        updateProgressDisplay();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    }
                    break;
                    default:
                        break;
                 }
                // The list redraws after every state change so row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action)) {
                if (null != seekBar) {
                    // A missing position extra counts as 0.
                    int playPos = received.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(playPos);
                    setTimeText(TimeFormatter.format(playPos));
                } else {
                    int playPos = received.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(playPos));
                }
            } else if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = received.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");
                String pendingTitle;
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    pendingTitle = nowPlayingText;
                    // When the service has stopped and a real title is still shown, the incoming
                    // text clears the title instead.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        pendingTitle = "";
                    }
                } else {
                    // An empty or missing text shows the no_track string.
                    pendingTitle = getString(R.string.no_track);
                }
                setTrackTitle(pendingTitle);
            } else if ("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action)) {
                String message = received.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
                if (null != message) {
                    // Errors replace the title with their message.
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent received) {
        }
    }

    /**
     * Reconciles cache records with files on disk and with playback, reading the activity's fields
     * from a background thread.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio257881 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            // Without a cache service there is nothing to check and the result is false.
            if (null != activity.playlist && null != activity.audioCacheService) {
                // Queued downloads start only when NetworkState allows downloading at this moment.
                boolean updateQueued = NetworkState.isDownloadAllowed();
                if (null != activity.audioService) {
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // playingItem is the service's current item only when it plays this playlist,
                    // else AudioItem.empty(), and each row is compared with it below.
                    AudioItem playingItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so a replaced or stopped sync ends
                    // early.
                    for (int pos = 0; pos < trackCount && !isCancelled(); pos++) {
                        AudioItem item = activity.playlist.getItem(pos);
                        if (item != null) {
                            String url = item.uri;
                            boolean isPlayingCurrentItem = item.isSameAs(playingItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cItem = activity.audioCacheService.getItem(url);
                                // A saved record whose file is gone is unmarked; a DOWNLOADED
                                // record becomes saved when its file exists and falls back to NONE
                                // when it does not.
                                if (cItem.saved) {
                                    if (!activity.cachedFileExists(cItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(url, false);
                                        changed = true;
                                    }
                                } else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(cItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cItem.state;
                                // With downloading allowed, QUEUED downloadable non-stream items
                                // start downloading; PLAYING or STREAMING records of any item that
                                // is not the service's current one become STOPPED.
                                if (updateQueued && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || !isPlayingCurrentItem)) {
                                    // Items no longer playing lose their playing state.
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's record follows the service: streaming, playing or
                            // paused; in any other state the record is left as it is.
                            if (isPlaying && isPlayingCurrentItem) {
                                CacheItem.CacheState s;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        s = CacheItem.CacheState.STREAMING;
                                    } else {
                                        s = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    s = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(url, s);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the disk checks run.
                    int trackCount = activity.playlist.size();
                    for (int pos = 0; pos < trackCount && !isCancelled(); pos++) {
                        AudioItem item = activity.playlist.getItem(pos);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cItem = activity.audioCacheService.getItem(url);
                                if (cItem.saved) {
                                    if (!activity.cachedFileExists(cItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(url, false);
                                        changed = true;
                                    }
                                } else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(cItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (null != activity.playlist) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The list redraws only when a record changed and the task was not cancelled.
            if (!isCancelled() && result && null != activity.recyclerView) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (null != adapter) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
