/*
 * Runs a radio playlist screen. A RecyclerView lists the audio items, a control bar plays, pauses
 * and stops them, and each row has a context menu. Playback runs in a bound AudioService and
 * download caching in a bound AudioCacheService. onCreate builds the playlist either straight from
 * resource arrays or by asking the playlist manager service to load or expand a saved file; the
 * result comes back as a local broadcast, and PlaylistManagerReceiver swaps it in, hands it to the
 * player and redraws the list. onStart binds both services and registers three receivers, and
 * onStop undoes that, so service references can be null at any time.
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

/**
 * Fields are read and written by lifecycle callbacks, dialog and menu handlers, broadcast
 * receivers and service-connection callbacks, all on the main thread, except
 * CacheSyncTask.doInBackground, which reads the playlist and both services from an AsyncTask
 * worker thread. Multi-step actions (track info, ringtone permission) keep their pending state in
 * fields, and the ones that must survive recreation go through onSaveInstanceState and onCreate.
 */
public class Radio257880 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * These values are used as context-menu group IDs, not item IDs: onCreateTrackMenu puts the
     * track position in the item ID and onContextItemSelected switches on the group. The ringtone,
     * notification and alarm IDs are also passed as permission request codes in
     * setSoundWithPermission and matched again in onRequestPermissionsResult, so changing one
     * changes which case handles the permission answer.
     */
    private static final int CONTEXT_MENU_RINGTONE_ID = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_ID = 2;
    private static final int CONTEXT_MENU_ALARM_ID = 3;
    private static final int CONTEXT_MENU_SHARE_ID = 4;
    private static final int CONTEXT_MENU_TRACK_INFO_ID = 6;

    /**
     * Download, playback, seek and delete groups are all handled in onContextItemSelected, keyed
     * by the same group-ID scheme as the constants above.
     */
    private static final int CONTEXT_MENU_ENQUEUE_DOWNLOAD_ID = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_ID = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_ID = 13;
    private static final int CONTEXT_MENU_PLAY_ID = 14;
    private static final int CONTEXT_MENU_PLAY_AS_STREAM_ID = 15;
    private static final int CONTEXT_MENU_PAUSE_ID = 16;
    private static final int CONTEXT_MENU_STOP_ID = 17;
    private static final int CONTEXT_MENU_SEEK_TO_START_ID = 18;
    private static final int CONTEXT_MENU_DELETE_ID = 19;

    /**
     * File name the playlist manager service reads and writes for this screen; it travels with
     * every LOAD, SAVE and EXPAND intent and is also used to build the reload intent attached to
     * auto-play downloads, so all of them must agree.
     */
    private static final String PLAYLIST_FILENAME = "Radio257880_playlist.json";

    /**
     * Cache file the cache service is switched to as soon as it connects; a second, separate name
     * is passed to requestLoad right after in cacheServiceConnection.
     */
    private static final String AUDIO_CACHE_FILE = "audio_cache.dat";

    /**
     * Keys for the saved-instance bundle. onSaveInstanceState writes them and onCreate reads them
     * back, so a renamed key silently loses that value across a rotation.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static boolean initialized = true;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a sound assignment. The two dialog IDs select the managed dialogs built in onCreateDialog
     * and filled in onPrepareDialog.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_IDENTIFYING_STREAM = 3;

    /**
     * -1 means the app-name resource has not been looked up yet; onCreate fills it from AppInfo,
     * and the share texts pass it to AppInfo.getAppName.
     */
    int appNameId = -1;
    /**
     * The sound menu ID and track position of a ringtone, notification or alarm request waiting on
     * a permission. Both are -1 when nothing is pending; they are set before any confirm dialog or
     * permission request and reset on every outcome path, grant or refusal.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Static, so one helper is shared by every instance; isParentReachable queries it with a fixed
     * key.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private String statusText;
    /**
     * Replaced by applyColors during onCreate and again when the toolbar swatch arrives; the
     * initial value only matters before then.
     */
    private int textColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBinding is set when bindService is issued and serviceBound when the connection
     * callback arrives. onStart tests both, so it does not issue a second bind while one is still
     * in flight; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for track menus: onCreateTrackMenu adds an entry only when its flag is set,
     * and onContextItemSelected re-checks the same flag before acting. shareMenuEnabled separately
     * decides whether the options menu keeps its share item.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareTrackEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean cacheServiceBound;
    private boolean retainingInstance;
    /**
     * True when the resource arrays describe a playlist the manager can expand. It decides whether
     * onRestart and onStop talk to the playlist manager, and it is saved across recreation because
     * onCreate does not recompute it while the manager is busy.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. Whichever of refreshList
     * or onServiceConnected first has both a playlist and a connected service gets one chance to
     * start track 0, then clears it.
     */
    private boolean autoStartPending;
    /**
     * Set when refresh progress was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the progress once it has captured the item.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; saved across recreation with the other
     * flags.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread. Used to move dialog work out of
     * lookup-task callbacks and out of onPrepareDialog, letting it run after the current callback
     * returns.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Cached view lookups. setTrackTitle, setTimeText and updatePlayButtons fill them lazily;
     * onStop and playTrack null some of them so the next update looks the view up again.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; null before the first
     * connection, and every use in this class checks for that.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects. Calls that need it either check for null or fall back
     * to sending a start-service intent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    protected RecyclerView recyclerView;
    private CacheLoader cacheLoader;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * At most one sync task is kept: startCacheSync cancels the previous one before starting a new
     * one, and onStop cancels the current one.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The refresh item captured in onCreateOptionsMenu, or null when the menu has not been built
     * or refresh was removed; startRefreshProgress and stopRefreshProgress act on it.
     */
    private MenuItem refreshItem;
    /**
     * The playlist shown by this screen. It is replaced as a whole when the manager broadcasts a
     * load or expansion, and in onServiceConnected when the service already holds the same
     * playlist, after which both refer to one shared object.
     */
    private Playlist playlist;
    /**
     * Track index from the launch intent's AutoPlayTrack extra on a fresh launch, otherwise -1;
     * consumed once by refreshList or onServiceConnected.
     */
    private int autoPlayTrack = -1;

    private int toolbarColor;
    protected LinearLayoutManager layoutManager;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257880_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A defaultColor of -1 leaves the controls background unchanged. applyColors still runs with
     * the toolbar text color; if that is also -1, applyColors derives the color from the toolbar
     * theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultColor, int toolbarTextColor) {
        if (defaultColor != -1) {
            toolbarColor = defaultColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(toolbarTextColor);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Lower-cases the fixed prefix and appends a suffix, giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Return point from the system write-settings screen. If writing is now allowed and a sound
     * request is pending, it resumes through setSoundWithPermission, which still has to pass the
     * storage permission check. If writing is still refused, the pending request is dropped. super
     * runs for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Clicks from the control bar and the shuffle and repeat indicators. Play, pause and stop are
     * sent to the service as start-service intents built from the connected service's own action
     * strings and class, so before the service connects those clicks do nothing.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (this.audioService != null) {
                        // Handing over the playlist first makes the service play this screen's
                        // list at the playlist's current index, or at 0 when there is no playlist.
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 3;
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                        this.startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (this.audioService != null) {
                        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (this.audioService != null) {
                        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case R.id.prev:
                    // When the service is playing this very playlist, prev and next are sent to it
                    // so it moves and plays. Otherwise only the local current index moves and the
                    // list is redrawn to mark the new row; nothing starts playing.
                    if (this.isPlayingThisPlaylist()) {
                        Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else {
                        if (this.playlist != null) {
                            this.playlist.previous();
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (this.isPlayingThisPlaylist()) {
                        Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else {
                        if (this.playlist != null) {
                            this.playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // The current mode comes from getShuffleMode, which prefers the saved
                    // preference over the playlist's own field, so the toggle follows what was
                    // last chosen even after the playlist is replaced.
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF, applying the new mode to service and playlist and showing a toast.
                case R.id.indicator_repeat:
                    // The current repeat mode of this screen comes from its playlist, or OFF without one
                    switch (this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * The item ID carries the track position and the group ID the action. An item ID of -1 is not
     * a track-menu entry, and an unknown group is not one of these actions; both go to super.
     * Every handled group returns true, even when its checks made it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case CONTEXT_MENU_TRACK_INFO_ID:
                // The item is stored before showDialog because onPrepareDialog for the identifying
                // dialog reads pendingTrackInfoItem to start the lookup.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        this.pendingTrackInfoItem = audioItem;
                        this.showDialog(DIALOG_IDENTIFYING_STREAM);
                    }
                }
                break;
            case CONTEXT_MENU_RINGTONE_ID:
                // Write-settings access is checked first (needed only from API 23 on, per
                // canWriteSettings); setSoundWithPermission then checks the storage permission and
                // applies the sound. Without write-settings access the user is sent to the system
                // screen and onActivityResult resumes.
                if (!this.ringtoneEnabled) {
                    break;
                }
                if (this.canWriteSettings()) {
                    this.setSoundWithPermission(CONTEXT_MENU_RINGTONE_ID, index);
                } else {
                    this.requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE_ID, index);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_ID:
                if (!this.notificationSoundEnabled) {
                    break;
                }
                if (this.canWriteSettings()) {
                    this.setSoundWithPermission(CONTEXT_MENU_NOTIFICATION_ID, index);
                } else {
                    this.requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_ID, index);
                }
                break;
            case CONTEXT_MENU_ALARM_ID:
                if (!this.alarmSoundEnabled) {
                    break;
                }
                if (this.canWriteSettings()) {
                    this.setSoundWithPermission(CONTEXT_MENU_ALARM_ID, index);
                } else {
                    this.requestWriteSettingsPermission(CONTEXT_MENU_ALARM_ID, index);
                }
                break;
            case CONTEXT_MENU_SHARE_ID:
                if (!this.shareTrackEnabled) {
                    break;
                }
                // Shares text built by getNowPlayingText for the chosen row; an empty result falls
                // back to the app-name text. A missing playlist or item shows an error toast and
                // no share sheet is opened.
                Intent shareIntent = null;
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        String text = "";
                        text = this.getNowPlayingText(audioItem);
                        if (text.length() == 0) {
                            text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    this.startActivity(shareIntent);
                }
                break;
            case CONTEXT_MENU_PLAY_ID:
            // Both play entries go through playTrack, which also updates the playlist's current
            // index.
            case CONTEXT_MENU_PLAY_AS_STREAM_ID:
                this.playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_PAUSE_ID:
                // Acts only when the service holds this playlist and the chosen row is its current
                // track; for any other row the tap is ignored. Auto-play is switched off on the
                // service before the intent is sent.
                if (this.isPlayingThisPlaylist() && playlist != null && playlist.isCurrentIndex(index)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            case CONTEXT_MENU_STOP_ID:
                if (this.isPlayingThisPlaylist() && playlist != null && playlist.isCurrentIndex(index)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            case CONTEXT_MENU_SEEK_TO_START_ID:
                // If the row is the current track of the playlist the service holds, the player
                // position is reset and the cache record's progress is zeroed. For any other row
                // only the cache record is zeroed, which needs the bound cache service. The list
                // is redrawn only when something was reset.
                if (this.audioService != null && this.playlist != null) {
                    boolean progressReset = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        progressReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Queues a download that can start playback when it finishes. A PLAY intent for this
            // track carries the playlist id, manager prefix, title and a PendingIntent that
            // reloads the playlist file; that intent is wrapped in its own PendingIntent and given
            // to the cache service. Live streams and non-downloadable items are skipped.
            case CONTEXT_MENU_ENQUEUE_DOWNLOAD_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes keep each PendingIntent distinct. With a repeated
                        // code and an equal intent, Android returns the existing PendingIntent and
                        // its old extras, so a second download would play the first track.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX", Radio257880_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Radio257880_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                this.startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            // Returns early with the menu counted as handled although nothing was
                            // queued; the toast is the only feedback.
                            return true;
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Plain download with auto-play off. Like the enqueue case, it falls back to a
            // DOWNLOAD start-service intent when the cache service is not bound.
            case CONTEXT_MENU_DOWNLOAD_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_CANCEL_DOWNLOAD_ID:
                // Cancelling needs the bound cache service; there is no intent fallback, so before
                // the cache service connects this entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case CONTEXT_MENU_DELETE_ID:
                // Deletes the cached copy for the item's URI, directly or through a DELETE
                // start-service intent when the cache service is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the screen and decides how the playlist is obtained: directly from resource arrays,
     * or through the playlist manager service, whose answer arrives later as a broadcast. Order
     * matters: the restored flags are read before the load decision because trackInfoPending and
     * showingTrackInfo change the cache age passed to loadPlaylist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Radio257880_activity_title);
        // The controls area is a ViewStub replaced by the radio controls layout. With NO_ID the
        // inflated root keeps the id from its own layout instead of taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already cached; all three route to onClick.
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter content changes do not change the view's
        // own size, so it can skip a full layout pass on updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // True when a track-info dialog was showing or a lookup was running before recreation; it
        // changes the maximum cache age passed to loadPlaylist below.
        boolean trackInfoPending = false;

        // Restore instance state
        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState exactly, including
            // their odd spellings.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // A restored status line goes back onto the title view at once, before any service
            // connection can update it.
            if (statusText != null) {
                this.setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // See if activity was launched with command to start playing
        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh launch; after recreation it is -1, so a
            // rotation never starts the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Recreations and notification launches never auto-start; refreshList or
        // onServiceConnected clear this after their single attempt.
        this.autoStartPending = savedInstanceState == null && !fromNotification;

        // If the manager is already loading or expanding, this instance starts no new request and
        // waits for the manager's broadcast.
        if (!Radio257880_PlaylistManager.isLoadingOrExpanding(this)) {
            // See if the playlist can be updated
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257880_track_types, R.array.Radio257880_track_files);
            // The maximum age is 86400000 ms, one day. With a track-info dialog showing or
            // pending, 0 is passed as the maximum age instead.
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Populate local (non-updatable) playlist;
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Builds a fixed playlist from the four resource arrays, with automatic source,
                // the stored shuffle mode, repeat OFF and the class name as id; refreshList then
                // attaches the adapter and may trigger auto-play.
                builder.path = "Radio257880/radio_playlist_975260_665279_257880";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Radio257880_track_files,
                        R.array.Radio257880_track_titles,
                        R.array.Radio257880_track_descriptions,
                        R.array.Radio257880_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = this.getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = this.getClass().getName();
                Playlist newPlaylist = tracksBuilder.build();
                playlist = newPlaylist;
                this.refreshList();
            }
        } else {
            // After recreation the expandability flags come from the bundle; only a fresh launch
            // computes them here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257880_track_types, R.array.Radio257880_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Show progress while the playlist manager is still expanding
            if (Radio257880_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }

        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read once here when the display is available.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // Apply initial colors
        this.applyColors(-1);
    }

    /**
     * Builds each managed dialog once; Android then calls onPrepareDialog before every show. The
     * track-info dialog keeps its inflated view in trackInfoView so onPrepareDialog can fill it
     * and onSaveInstanceState can read its scroll offset.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear the flag, so onPrepareDialog and the
                                // saved state treat the dialog as closed.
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
            case DIALOG_IDENTIFYING_STREAM:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running lookup with interruption, drops
                // the pending item and removes the dialog, so the next showDialog builds a fresh
                // one. If no task is set, cancelling leaves these fields as they are.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_IDENTIFYING_STREAM);
                        }
                    }
                });
                result = dialog;
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * Share becomes an always-visible action when enabled, otherwise it is removed. The refresh
     * item is kept and captured only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // A progress request made before the menu existed (startProgressWhenReady) is started now
        // that the refresh item exists.
        if (this.needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                this.startRefreshProgress();
            }
        } else {
            refreshItem = null;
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
     * The lookup task is cancelled with interruption and cleared, and the pending item dropped,
     * before the base class tears the activity down; audioService is cleared too.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * processed decides whether super also sees the item: handled cases return true without
     * calling super, and the rest fall through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        Playlist.ShuffleMode newMode = null;
        Playlist.RepeatMode newRepeatMode = null;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                processed = true;
                break;
            // shuffle_mode_on falls through into the off case with newMode already set, so the
            // null check picks SEQUENTIAL only for the off item. Neither case sets processed, so
            // super is then called as well.
            case R.id.shuffle_mode_on:
                newMode = Playlist.ShuffleMode.SHUFFLE;
            case R.id.shuffle_mode_off:
                if (newMode == null) {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                this.setShuffleMode(newMode, null);
                break;
            case R.id.repeat_mode_all:
                // Repeat modes need a playlist; without one processed stays false and super gets
                // the item.
                if (this.playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(newRepeatMode, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(newRepeatMode, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(newRepeatMode, null);
                    processed = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved first because expansion replaces the playlist and
                // refreshList then scrolls back to the saved index.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.share:
                // Prefers the service's live now-playing text, skipping the no-track placeholder,
                // and appends the stream URI for remote items. Without a service track it uses
                // this playlist's current item. An empty result falls back to the app-name text.
                // Example: service text "Song" on a remote item gives the listening_to text for
                // "Song", then a space and the URI.
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) text += " ";
                        text += audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.getNowPlayingText(this.playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                processed = true;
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
     * Saves the scroll position and playlist state on every pause, so refreshList can restore them
     * after a restart or reload.
     */
    @Override
    protected void onPause() {
        super.onPause();

        this.saveListState();
        retainingInstance = false;
    }

    /**
     * Fills the track-info dialog from the trackInfo fields. Each section (artist, album, year,
     * stream status, description) shows its heading, divider and text only when its string is
     * non-empty; otherwise all three are hidden. The identifying dialog instead starts the lookup
     * for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (this.showingTrackInfo && trackInfoView != null) {
                    // A missing or empty title is replaced by the no-title string rather than
                    // hiding the line.
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog lays out; it
                            // restores the offset saved in onSaveInstanceState, or 0 for a dialog
                            // opened fresh by showTrackInfo.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_IDENTIFYING_STREAM:
                // Every path that starts a lookup ends in showTrackInfo, which removes this
                // progress dialog and opens the track-info dialog. Errors are turned into an empty
                // StreamInfo, so the dialog still opens with just the item's own title and
                // description.
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Streams whose info page failed before are not queried again
                        if (this.isNewHtml(audioItem.uri)) {
                            // A live stream is queried only when its URI differs from lastBadHtml;
                            // a matching one goes straight to the dialog with empty info.
                            this.pendingTrackInfoItem = audioItem;
                            StreamInfoTask task = new StreamInfoTask(new TrackInfoCallback() {
                                @Override
                                public void onInfoReady(StreamInfo info) {
                                    Radio257880.this.showTrackInfo(audioItem, info);
                                }

                                @Override
                                public void onError(String error) {
                                    onInfoReady(StreamInfo.empty());
                                }
                            });
                            this.trackInfoTask = task;
                            task.execute(audioItem.uri);
                        } else {
                            this.showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        this.pendingTrackInfoItem = audioItem;
                        TrackInfoCallback metadataListener = new TrackInfoCallback() {
                            @Override
                            public void onInfoReady(StreamInfo info) {
                                Radio257880.this.showTrackInfo(audioItem, info);
                            }

                            @Override
                            public void onError(String error) {
                                onInfoReady(StreamInfo.empty());
                            }
                        };
                        // Assets are read through an AssetFileDescriptor and their tags parsed by
                        // MetadataTask; non-asset items go to RemoteInfoTask with their URI.
                        if (audioItem.isAsset()) {
                            MetadataTask task = new MetadataTask(metadataListener);
                            trackInfoTask = task;
                            try {
                                String path = audioItem.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist's audio folder when it
                                // has one. For example, folder "audio" and uri "a.mp3" open
                                // "audio/a.mp3".
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    // Asset paths are relative to the playlist's folder when one
                                    // is set.
                                    path = audioFolder + "/" + path;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Radio257880.this.showTrackInfo(audioItem, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(metadataListener);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                } else {
                    // With no pending item there is nothing to look up, so the progress dialog is
                    // removed on the next main-loop pass.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_IDENTIFYING_STREAM);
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

    /**
     * Request codes here are the sound menu IDs passed by setSoundWithPermission. A grant applies
     * the sound to pendingTrackIndex with the matching RingtoneManager type; a refusal does
     * nothing. The pending pair is cleared in every case, including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_ALARM_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * After a stop and restart, an expandable playlist is refreshed according to the manager's
     * status: EXPANDED starts another expansion, SAVED starts a load accepting a file up to one
     * day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio257880_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Records that the instance is being retained for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is read live from its scroll view and stored only while the
     * dialog is showing; otherwise the key is absent and onCreate falls back to 0. The pending
     * item is stored only when a lookup is outstanding.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        if (pendingTrackInfoItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && trackInfoView != null) {
            final View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, this.startProgressWhenReady);
        savedState.putBoolean(NEED_REFRESH_ACTION, this.needRefreshAction);
        savedState.putBoolean(PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        savedState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Each step is guarded so a repeated onStart does not bind or register twice, and onStop
     * reverses each one.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Player type comes from preferences each time, so a change made on another screen is
        // picked up on return.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The START action and the player-type extra travel on the bind intent itself.
            Intent intent = new Intent("com.mivorio.dev665279.app975260.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Binding the cache service leads to its connection callback, which loads the cache
        // records and starts the cache sync.
        if (!this.cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receiver for playback state, position, now-playing text, track change and error
        // broadcasts from the audio service; it reacts only while the service plays this screen's
        // playlist.
        if (this.audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        // Receiver for the playlist manager's load, not-loaded, save, expand and error results;
        // these drive playlist replacement and the refresh progress.
        if (this.playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.Radio257880.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257880.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257880.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257880.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Does nothing until the audio service has connected; the connection callback calls it
        // again.
        this.updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written back on every stop, unless the manager is already
        // saving or expanding.
        if (this.playlistExpandable && !Radio257880_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The blink timer is stopped and the time text left visible, so it is not left hidden in
        // the middle of a blink.
        if (this.blinkTimer != null && this.timeCurrentView != null) {
            this.blinkTimer.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressRunnable);
        }
        // Nulling these forces fresh lookups after the next start.
        trackTitleView = null;
        seekBar = null;

        this.stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A textColor of -1 means derive it: the toolbar theme's text color when the theme attribute
     * resolves, otherwise the field keeps its previous value. Any other value is used as given.
     * SRC_IN tinting keeps each icon's shape and replaces its color.
     */
    private void applyColors(int textColor) {
        if (textColor == -1) {
            // Calculate a good button color
            final int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (resId != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            // Use caller's specified button color
            this.textColor = textColor;
        }

        // secondaryColor defaults to the text color and becomes the toolbar theme's accent color
        // against it when the theme resolves.
        secondaryColor = this.textColor;
        final int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), this.textColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.textColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.textColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Before API 23 (M) there is no runtime write-settings permission, so the result stays true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Builds title, then an optional detail in parentheses, then the URI for remote items, all
     * wrapped in the listening_to string. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)"; album only gives "Song (Album)". With no title, the bare URI is
     * used, or an empty string without one.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        StringBuilder nowPlayingText = new StringBuilder();

        nowPlayingText.setLength(0);
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String detail = audioItem.title;

                // See if audio track has artist and album info
                String artist = audioItem.artist;
                // The parentheses appear only when at least one of artist, album or year is
                // non-empty, and the parts are joined with ", " in that order.
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    detail += " (";
                    if (hasArtist) {
                        detail += artist;
                        if (hasAlbum) {
                            detail += ", " + album;
                        }
                        if (hasYear) detail += ", " + year;
                    } else {
                        if (hasAlbum) {
                            detail += album;
                            if (hasYear) detail += ", " + year;
                        } else {
                            if (hasYear) detail += year;
                        }
                    }
                    detail += ")";
                }

                if (audioItem.isRemote()) {
                    if (detail.length() > 0) detail += " ";
                    detail += audioItem.uri;
                }
                nowPlayingText.append(detail);
            } else {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    nowPlayingText.append(audioItem.uri);
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText.toString());
    }

    /**
     * Private preferences file holding the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev665279.app975260.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The PLAYLIST_MODE preference wins. valueOf throws IllegalArgumentException if the stored
     * name is not a constant. With no preference the playlist's mode is used, then the service's,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        String savedMode = this.getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Counts as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as a phone.
     */
    private boolean hasPhone() {
        boolean result = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL is never new, so a live
     * stream without a URI skips the lookup.
     */
    private boolean isNewHtml(String url) {
        boolean isNew = false;
        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                isNew = true;
            }
        }
        return isNew;
    }

    /**
     * True only with a connected service, a playlist and a service playlist that isSameAs this
     * one; most service commands and broadcast handling are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Maps the cache record's file name to a path through the cache service, then checks the disk.
     * Called from CacheSyncTask's worker thread; an empty or null name counts as missing.
     */
    private boolean isCachedFileReal(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Checks the cache records of the playlist's items against the files on disk, in place of a
     * check that is still running.
     */
    private void startCacheSync() {
        // cancel(true) only asks the old task to stop. Its loop checks isCancelled before each
        // item, and AsyncTask skips onPostExecute for a cancelled task, so a stale result never
        // redraws the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The activity is set before execute because doInBackground reads the playlist and both
        // services through it.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; not-loaded
     * triggers a full expansion in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long expireTime) {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257880.PlaylistManager.action.LOAD", null,
                this,
                Radio257880_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", expireTime);
        this.startService(intent);
    }

    /**
     * Moves the playlist's current index even when no service is connected. Playback starts only
     * when the adapter has an item at that position and the service exists. trackTitleView is
     * nulled so updateNowPlaying rewrites the title. If the service is not bound, a bind with the
     * same play intent is issued, and its connection callback updates the screen.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) (this.recyclerView.getAdapter());
        if (adapter != null) audioItem = adapter.getItem(position);
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", position);
            this.startService(intent);

            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateNowPlaying();
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) from a row being removed, are
     * ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;

        this.playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Entries use the action as group ID and the position as item ID, matching the decoding in
     * onContextItemSelected. Invalid positions get no entries. The ringtone entry also needs a
     * phone, since setRingtone refuses ringtones on devices without one.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_TRACK_INFO_ID, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasPhone()) {
                menu.add(CONTEXT_MENU_RINGTONE_ID, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_ID, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                menu.add(CONTEXT_MENU_ALARM_ID, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareTrackEnabled) {
                menu.add(CONTEXT_MENU_SHARE_ID, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the index
     * saved by saveListState. With both playlist and service present, it runs the one-shot
     * auto-play: an explicit track wins over auto-start, and playback starts only when the service
     * is stopped or paused on a different playlist. Example: service paused on this same playlist,
     * so nothing starts, but the flags are still cleared.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257880));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean sameQueue = false;
                    sameQueue = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameQueue)) {
                        this.playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoStartPending) {
                    boolean sameQueue = false;
                    sameQueue = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameQueue)) {
                        this.playTrack(0);
                    }
                } else return;
                autoStartPending = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1), along with the
     * playlist's playback state and current index. commit writes synchronously, so the values are
     * on disk before the activity goes on.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * The playlist is handed to the manager through its static setLastPlaylist slot, not through
     * the intent, so it must be set before the service handles SAVE.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257880.PlaylistManager.action.SAVE", null,
                this, Radio257880_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio257880_PlaylistManager.setLastPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track. If
     * the service's list no longer matches this screen's old list and isn't the same playlist as
     * the new one, the service keeps its own list and this returns. Otherwise the current index
     * carries over, and the service's playback state is copied onto the new list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Carry the current track over to the new playlist
                    int syncIndex = servicePlaylist.getCurrentIndex();
                    if (syncIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(syncIndex), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            syncIndex = newPlaylist.indexOf(audioItem);
                            if (syncIndex == -1) {
                                syncIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            syncIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(syncIndex)) {
                        newPlaylist.setCurrentIndex(syncIndex);
                    }
                }
                newPlaylist.playbackState = this.audioService.getState();
            }
            // Even when the service had no playlist, the new one is installed.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Second gate after write-settings: writing the sound needs external-storage write permission.
     * The pending pair is recorded first because the answer arrives later in
     * onRequestPermissionsResult, with ringtoneType as its request code. When a rationale is due,
     * a confirm dialog comes first; OK requests the permission, and cancel or back clears the
     * pending pair.
     */
    private void setSoundWithPermission(int ringtoneType, int trackIndex) {
        this.pendingRequestCode = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int buttonId) {
                                switch (buttonId) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio257880.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Permission already held: the menu ID is mapped to the RingtoneManager type and the
            // sound applied at once. An unknown ID applies nothing, but the pending pair is still
            // cleared.
            int type = RingtoneManager.TYPE_RINGTONE;
            switch (ringtoneType) {
                case CONTEXT_MENU_RINGTONE_ID:
                    type = RingtoneManager.TYPE_RINGTONE;
                    this.setRingtone(trackIndex, type);
                    break;
                case CONTEXT_MENU_NOTIFICATION_ID:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    this.setRingtone(trackIndex, type);
                    break;
                case CONTEXT_MENU_ALARM_ID:
                    type = RingtoneManager.TYPE_ALARM;
                    this.setRingtone(trackIndex, type);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, which may be the
     * same object, and stores it so getShuffleMode returns it after the playlist is replaced. A
     * null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Sets the mode on the service and on this screen's playlist and stores it under REPEAT_MODE.
     * A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, item not a live
     * stream, and a phone when setting a ringtone; each failure shows a toast. Passing all, the
     * item, type and playlist folder go to SetRingtoneService, which reports back by local
     * broadcast.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                boolean isValid = playlist.isValidIndex(trackIndex);
                AudioItem audioItem = null;
                if (isValid) audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, this.getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!this.hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            this.startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, this.getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the pending pair, then asks for confirmation. OK opens the system write-settings
     * screen for this app's package, and its result returns to onActivityResult under
     * REQUEST_WRITE_SETTINGS; cancel or back clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        this.pendingRequestCode = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                        switch (buttonId) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev665279.app975260"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Looks the view up only once; if the layout has no such view the text is dropped.
     */
    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * statusText is stored even when no view is found, so the last status survives recreation
     * through the saved bundle.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds the dialog strings. For a live stream with real info, the title gets two line breaks
     * and the current song appended, and the stream-status block lists online or offline (status
     * non-zero means online), current and unique listeners, peak, max and bitrate, one per line.
     * Example: song "X" gives the item title, a blank line, then "X".
     */
    private void setTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        String shoutcast;
        // StreamInfo.empty() is compared by reference. An info object that is empty but separately
        // built takes the full branch for a live stream and shows status lines with zero counts.
        if (streamInfo != null && streamInfo != StreamInfo.empty() && audioItem.type.isLiveStream()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? audioItem.title + separator + separator + streamInfo.getSongTitle() : audioItem.title;
            shoutcast = new StringBuilder()
                    .append(getString(streamInfo.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(streamInfo.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(streamInfo.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(streamInfo.bitrate))).toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year come from a file's tags; the stream lookup leaves them empty, so
        // those sections stay hidden for radio items.
        trackInfoArtist = streamInfo != null ? streamInfo.artist : "";
        // With null info, artist, album and year are empty strings; the description always comes
        // from the playlist item.
        trackInfoAlbum = streamInfo != null ? streamInfo.album : "";
        trackInfoYear = streamInfo != null ? streamInfo.year : "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Called from lookup-task callbacks. The task and pending item are cleared at once, so
     * onSaveInstanceState no longer records a pending lookup; the dialog swap is posted to the
     * main thread, and the scroll offset resets to 0 so each new dialog opens at the top.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio257880.this.removeDialog(DIALOG_IDENTIFYING_STREAM);
                    Radio257880.this.setTrackInfo(audioItem, streamInfo);
                    Radio257880.this.trackInfoScrollY = 0;
                    Radio257880.this.showingTrackInfo = true;
                    Radio257880.this.showDialog(DIALOG_TRACK_INFO);
                    Radio257880.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * One listener serves both buttons and tells them apart by buttonId; back or touch-outside
     * goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing another. Empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(Radio257880.this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * expandActionView on the refresh item shows its progress view; with no item yet,
     * startProgressWhenReady makes onCreateOptionsMenu start it later.
     */
    private void startRefreshProgress() {
        boolean didStart = false;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            didStart = true;
        }
        // Retry once the refresh menu item exists
        this.startProgressWhenReady = !didStart;
    }

    /**
     * Collapses the refresh item's action view and cancels any deferred start.
     */
    private void stopRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers pass only the three sound types.
     */
    private String getTypeName(int ringtoneType) {
        int id = R.string.ringtone;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. A template playlist carrying path, source, the stored shuffle mode, repeat OFF
     * and the class name as id goes through the static setLastPlaylist slot. Progress starts here
     * and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257880.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(),
                Radio257880_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio257880/radio_playlist_975260_665279_257880";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio257880_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257880_track_files);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257880_track_titles);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257880_track_descriptions);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257880_track_types);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);
        this.startRefreshProgress();
    }

    /**
     * Only refreshes while the service holds this playlist. The title is set only when the title
     * view reference is null, as after playTrack or onStop. A position of -1 shows 0:00. While
     * playing, the progress runnable is removed and reposted at 1000 ms, so only one update chain
     * runs.
     */
    private void updateNowPlaying() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int currentPos = this.audioService.getPosition();
                String time = "0:00";
                if (currentPos != -1) {
                    time = TimeFormatter.format(currentPos);
                }
                this.setTimeText(time);

                if (this.audioService.isPlaying() && (this.timeCurrentView != null)) {
                    this.timeCurrentView.removeCallbacks(this.progressRunnable);
                    this.timeCurrentView.postDelayed(this.progressRunnable, 1000);
                }
            } else {
                this.setTimeText("0:00");
            }
            this.updatePlayButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Play and pause swap visibility. "Playing" counts only when the service plays this screen's
     * playlist, so playback of another list shows the play button here.
     */
    private void updatePlayButtons(boolean isPlaying) {
        isPlaying = isPlaying && this.isPlayingThisPlaylist();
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
     * On connection the service reference is taken from the binder, the screen updated and the
     * blink started if this playlist is paused. An empty or missing service playlist receives this
     * screen's list; a service playlist that is the same playlist replaces this screen's object,
     * so both share one instance and the adapter shows the service's state. The pending auto-play
     * then gets its one attempt.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The reference from serviceRef can be null, which the null checks below allow for.
            Radio257880.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Radio257880.this.serviceBound = true;
            Radio257880.this.updateNowPlaying();
            if (Radio257880.this.audioService != null && Radio257880.this.isPlayingThisPlaylist() &&
                    Radio257880.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Radio257880.this.blinkTimer != null) {
                    Radio257880.this.blinkTimer.start();
                }
            }
            if (Radio257880.this.playlist != null && Radio257880.this.audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(Radio257880.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (Radio257880.this.playlist.isSameAs(servicePlaylist)) {
                        Radio257880.this.playlist = servicePlaylist;
                        Radio257880.this.audioService.playerType = 3;
                        Radio257880.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // As in refreshList, the pending auto-start plays only when the service is stopped,
                // or paused on a different playlist.
                boolean sameQueue = Radio257880.this.playlist.isSameAs(audioService.getPlaylist());
                // mayStart is computed after the possible swap above, against the service's
                // current playlist.
                boolean mayStart = audioService.isStopped() || (audioService.isPaused() && !sameQueue);
                if (autoPlayTrack >= 0) {
                    if (mayStart) {
                        Radio257880.this.playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    if (mayStart) {
                        Radio257880.this.playTrack(0);
                    }
                    autoStartPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Radio257880.this.serviceBound = false;
        }
    };

    /**
     * On connection the cache file is switched, the load requested and a cache sync started. On
     * disconnect only the bound flag and cacheLoader are reset.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Radio257880.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            Radio257880.this.audioCacheService.switchFile(Radio257880.AUDIO_CACHE_FILE);
            Radio257880.this.audioCacheService.requestLoad("Radio257880_cache.dat");
            Radio257880.this.startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Radio257880.this.cacheServiceBound = false;
            Radio257880.this.cacheLoader = null;
        }
    };

    /**
     * Handles local broadcasts from the audio service. Everything is ignored unless the service
     * plays this screen's playlist, so another screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    case Paused:
                        Radio257880.this.updatePlayButtons(false);
                        if (Radio257880.this.blinkTimer != null) {
                            Radio257880.this.blinkTimer.start();
                        }
                        break;
                    // Preparing resets the seek bar and time to zero and shows the pause button
                    // before audio starts; Paused starts the time blink, and Playing and Stopped
                    // stop it and leave the time visible.
                    case Preparing:
                        if (Radio257880.this.audioService != null) {
                            Radio257880.this.setTrackTitle(Radio257880.this.audioService.getNowPlayingText());
                        }
                        Radio257880.this.updatePlayButtons(true);
                        if (Radio257880.this.blinkTimer != null && Radio257880.this.timeCurrentView != null) {
                            Radio257880.this.blinkTimer.stop();
                            Radio257880.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (Radio257880.this.seekBar != null) {
                            Radio257880.this.seekBar.setProgress(0);
                        }
                        Radio257880.this.setTimeText("0:00");
                        break;
                    case Playing:
                        Radio257880.this.updateNowPlaying();
                        Radio257880.this.updatePlayButtons(true);
                        if (Radio257880.this.blinkTimer != null && Radio257880.this.timeCurrentView != null) {
                            Radio257880.this.blinkTimer.stop();
                            Radio257880.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        if (Radio257880.this.seekBar == null) {
                            Radio257880.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (Radio257880.this.seekBar != null) {
                            Radio257880.this.seekBar.setProgress(0);
                        }
                        Radio257880.this.setTimeText("0:00");
                        Radio257880.this.updatePlayButtons(false);
                        if (Radio257880.this.blinkTimer != null && Radio257880.this.timeCurrentView != null) {
                            Radio257880.this.blinkTimer.stop();
                            Radio257880.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is cleared unless it already shows the no-track text.
                        if (Radio257880.this.statusText != null && !Radio257880.this.statusText.equals(getString(R.string.no_track))) {
                            Radio257880.this.setTrackTitle("");
                        }
                        break;
                }
                // Any state change redraws the list so the rows' playing marks follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are in the unit TimeFormatter expects; the seek bar is updated only
                // when one has been found.
                if (Radio257880.this.seekBar != null) {
                    int currentPos = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    Radio257880.this.seekBar.setProgress(currentPos);
                    Radio257880.this.setTimeText(TimeFormatter.format(currentPos));
                } else {
                    int currentPos = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    Radio257880.this.setTimeText(TimeFormatter.format(currentPos));
                }
            } else if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no-track string. While the service is stopped and the
                // status shows anything else, the new text is blanked, which keeps the Stopped
                // handler's cleared title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Radio257880.this.getString(R.string.no_track);
                } else {
                    if (Radio257880.this.audioService != null &&
                            Radio257880.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
                            Radio257880.this.statusText != null && !Radio257880.this.statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                Radio257880.this.setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no handling here
            } else if ("com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio257880.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev665279.app975260.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Runs on a worker thread and reconciles the cache service's records for each playlist item
     * with the files on disk and with the player's state. It returns whether it changed any
     * record, and onPostExecute redraws the list if so. Each item checks isCancelled first, so a
     * newer sync or onStop cuts it short.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio257880 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            } else {
                // With the audio service connected, file checks are combined with play-state
                // updates; without it only the file checks in the else branch run.
                boolean downloadsAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = null;
                    if (playingThisPlaylist) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }
                    int trackCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) break;

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uriString = audioItem.uri;
                            boolean isNowPlayingTrack = audioItem.isSameAs(playingItem);
                            if (activity.audioCacheService.isTracked(uriString)) {
                                // Saved records whose file is gone lose the saved flag. Downloaded
                                // records become NONE when the file is gone, or are marked saved
                                // when it exists; that case always counts as a change.
                                CacheItem item = activity.audioCacheService.getItem(uriString);
                                // A saved file whose copy is gone loses its saved flag.
                                if (item.saved) {
                                    // Saved for always
                                    // File exists?
                                    if (!activity.isCachedFileReal(item.fileName)) {
                                        // File is missing - mark it as no longer saved
                                        changed = true;
                                        activity.audioCacheService.setItemSaved(uriString, false);
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // File previously downloaded
                                    // File exists?
                                    if (!activity.isCachedFileReal(item.fileName)) {
                                        // File is missing - switch back to not downloaded status
                                        changed = true;
                                        activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                                    } else {
                                        changed = true;
                                        activity.audioCacheService.setItemSaved(uriString, true);
                                    }
                                }
                                // Queued items start downloading only when NetworkState allows
                                // downloads, and never for live streams. PLAYING or STREAMING
                                // records of rows that are not the service's current track of this
                                // playlist become STOPPED.
                                CacheItem.CacheState state = item.state;
                                if (downloadsAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            activity.audioCacheService.downloadFile(audioItem.uri);
                                        }
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isNowPlayingTrack)) {
                                    changed = true;
                                    activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.STOPPED);
                                }
                            }
                            // The row the service is on gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused; other states leave its record unchanged.
                            if (playingThisPlaylist && isNowPlayingTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        changed = true;
                                        activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.STREAMING);
                                    } else {
                                        changed = true;
                                        activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    changed = true;
                                    activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.PAUSED);
                                }
                            }
                        }
                    }
                } else {
                    int trackCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) break;

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uriString = audioItem.uri;
                            if (activity.audioCacheService.isTracked(uriString)) {
                                CacheItem item = activity.audioCacheService.getItem(uriString);
                                if (item.saved) {
                                    // Saved for always
                                    // File exists?
                                    if (!activity.isCachedFileReal(item.fileName)) {
                                        // File is missing - mark it as no longer saved
                                        changed = true;
                                        activity.audioCacheService.setItemSaved(uriString, false);
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // File previously downloaded
                                    // File exists?
                                    if (!activity.isCachedFileReal(item.fileName)) {
                                        // File is missing - switch back to not downloaded status
                                        changed = true;
                                        activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                                    } else {
                                        changed = true;
                                        activity.audioCacheService.setItemSaved(uriString, true);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();

            if (!isCancelled() && changed) {
                // Update UI
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. A load or expansion swaps in the manager's playlist,
     * forces repeat OFF and the stored shuffle mode, passes it to the service and redraws. A load
     * also starts a cache sync and writes the playlist back; an expansion stops the refresh
     * progress. Not-loaded triggers a full expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev665279.app975260.Radio257880.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it compares against the old list:
                // true when the service has no playlist or holds the old one, in which case the
                // new list is installed in the service below.
                boolean playerIdentical = Radio257880.this.audioService != null &&
                        (Radio257880.this.audioService.getPlaylist() == null ||
                                Radio257880.this.audioService.getPlaylist().isSameAs(Radio257880.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio257880.this.getShuffleMode();
                final Playlist newPlaylist = Radio257880_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    Radio257880.this.playlist = newPlaylist;
                    Radio257880.this.playlist.repeatMode = repeatMode;
                    Radio257880.this.playlist.shuffleMode = shuffleMode;
                    Radio257880.this.syncServicePlaylist(Radio257880.this.playlist);
                    Radio257880.this.refreshList();
                    if (Radio257880.this.cacheServiceBound) {
                        Radio257880.this.startCacheSync();
                    }
                    Radio257880.this.savePlaylist();
                    if (playerIdentical) {
                        Radio257880.this.audioService.setPlaylist(Radio257880.this.playlist);
                        Radio257880.this.audioService.playerType = 3;
                    }
                    // The screen is updated after the swap, and the blink restarts if the service
                    // is paused on this playlist.
                    Radio257880.this.updateNowPlaying();
                    if (Radio257880.this.audioService != null && Radio257880.this.isPlayingThisPlaylist() &&
                            Radio257880.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Radio257880.this.blinkTimer != null) {
                            Radio257880.this.blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev665279.app975260.Radio257880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio257880.this.expandPlaylist();
            } else if ("com.mivorio.dev665279.app975260.Radio257880.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playerIdentical = Radio257880.this.audioService != null &&
                        (Radio257880.this.audioService.getPlaylist() == null ||
                                Radio257880.this.audioService.getPlaylist().isSameAs(Radio257880.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio257880.this.getShuffleMode();
                final Playlist newPlaylist = Radio257880_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    Radio257880.this.playlist = newPlaylist;
                    Radio257880.this.playlist.repeatMode = repeatMode;
                    Radio257880.this.playlist.shuffleMode = shuffleMode;
                    Radio257880.this.syncServicePlaylist(Radio257880.this.playlist);
                    Radio257880.this.refreshList();
                    if (playerIdentical) {
                        Radio257880.this.audioService.setPlaylist(Radio257880.this.playlist);
                        Radio257880.this.audioService.playerType = 3;
                    }
                }
                // Progress stops even when the manager provides no playlist.
                stopRefreshProgress();
            } else if ("com.mivorio.dev665279.app975260.Radio257880.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.mivorio.dev665279.app975260.Radio257880.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                    // otherwise; only ERROR_EXPANDING is acted on, stopping the refresh progress.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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
     * Texts for the track-info dialog: written by setTrackInfo, read by onPrepareDialog and saved
     * across recreation. Null or empty hides the matching section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The inflated track-info layout, or null until that dialog is first created.
     */
    private View trackInfoView;
    /**
     * The item whose info lookup is in progress; non-null from the menu tap until showTrackInfo or
     * a cancel. It is saved as a Parcelable, so onCreate restores it and the lookup can run again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup, kept so that cancelling the dialog or onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Each tick flips the time view between visible and invisible; it runs while playback of this
     * playlist is paused and is stopped on play, prepare, stop and onStop.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Radio257880.this.timeCurrentView != null) {
                Radio257880.this.timeCurrentView.setVisibility(Radio257880.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Radio257880.this.blinkVisible = !Radio257880.this.blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time text from the service position, showing 0:00 for -1, and
     * reposts itself every 1000 ms while the service is playing, on the seek bar when one exists
     * and otherwise on the time view.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (Radio257880.this.audioService != null) {
                if (Radio257880.this.seekBar != null) {
                    int currentPos = Radio257880.this.audioService.getPosition();
                    if (currentPos != -1) {
                        Radio257880.this.seekBar.setProgress(currentPos);
                        Radio257880.this.setTimeText(TimeFormatter.format(currentPos));
                    } else {
                        Radio257880.this.seekBar.setProgress(currentPos);
                        Radio257880.this.setTimeText("0:00");
                    }
                    if (Radio257880.this.audioService.isPlaying()) {
                        Radio257880.this.seekBar.postDelayed(Radio257880.this.progressRunnable, 1000);
                    }
                } else {
                    int currentPos = Radio257880.this.audioService.getPosition();
                    if (currentPos != -1) {
                        Radio257880.this.setTimeText(TimeFormatter.format(currentPos));
                    } else {
                        Radio257880.this.setTimeText("0:00");
                    }
                    if (Radio257880.this.audioService.isPlaying()) {
                        Radio257880.this.timeCurrentView.postDelayed(Radio257880.this.progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Scroll offset of the description in the track-info dialog, saved while it shows and restored
     * by the posted scroll in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * URI of a stream whose info lookup is skipped, as checked by isNewHtml. volatile makes a
     * write from any thread visible to the main-thread reads.
     */
    volatile String lastBadHtml;
}
