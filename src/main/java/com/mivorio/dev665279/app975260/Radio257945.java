/*
 * Shows a playlist of radio streams in a RecyclerView and drives playback through a bound
 * AudioService, while a bound AudioCacheService and a background CacheSyncTask keep each row's
 * cache and playback state in line with the files on disk. The list comes straight from resource
 * arrays, or, when it is expandable, from Radio257945_PlaylistManager, whose load, expand and
 * error broadcasts replace the playlist field and hand the new list to the service. List clicks,
 * buttons, the options menu and the per-track context menu become intents sent to the services,
 * and service broadcasts flow back to update the title, time, seek bar and play or pause buttons.
 * Setting a track as a ringtone, notification or alarm sound runs through write-settings and
 * storage permission steps whose pending request is kept in two fields. Connections and receivers
 * are made in onStart and released in onStop, and track info dialog data is carried across
 * recreation in the instance state.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * Activity that lists the radio streams and controls their playback.
 */
public class Radio257945 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    // Permission request cookies
    final static int RINGTONE_REQUEST = 1;
    /**
     * These codes are stored in pendingRequestCode and also passed as the runtime permission
     * request code, so onRequestPermissionsResult maps a grant back to a sound type by them. They
     * are separate from SETTINGS_PERMISSION_REQUEST, which arrives through onActivityResult
     * instead.
     */
    final static int NOTIFICATION_REQUEST = 2;
    final static int ALARM_REQUEST = 3;

    // Request code of the write settings screen
    private final static int SETTINGS_PERMISSION_REQUEST = 50;

    // Sound types passed to SetRingtoneService
    private final static int SOUND_TYPE_RINGTONE = 1;
    /**
     * The sound type values are 1, 2 and 4, not the same numbers as the request codes above;
     * getSoundTypeName throws IllegalArgumentException for anything else, so passing ALARM_REQUEST
     * (3) where a sound type is expected would throw instead of naming the alarm.
     */
    private final static int SOUND_TYPE_NOTIFICATION = 2;
    private final static int SOUND_TYPE_ALARM = 4;

    // Context menu groups
    private final static int CMD_RINGTONE = 1;
    /**
     * Group ids of the track context menu. onCreateTrackMenu puts the command in the group id and
     * the track index in the item id, and onContextItemSelected switches on the group and reads
     * the index back from the item id.
     */
    private final static int CMD_NOTIFICATION_SOUND = 2;
    private final static int CMD_ALARM_SOUND = 3;
    private final static int CMD_SHARE = 4;
    private final static int CMD_TRACK_INFO = 6;
    private final static int CMD_PLAY_AFTER_DOWNLOAD = 11;
    private final static int CMD_DOWNLOAD = 12;
    private final static int CMD_SAVE = 13;
    private final static int CMD_INSTANT_PLAY = 14;
    private final static int CMD_PLAY = 15;
    private final static int CMD_PAUSE = 16;
    private final static int CMD_STOP = 17;
    private final static int CMD_RESET = 18;
    private final static int CMD_DELETE = 19;

    // Other state cookies
    final static int TRACK_INFO_DIALOG = 2;
    final static int METADATA_DIALOG = 3;

    // Handlers and Tasks
    private CacheSyncTask cacheSyncTask;
    /**
     * Holds whichever metadata request is running for the progress dialog; the callbacks set it
     * back to null when they finish, and the dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it by
     * the metadata callbacks run on the UI thread where dialogs may be shown and removed.
     */
    private final Handler handler= new Handler();

    // Title resource used for the share text fallback
    int appNameId = -1;

    // Name of activity for analytics
    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Returns the localized activity title; the same string resource is used for the toolbar
        // title in onCreate.
        return getString(R.string.Radio257945_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }


    /**
     * Pending context menu operation that waits for a permission to be granted.
     */
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode this remembers which context menu operation waits for a
     * permission; -1 in either field means nothing is pending, and onActivityResult only resumes
     * when both differ from -1.
     */
    private int pendingItemIndex = -1;

    private static boolean resumeEnabled = true;

    /**
     * Audio player type, read from the podcast preferences when the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private CacheLoader cacheRequest;

    /**
     * Status text displayed at top of screen. Subject to change by broadcasts, so saved across recreate.
     */
    private String statusText;


    /**
     * Toast for status messages that don't have to stay on the screen.
     */
    private Toast toast = null;


    /**
     * Menu options
     */
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * needRefresh decides whether onCreateOptionsMenu keeps the refresh item; it is set when the
     * playlist is expandable and is saved across recreation.
     */
    private boolean needRefresh;
    /**
     * Set when showRefreshProgress is called before the options menu exists; onCreateOptionsMenu
     * shows the spinner once the refresh item is found and the flag is cleared.
     */
    private boolean progressWhenReady;

    /**
     * The list shown by the adapter. It may be replaced by the service's own instance in
     * onServiceConnected or by the manager's list in the receiver, so code reads it through the
     * field each time and checks it for null.
     */
    private Playlist playlist;

    /**
     * Views saved in variables for faster access by event handler.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;


    /**
     * The album track listing.
     */
    protected RecyclerView recyclerView;

    /**
     * Colors of the control icons and texts.
     */
    private int iconColor = 0xDFFFFFFF;
    /**
     * Derived from iconColor in applyToolbarColors, using the accent of the toolbar theme when one
     * resolves.
     */
    private int iconAccentColor = 0xDFFFFFFF;
    /**
     * Set from the swatch background in onToolbarSwatchReady and painted onto the bottom controls
     * layout.
     */
    private int toolbarColor;

    /**
     * Connections to media playback and audio cache services.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true only when the connection callback arrives; serviceStarting is set as
     * soon as a bind is requested, so onStart does not request a second bind while the first is
     * still pending. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    private AudioCacheService cacheService;
    /**
     * Mirrors the cache connection state; onStart binds only while it is false and onStop unbinds
     * only while it is true.
     */
    private boolean cacheBound;

    private boolean autoPlayPending;
    /**
     * autoPlayTrackIndex comes from the AutoPlayTrack extra on a fresh start and -1 means none;
     * autoPlayPending asks for track 0 instead. Both are consumed by whichever of
     * onServiceConnected and refreshPlaylistView first sees both a playlist and a service.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Which options the track context menu offers.
     */
    private boolean ringtoneAllowed = false;
    /**
     * Each flag gates both the menu entry in onCreateTrackMenu and the matching branch in
     * onContextItemSelected, so a disabled command is ignored even if its menu item is selected.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is shown as an action or removed from
     * the menu.
     */
    private boolean shareVisible = true;

    /**
     * Set while the activity passes its state on to a configuration change.
     */
    private boolean retainingConfig;

    /**
     * Whether the playlist is managed by the playlist manager.
     */
    private boolean playlistExpandable;

    // Visibility of the time text while blinking
    private boolean timeVisible = false;

    /**
     * Display rotation read in onCreate; it stays -1 when no default display is returned.
     */
    private int lastRotation = -1;

    /**
     * Static, so one helper serves every instance; isParentReachable asks it with this activity.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * TrackInfo dialog data.
     */
    boolean showingTrackInfo;
    /**
     * The track whose metadata the progress dialog is fetching. It must be set before
     * showDialog(METADATA_DIALOG), because onPrepareDialog reads it to pick the request; it is
     * also saved as a parcelable so a recreated activity knows a request was under way.
     */
    AudioItem pendingTrack;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the track info text; it is read from the live dialog in onSaveInstanceState
     * and applied again by a posted scroll in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The last stream URI whose metadata request failed; isUrlChanged refuses that URI so the same
     * failing request is not repeated. It is volatile, so a write made on any thread is seen by
     * the thread that later reads it.
     */
    volatile String lastFailedUrl;
    /**
     * The inflated content of the track info dialog, created in onCreateDialog; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;

    /**
     * Connection to audio service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        // The binder is cast to ServiceBinder and the service taken from its serviceRef, whose get
        // may return null, so the steps below check audioService again before using it. The UI is
        // refreshed first, then the playlists of activity and service are reconciled, then any
        // pending auto play is carried out.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // Set before updatePlaybackUi and playTrack run, so playTrack updates the UI instead
            // of binding again.
            serviceBound = true;

            // Display current text, position, and controls
            updatePlaybackUi();

            // Start blinker if necessary
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                // A service found paused on this playlist resumes the blinking time display that
                // the Paused broadcast would otherwise have started.
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciles playlists only when the activity already has one. A service without a
            // list, or with an empty one, receives this activity's list; a service playing the
            // same list keeps its own instance, which the activity and adapter then adopt so both
            // read one shared current index; a service playing another list is left alone.
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    // The service has no playlist yet, give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    // Use the service's instance when it plays the same playlist
                    if (playlist.isSameAs(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The adapter must point at the adopted instance too, otherwise rows would
                        // show the state of the list object that was just replaced.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                }

                // Start playing specific track after returning from collection
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() &&
                                ! playlist.isSameAs(audioService.getPlaylist()));
                // Auto play starts only when the service is stopped, or paused on a different
                // list, so a paused session on this list is not overwritten. The request is
                // cleared in every case, so it fires at most once: index 3 with a stopped service
                // plays track 3, while with the service paused on this same list nothing plays and
                // the index drops back to -1.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else {
                    // Other conditions
                    if (autoPlayPending) {
                        // Without an explicit track index a fresh launch plays track 0 under the
                        // same idle condition, and the flag is cleared whether or not it played.
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference, so later calls may still
            // reach the old instance until onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * Connection to cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // The cache file is switched and this activity's data load requested before the sync task
        // starts, so the task runs after both calls have been made on the service.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // We've bound to CacheService, cast the IBinder and get CacheService instance.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.requestLoad("Radio257945_cache.dat");
            // Replaces any sync task that is still running with a new one.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Disconnection also drops the cache request object; cacheService itself keeps its
            // reference.
            cacheRequest = null;
        }
    };

    /**
     * The three receivers are created and registered in onStart and unregistered and set to null
     * in onStop, so each is registered at most once while the activity is started.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * The item id carries the track index and the group id the command. A known group that does
     * nothing breaks out of the switch and still returns true, so only unknown groups, and items
     * whose id is -1, reach the superclass; for example CMD_RINGTONE with ringtoneAllowed false is
     * consumed silently.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        boolean handled = false;
        int itemIndex = item.getItemId();

        // Skip if the context menu item ID is not specific
        if (itemIndex != -1) {

            switch (item.getGroupId()) {

                // pendingTrack is assigned before showDialog because onPrepareDialog reads it to
                // start the request; with it left null the progress dialog would remove itself at
                // once.
                case CMD_TRACK_INFO:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The metadata is requested when the progress dialog is prepared
                            pendingTrack = audioItem;
                            showDialog(METADATA_DIALOG);
                        }
                    }
                    break;

                // When settings may already be written, the flow goes straight to the storage
                // permission; otherwise the write-settings screen comes first and onActivityResult
                // resumes with requestStoragePermission using the stored code and index.
                case CMD_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(RINGTONE_REQUEST, itemIndex);
                        }
                        else {
                            requestWriteSettingsPermission(RINGTONE_REQUEST, itemIndex);
                        }
                        return true;
                    }
                    break;

                // Same two-step permission chain as for the ringtone, with the notification
                // request code carried through to setAsSound.
                case CMD_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(NOTIFICATION_REQUEST, itemIndex);
                        }
                        else {
                            requestWriteSettingsPermission(NOTIFICATION_REQUEST, itemIndex);
                        }
                        return true;
                    }
                    break;

                // Same two-step permission chain, ending in setAsSound with SOUND_TYPE_ALARM.
                case CMD_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(ALARM_REQUEST, itemIndex);
                        }
                        else {
                            requestWriteSettingsPermission(ALARM_REQUEST, itemIndex);
                        }
                        return true;
                    }
                    break;

                // Shares text about the chosen track, not the one playing. A missing playlist or
                // item shows an error toast and leaves intent null, so no chooser is started and
                // the case breaks out.
                case CMD_SHARE:
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(itemIndex);
                            if (ai != null) {

                                // Build "now playing" text
                                String msg = buildNowPlayingText(ai);

                                // If the built text is empty the app name is used instead, because
                                // the share intent needs some text to send.
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }

                                // Start app chooser
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                intent = null;
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            intent = null;
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                // Queues a download whose completion can start playback. The play intent targets
                // AudioService with the track index, the player type, the playlist id, the manager
                // prefix, the title and a nested pending intent that reloads the saved playlist
                // file, so the track can be played from the saved list.
                case CMD_PLAY_AFTER_DOWNLOAD:
                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(itemIndex);

                        // Must still be downloadable, and not a live stream
                        if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {

                            // Each pending intent gets its own request code from
                            // RequestCodes.next(). Pending intents that differ only in extras
                            // count as equal, so with flags 0 a shared code could return an
                            // existing intent carrying the extras of an earlier request.
                            int requestCode = RequestCodes.next();

                            // Intent that starts playback once the download is done
                            Playlist pl = playlist;
                            String title = audioItem.title;
                            Intent targetIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.PLAY", null,
                                    this,
                                    AudioService.class);
                            targetIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", itemIndex);
                            targetIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);

                            if (pl != null) {
                                // The playlist id is only added when a list exists; pl is a local
                                // copy of the field taken before the intents are built.
                                targetIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID", pl.id);
                            }
                            targetIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio257945_PlaylistManager.getPrefix());

                            if (title != null && !title.isEmpty()) {
                                targetIntent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", title);
                            }
                            // A fixed list is saved here, as the load intent reads its file.
                            if (!playlistExpandable) {
                                savePlaylist();
                            }
                            Intent playlistLoadIntent = Radio257945_PlaylistManager.buildLoadIntent(this,
                                    "Radio257945_playlist.json");
                            targetIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

                            // The play intent is wrapped for the cache service, which receives it
                            // either directly through enqueueDownload or as the AUTOPLAY_INTENT
                            // extra of an explicit DOWNLOAD intent when the service is not bound.
                            PendingIntent snd = PendingIntent.getService(this, requestCode, targetIntent, 0);
                            if (snd != null) {
                                // With a bound cache service the download is queued directly;
                                // otherwise an explicit DOWNLOAD intent starts the service with
                                // the URI, the auto play flag set and the pending play intent.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.uri, false, true, snd);
                                } else {
                                    intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.mivorio.dev665279.app975260.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra(
                                            "com.mivorio.dev665279.app975260.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra(
                                            "com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT",
                                            snd);
                                    startService(intent);
                                }
                            } else {
                                // Without a pending intent nothing is queued; the toast reports
                                // the failure and the menu item still counts as handled.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            Radio257945.buildEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;

                // Plain download without auto play, under the same checks as the
                // play-after-download case: the item must exist, be downloadable and not be a live
                // stream.
                case CMD_DOWNLOAD:
                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(itemIndex);

                        // Must still be downloadable, and not a live stream
                        if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                            // A bound service gets a direct call; otherwise an explicit DOWNLOAD
                            // intent with AUTOPLAY false starts it for this URI.
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev665279.app975260.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra(
                                        "com.mivorio.dev665279.app975260.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;

                case CMD_SAVE:
                    // Cancelling needs a bound cache service, and there is no intent fallback for it.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;

                // Both play commands take the same path through playTrack, which moves the list's
                // current index to the item and hands the list to the service.
                case CMD_INSTANT_PLAY:
                case CMD_PLAY:
                    playTrack(itemIndex);
                    Radio257945.buildEventName();
                    getActivityTitleForAnalytics();
                    return true;

                // Pause only applies to the current track of the list the service is playing; for
                // any other row the case breaks out and does nothing. The intent uses the action
                // string and class of the bound service.
                case CMD_PAUSE:
                    if (audioService != null && playlist != null) {

                        // Ignore if not on current playlist or not the current track
                        if (playlist.isSameAs(audioService.getPlaylist())
                                &&  playlist.isCurrentIndex(itemIndex)) {

                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                // Stop follows the same rule as pause: only the current track of the list being
                // played can be stopped from its row.
                case CMD_STOP:
                    if (audioService != null && playlist != null) {

                        // Ignore if not on current playlist or not the current track
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemIndex)) {

                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            // Stop playback
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                // For the current track the service's position is reset as well; for other tracks
                // only the stored cache progress goes back to 0, which needs a bound cache
                // service. For example, resetting a non-current track 2 with a bound cache service
                // zeroes its progress and redraws the list, while without the service nothing
                // changes.
                case CMD_RESET:
                    if (audioService != null && playlist != null) {

                        // Stop playback if this is the current track
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemIndex)) {

                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();

                            // Reset position in cache
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                            }
                            handled = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                            handled = true;
                        }

                        // Rebuild list to show no progress
                        if (handled) {
                            // The list is redrawn so the row no longer shows progress; the true
                            // return sits inside this block, but the case still ends in the shared
                            // return true below.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                // A bound cache service deletes the cached file directly; otherwise an explicit
                // DELETE intent for the item's URI starts the service.
                case CMD_DELETE:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            }
                            intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.mivorio.dev665279.app975260.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Updates the controls from AudioService broadcasts. Every broadcast is ignored while the
     * service plays another list, so the title, time and buttons only ever reflect this activity's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * If playing a playlist, updates the view to reflect playback.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Ignore broadcasts about other playlists
            if (! isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action)) {

                String stateNameExtra = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);

                // Change UI to reflect state
                AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(stateNameExtra);

                switch (ps) {

                    // A track that is starting shows its title, the pause button, a steady time
                    // display and a zeroed seek bar and time.
                    case Preparing:

                        // Display track's name when starting or restarting
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updateControls(true);

                        // Stop blinking and show the time
                        if (blinker != null &&  currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    // Playing pulls the current position and title from the service and schedules
                    // the progress updater through updatePlaybackUi.
                    case Playing:

                        updatePlaybackUi();
                        updateControls(true);

                        // Stop blinking and show the time
                        if (blinker != null &&  currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and makes the time blink until another state
                    // stops the blinker.
                    case Paused:

                        updateControls(false);

                        // Blink the time while paused
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:

                        // onStop sets seekBar to null, so the view is looked up again before it is
                        // reset to zero.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updateControls(false);

                        // Stop blinking and show the time
                        if (blinker != null &&  currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Clear the title unless it already shows "no track"
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            // The title is cleared on stop, unless it already reads no_track, so
                            // that text stays.
                            setTrackTitle("");
                        }

                        break;
                }
                // After any state change the whole list is redrawn so the rows follow the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }

            else if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // An empty or missing text shows no_track. A non-empty text arriving while the
                // service is stopped blanks the title instead, unless the title currently reads
                // no_track; for example, with the title showing an old track name and the service
                // stopped, the new text is replaced by an empty string.
                String text = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");

                // Show "No Track" for an empty text, and blank the text while stopped
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() ==
                            AudioService.PlaybackState.Stopped &&
                            statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }

            else if ("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(action)) {
            }

            else if ("com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action)) {

                // A service error message replaces the track title; a broadcast without the
                // message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! "com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev665279.app975260.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives notifications from playlist service.
     *
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Reacts to the playlist manager. LOADED and EXPANDED replace the playlist with the
         * manager's current list and pass it on to the service, NOT_LOADED builds the list again,
         * and ERROR only hides the refresh spinner when expanding failed.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev665279.app975260.Radio257945.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // This must be computed before playlist is replaced, because isSameAs
                // compares against the previous list. A service with no playlist at all also
                // counts as playing, so it is handed the loaded list below.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                // A loaded list always gets RepeatMode.OFF and the shuffle order from
                // getPlaybackOrder, whatever the saved list held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist pl = Radio257945_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced first so it keeps its current track in the new list,
                    // then the adapter is rebound, the cache records are checked again and the
                    // list is saved back to the manager.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    if (cacheBound) {
                        startCacheSync();
                    }

                    // Update saved playlist
                    savePlaylist();

                    // A service that had no list, or played the previous version of this one, is
                    // given the new instance so playback continues from the updated list.
                    if (wasPlaying) {
                        // Update service playlist to match the list to keep playing
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // After the list is replaced the controls are refreshed, and a service paused
                    // on this list restarts the blinking time.
                    updatePlaybackUi();

                    // Start blinker if necessary
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev665279.app975260.Radio257945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Build the playlist again
                expandPlaylist();
                return;

            }
            // Handled like LOADED, except that neither a cache sync nor a save is started here,
            // since expandPlaylist asks the manager to save after expanding; the spinner is hidden
            // even when the manager returns no list.
            if ("com.mivorio.dev665279.app975260.Radio257945.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist pl = Radio257945_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (wasPlaying) {
                        // Update service playlist to match the list to keep playing
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
                return;
            }
            if ("com.mivorio.dev665279.app975260.Radio257945.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            if ("com.mivorio.dev665279.app975260.Radio257945.PlaylistManager.broadcast.ERROR".equals(action)) {

                String extra = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    // PlaylistStatus.valueOf needs the STATUS extra to name a constant. Only an
                    // expanding failure changes the UI, by hiding the spinner that expandPlaylist
                    // started.
                    PlaylistStatus ps = PlaylistStatus.valueOf(extra);
                    switch (ps) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Receives the metadata of a bundled or remote track.
     */
    protected class TrackInfoCallback implements com.mivorio.dev665279.app975260.TrackInfoCallback {

        /**
         * The track whose info was requested; its URI, description and type are carried into the
         * item built from the result.
         */
        private AudioItem trackItem;

        public TrackInfoCallback(AudioItem trackItem) {
            this.trackItem = trackItem;
        }

        @Override
        public void onInfoReady(final StreamInfo info) {
            // A new AudioItem is built so that the title, artist, album and year come from the
            // metadata while the URI, description and type stay those of the list item.
            final AudioItem audioItem = new AudioItem(trackItem.uri, info.title, trackItem.description, trackItem.type);
            audioItem.artist = info.artist;
            audioItem.album = info.album;
            audioItem.year = info.year;

            // Clear task
            metadataTask = null;
            pendingTrack = null;

            // Update UI with a Handler, if it is still available
            if (handler != null) {
                handler.post(new TrackInfoRunnable(audioItem));
            }
        }

        /**
         * On failure the progress dialog is removed on the UI thread and no track info is shown.
         */
        @Override
        public void onError(String errorMessage) {
            metadataTask = null;
            pendingTrack = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(METADATA_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * Treat stream metadata like track metadata.
     *
     */
    protected class StreamInfoCallback implements com.mivorio.dev665279.app975260.TrackInfoCallback {

        private AudioItem trackItem;

        public StreamInfoCallback(AudioItem trackItem) {
            this.trackItem = trackItem;
        }

        @Override
        public void onInfoReady(final StreamInfo streamInfo) {
            showTrackInfo(trackItem, streamInfo);
        }

        @Override
        public void onError(final String errorMessage) {

            // Record as invalid so don't try again until new track
            lastFailedUrl = trackItem.uri;

            showTrackInfo(trackItem, StreamInfo.empty());
        }
    }

    /**
     * Build a string describing the current track suitable for a sharing intent.
     *
     * @return now playing text
     */
    private String buildNowPlayingText(AudioItem ai) {

        String name = "";

        if (ai != null) {
            if (ai.title != null && ai.title.length() > 0) {

                String album = ai.album;
                String artist = ai.artist;
                String year = ai.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                name = ai.title;
                if (hasAlbum || hasArtist || hasYear) {
                    name += " (";
                    if (hasAlbum) {
                        name += album;
                        if (hasArtist) {
                            name += ", " + artist;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasArtist) {
                        name += artist;
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasYear) {
                        name += year;
                    }
                    name += ")";
                }
                if (ai.isRemote()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += ai.uri;
                }
            } else {
                if (ai.uri != null && ai.uri.length() > 0) {
                    name = ai.uri;
                }
            }
        }
        // Build 'now playing' line
        return getString(R.string.listening_to, name);
    }

    /**
     * Shows a status message, reusing one Toast.
     *
     * @param message the message to display
     */
    private void showToast(String message) {
        // Empty or null messages are dropped. A single Toast is created lazily and reused, so
        // repeated mode changes update one toast instead of stacking several.
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast .setText(message);
            toast .show();
        }

    }

    /**
     * Shows a dialog that asks the user to confirm a permission request.
     *
     * @param message dialog message
     * @param listener click listener
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; the cancel
        // listener covers the dialog being dismissed without a button, such as by the back key.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();

    }

    /**
     * Indicates whether the audio service is playing this activity's playlist.
     *
     * @return true if the service plays this playlist
     */
    private boolean isPlayingPlaylist() {
        // Compares the lists with isSameAs, so a service playing another instance of the same list
        // still counts as playing it.
        return audioService != null &&  playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Shows the play or the pause button.
     *
     * @param started whether playback has started
     */
    private void updateControls(boolean started) {

        // The pause button shows only while playback has started on this activity's list;
        // otherwise the play button shows. The stop button is not touched here.
        boolean controlsActive = started && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (controlsActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (controlsActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Test whether metadata can be requested for this URL. Refuses the URL if it failed last time.
     *
     * @param url the URL of the new item to display
     * @return true if dialog can be shown
     */
    private boolean isUrlChanged(String url) {
        // True for a non-null URL that differs from the last failed one. For example, after a
        // failure for stream A, asking for A gives false and asking for B gives true;
        // lastFailedUrl is only replaced by the next failure.
        return url != null && ! url.equals(lastFailedUrl);

    }

    /**
     * Stores extras so that the original request can be completed if the permission is granted.
     *
     * @param requestCode request identifier
     * @param itemIndex   Index of item needing access to the file system
     */
    private void requestStoragePermission(int requestCode, int itemIndex) {
        // The pending code and index are stored first, because the rationale dialog, the system
        // permission prompt and onRequestPermissionsResult all finish later and read them back
        // from the fields.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        int writePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writePermission != PackageManager.PERMISSION_GRANTED) {

            // A rationale is shown only when the permission was refused before; its OK button then
            // asks for the permission with the stored request code, and any other button or a
            // cancel clears the pending operation.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The permission was previously refused.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio257945.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode =
                                                -1;
                                        pendingItemIndex =
                                                -1;
                                        break;
                                }
                            }

                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode =
                                        -1;
                                pendingItemIndex =
                                        -1;
                            }
                        }
                );
            }
            else {
                // First request, or one the system no longer explains: the prompt is shown at once
                // and its answer comes back through onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Permission has already been granted.
            switch (requestCode) {

                case RINGTONE_REQUEST:
                    setAsSound(itemIndex, SOUND_TYPE_RINGTONE);
                    break;

                case NOTIFICATION_REQUEST:
                    setAsSound(itemIndex, SOUND_TYPE_NOTIFICATION);
                    break;

                case ALARM_REQUEST:
                    setAsSound(itemIndex, SOUND_TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Completes the pending sound operation once the storage permission has been granted.
     *
     * @param permissions the permissions we received
     * @param grantResults the responses
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults)
    {
        // The item comes from pendingItemIndex, stored before the prompt, since the permission
        // result carries no item. setAsSound checks the index with isValidIndex, so a cleared -1
        // ends in the could-not-get-item toast.
        switch (requestCode) {

            case RINGTONE_REQUEST:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(
                            pendingItemIndex,
                            SOUND_TYPE_RINGTONE);

                }
                break;

            case NOTIFICATION_REQUEST:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(
                            pendingItemIndex,
                            SOUND_TYPE_NOTIFICATION);

                }
                break;

            case ALARM_REQUEST:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(
                            pendingItemIndex,
                            SOUND_TYPE_ALARM);

                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending fields are cleared after any result, including request codes passed on to
        // the superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }


    /**
     * Asks the user to allow this app to modify the system settings.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        // Stores the pending operation, then explains why system settings access is needed. OK
        // opens the system screen for this package with SETTINGS_PERMISSION_REQUEST, so the user's
        // choice returns through onActivityResult.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Open the system screen that grants the permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev665279.app975260"));
                                startActivityForResult(intent, SETTINGS_PERMISSION_REQUEST);
                                break;
                            default:
                                pendingRequestCode =
                                        -1;
                                pendingItemIndex =
                                        -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode =
                                -1;
                        pendingItemIndex =
                                -1;
                    }
                }
        );
    }

    /**
     * Continues the pending operation when returning from the write settings screen.
     *
     * @param requestCode Used to identify the result type.
     * @param resultCode result of the activity
     * @param data result data
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The result code of the settings screen is not consulted; canWriteSettings is asked
        // again, and only a granted permission with a complete pending operation continues to the
        // storage permission step.
        switch (requestCode) {
            case SETTINGS_PERMISSION_REQUEST:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {

                        // Continue executing the pending operation from the context menu.
                        requestStoragePermission(pendingRequestCode, pendingItemIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On Android 6.0 and later the user must allow the app to write system settings.
     * On older platforms this check is always true.
     *
     * @return true if the system settings may be written
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23 on; older platforms grant writing system
        // settings with the manifest permission, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Uses the SetRingtoneService to make this file a system sound.
     *
     * @param itemIndex index of item to use as sound
     */
    private void setAsSound(int itemIndex, int ringtoneType) {

        // Every failure ends in a toast naming the cause: no mounted external storage, no
        // playlist, an invalid index, a live stream, or a ringtone on a device without telephony.
        // Only when all checks pass are the item, the list's asset folder and the sound type sent
        // to SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {

                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (! isTelephonyAvailable() && ringtoneType == SOUND_TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Start a service to set the ringtone
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(
                            "com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM",
                            audioItem);

                    intent.putExtra(
                            "com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra(
                            "com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Determine whether the device's telephony system is active.
     *
     * @return true if phone calls are possible
     */
    private boolean isTelephonyAvailable() {
        // Counts telephony as available unless the manager reports PHONE_TYPE_NONE; when no
        // TelephonyManager is returned the default true is kept.
        boolean phoneRegistered = true;
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyService != null) {
            int phoneType = telephonyService.getPhoneType();
            phoneRegistered = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return phoneRegistered;
    }

    /**
     * Maps a sound type to its display name for the error toasts; any value but 1, 2 or 4 throws
     * IllegalArgumentException, so callers must pass a SOUND_TYPE constant.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
            case SOUND_TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case SOUND_TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case SOUND_TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Builds the screen and picks the playlist source. State restored from the bundle comes before
     * the intent extras, which are read only on a fresh start, and the playlist is then either
     * built from resources, loaded through the manager, or left to a manager operation already in
     * progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager must exist before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257945_activity_title);

        // Inflate the bottom controls
        ViewStub control = (ViewStub) findViewById(R.id.music_controls);
        // The bottom controls come from a ViewStub, so the play, pause and stop buttons can only
        // be looked up after it has been inflated.
        if (control != null) {
            control.setLayoutResource(R.layout.radio_controls);
            control.setInflatedId(View.NO_ID);
            View inflatedStub = control.inflate();

            // Hide control if inflation fails
            if (inflatedStub == null) {
                control.setVisibility(View.GONE);
            }
        }

        // Locate views that may be referenced by event handlers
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

        // The layout must provide the recycler view; it is used without a null check here and in
        // several handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // The local flag shadows the field: the field is restored from the bundle, while the local
        // one also turns true when a metadata request was restored, and either one forces an
        // immediate reload below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restores the failed URL so isUrlChanged keeps refusing it after recreation.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is shown right away, before any service broadcast can
            // replace it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore menu options
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        // Extras are read only when there is no saved state, so recreating the activity does not
        // replay an auto play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Start playback automatically on a fresh start that did not come from the notification
        autoPlayPending = savedInstanceState == null && ! fromNotification;

        // When the manager is idle, an expandable list is loaded from its saved file and a fixed
        // list is built here at once. While the manager is busy, the flags are recomputed only on
        // a fresh start, the spinner is shown only while expanding, and the list arrives later
        // through the manager's broadcast.
        if (! Radio257945_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio257945_track_types,
                    R.array.Radio257945_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // Reload at once when restoring track info, else only if older than a day
                long refreshMillis = this.showingTrackInfo || showingTrackInfo
                        ? 0L
                        : 86400000L;
                // The maximum age is in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000 is one day,
                // and 0 makes any saved copy too old.
                requestPlaylistLoad(refreshMillis);
            }
            else {
                // Build the playlist from resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This path, the source, the modes and the class name match those used in
                // expandPlaylist.
                builder.path = "Radio257945/radio_playlist_975260_665279_257945";
                // fromResources returns the builder, so the result is assigned back before the
                // remaining fields are set on it.
                builder = builder.fromResources(this,
                        R.array.Radio257945_track_files,
                        R.array.Radio257945_track_titles,
                        R.array.Radio257945_track_descriptions,
                        R.array.Radio257945_track_types);
                builder.source =
                        Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaybackOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id, the same id expandPlaylist uses, so
                // lists built on either path have the same id.
                builder.id = getClass().getName();
                playlist = builder.build();
                // Binds or updates the adapter and may start a pending auto play if the service is
                // already connected.
                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable =
                        needRefresh = Playlist.isExpandable(this,
                                R.array.Radio257945_track_types,
                                R.array.Radio257945_track_files);
            }
            if (Radio257945_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys change the music stream while this activity is in front, even
        // when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        // Get initial display orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay is null-checked before its rotation is read.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Load theme colors when creating
        applyToolbarColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies the icon color to the playback controls. A value of -1 takes the color from the theme.
     */
    private void applyToolbarColors(int color) {

        // -1 is the sentinel for taking the text color of the toolbar theme, so opaque white,
        // which is 0xFFFFFFFF and equals -1 as an int, cannot be passed as a real color. When the
        // theme attribute does not resolve, iconColor keeps its previous value.
        if (color == -1) {

            // Get suggested color
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.iconColor = color;
            }
        }
        else {
            this.iconColor = color;
        }

        // The accent color falls back to the icon color and is replaced only when the toolbar
        // theme resolves.
        this.iconAccentColor = iconColor;
        int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.iconAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), iconColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN and the title and time texts take
        // the same color, so all controls match.
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {

            v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackText = (TextView) findViewById(R.id.track_title);
        if (trackText != null) {
            trackText.setTextColor(iconColor);
        }
        trackText = (TextView) findViewById(R.id.time_current);
        if (trackText != null) {
            trackText.setTextColor(iconColor);
        }

        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bgcolor, int textColor) {
        // A background of -1 means no swatch color; the text color is still applied, and -1 there
        // sends applyToolbarColors back to the theme color.
        if (bgcolor != -1) {
            this.toolbarColor = bgcolor;

            // Also need to change the background here
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static helper whether the parent screen can be reached from this
        // activity.
        return activityHelper.isReachable(this, "material");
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Called in an activity after it has been stopped and is about to be re-displayed.
     */
    @Override
    protected void onRestart() {
        // Only expandable lists are refreshed on return. An EXPANDED status rebuilds the list, a
        // SAVED status reloads it when older than a day (86,400,000 ms), and any other status
        // leaves it to the manager.
        super.onRestart();

        // Request updated playlist if expandable
        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus activityStatus = Radio257945_PlaylistManager.getStatus(this);
            if (activityStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (activityStatus == PlaylistStatus.SAVED) {
                // Only refresh if older than a day
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        // The player type preference is read on every start. Binding uses an explicit START intent
        // carrying player type 3, so the bind can create the service; the cache service is bound
        // when not bound already.
        super.onStart();

        // When the application starts, read the stored audio player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if ( ! serviceBound && ! serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev665279.app975260.audio.action.START", null,
                    this,
                    AudioService.class);

            intent.putExtra(
                    "com.mivorio.dev665279.app975260.extra.PLAYER_TYPE",
                    3);

            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register our UI broadcast receiver
        if (audioReceiver == null) {
            // The filter lists every action AudioServiceReceiver handles; an action left out here
            // would never reach the receiver.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Register our ringtone broadcast receiver
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Register our playlist manager broadcast receiver
        if (playlistReceiver == null) {
            IntentFilter managerFilter = new IntentFilter("com.mivorio.dev665279.app975260.Radio257945.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.mivorio.dev665279.app975260.Radio257945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.mivorio.dev665279.app975260.Radio257945.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.mivorio.dev665279.app975260.Radio257945.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.mivorio.dev665279.app975260.Radio257945.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, managerFilter);
            }
        }

        // Refreshes the controls; it returns at once while no service reference is held.
        updatePlaybackUi();
    }

    @Override
    protected void onPause() {
        // The list position and playlist state are saved on every pause, before the activity may
        // be stopped or destroyed.
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is passing state on to a configuration change; onPause sets it
        // back to false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here are the ones onCreate reads; the failed URL and the track info fields
     * are saved even when null, and the scroll offset only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Capture latest scroll value
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save menu options
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStop() {
        // An expandable list is saved unless the manager is saving or expanding it already. The
        // cache sync is cancelled, both services are unbound, each receiver registered in onStart
        // is unregistered, the progress updater is removed and the cached views are dropped so
        // they are looked up again on return.
        super.onStop();

        // Save the playlist unless the manager is still busy with it
        if (playlistExpandable && ! Radio257945_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from the service
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister our receivers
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

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Release views
        trackTitleView = null;
        seekBar = null;
        // Collapses the spinner if the refresh item exists and clears the deferred progress
        // request.
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {

        // Kill task
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }


    /**
     * Occurs when a track item is clicked.
     * Starts playing this track.
     */
    @Override
    public void onItemClick(int index) {

        // Negative indexes are ignored; any other index goes to playTrack, which needs the adapter
        // to return an item for it.
        if (index < 0) {
            return;
        }
        playTrack(index);
        Radio257945.buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Handles the bottom controls. Play hands this list to the service and plays its current
     * index, or 0 when there is no list; pause and stop send the service's own actions; previous
     * and next go to the service only while it plays this list, otherwise they just move the local
     * cursor.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                startService(intent);
                Radio257945.buildEventName();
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
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            // With the service on another list, only this list's current index moves and the rows
            // are redrawn; nothing starts playing.
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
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
        }
        else if (id == R.id.indicator_shuffle) {
            // The toggle reads the stored order, not the list, so with a saved SHUFFLE preference
            // the next click turns shuffle off.
            if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing list or null
            // mode counts as OFF, so the first click then selects ONE_TRACK.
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


    /**
     * Gives the playlist to the service and tells it to play the track at the index.
     *
     * @param index track index
     */
    private void playTrack(int index) {

        // The current index is moved first so the list handed to the service already points at the
        // chosen track. Nothing is sent while the adapter has no item at the index or the service
        // is not connected.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Get item at index selected in list
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this,
                        audioService.getClass());
                playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", index);

                // Start playback
                startService(playIntent);

                // Clearing the cached view makes updatePlaybackUi, which only writes the title
                // while this field is null, show the new track's title.
                trackTitleView = null;

                // Bind the service if not bound yet, else update the UI
                if ( ! serviceBound) {
                    serviceStarting = true;
                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Nothing is added for a missing list or an invalid index. Each entry carries the track index
     * as item id and its command as group id, and the ringtone entry also needs working telephony.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {

        if (playlist == null) {
            return;
        }

        if (playlist.isValidIndex(index)) {

            AudioItem ai = playlist.getItem(index);
            if (ai != null) {

                // Use the track title as menu title
                menu.setHeaderTitle(ai.title);
                menu.add(CMD_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isTelephonyAvailable()) {
                menu.add(CMD_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(CMD_NOTIFICATION_SOUND, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(CMD_ALARM_SOUND, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(CMD_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Re-layout list when playlist updated.
     */
    private void refreshPlaylistView() {

        // The adapter is created on the first call and later only given the new list, so the rows
        // keep their adapter. The saved list position is restored, then a pending auto play runs
        // under the same rules as in onServiceConnected.
        if (recyclerView == null) {
            return;
        }

        // Create the adapter for the first time
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_radio257945)
            );
        }

        // Or reset the adapter's playlist
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // The stored position comes from savePlaybackState and is a list row, not a track
            // index; 0 is used when nothing was saved.
            int position = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(position);
        }

        // Start the automatic track if the service is idle
        if (playlist != null && audioService != null) {

            // Whichever of this method and onServiceConnected first sees both a list and a service
            // consumes the auto play request; for example, with the service stopped and
            // autoPlayTrackIndex 2, track 2 plays and the index is reset to -1.
            if (autoPlayTrackIndex >= 0) {
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                ! playlist.isSameAs(audioService.getPlaylist()))) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending =
                        false;
            }
            else {
                if (autoPlayPending) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() &&
                                    ! playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayPending =
                            false;
                }
            }
        }
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }


    /**
     * Creates the options menu from XML resource file.
     *
     * @param menu The options menu in which you place your items.
     * @return true if the menu is to be displayed, false if it is to be suppressed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is shown as an action when shareVisible is set and removed otherwise; the
        // refresh item is kept only while needRefresh is set, and a spinner requested earlier is
        // shown as soon as the item is found.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {

                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if ( shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            // Show the progress that was requested before the menu existed
            if (progressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            // Clearing refreshItem makes later showRefreshProgress calls only set
            // progressWhenReady.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }



    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu items.
     *
     * @param item The menu item that must respond to the selection
     * @return <code>true</code> if the menu click was processed here
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Cases that set result to true stop here; the shuffle cases leave it false, so those
        // items are also passed to the superclass after the mode has been set.
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            // The list position is saved first, then the list is rebuilt from resources and the
            // spinner starts.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                Radio257945.buildEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }

            // Shuffle mode is set explicitly
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat mode is set explicitly
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            // While the service is active its now playing text is shared, plus the URI of a remote
            // current item; otherwise the current item of this list is described. For example,
            // with the service active on text Song and a remote item, the message is the
            // listening_to text for Song, a space and the item's URI.
            case R.id.share: {

                String textOnly = "";

                if (audioService != null && audioService.isActive()) {

                    // Use the now playing text of the service
                    String s = audioService.getNowPlayingText();
                    if (s != null && s.length() > 0 && ! s.equals(getString(R.string.no_track))) {
                        textOnly = getString(R.string.listening_to, s);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (textOnly.length() > 0) {
                            textOnly += " ";
                        }
                        textOnly += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    textOnly = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Fall back to the app name - message text must be a non-empty string
                String msg = textOnly;
                // Falls back to the app name so the share never carries an empty message.
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                // Start app chooser
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                result = true;
                break;
            }
        }
        if (result) {
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Gets the preference file in which to save play order and repeat mode.
     * @return preference file
     */
    private SharedPreferences getAudioPreferences() {
        // A named preference file holds PLAYLIST_MODE and REPEAT_MODE, separate from the activity
        // preferences that hold the list position.
        return getSharedPreferences("com.mivorio.dev665279.app975260.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Shows the refresh item as a spinner, or remembers to do so once the menu exists.
     */
    private void showRefreshProgress() {
        // With the refresh item present, its action view is expanded as the spinner; before the
        // menu exists the request is only remembered for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * Returns the refresh item to normal mode.
     */
    private void hideRefreshProgress() {
        // The deferred request is cleared even when there is no refresh item, so a later menu
        // creation does not show a stale spinner.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Asks the playlist manager to build the playlist from the resources and save it.
     */
    private void expandPlaylist() {

        // The intent uses the application context. The manager first gets a list with the same
        // path, id and modes as onCreate, then the four resource array ids, the file name and the
        // save-after-expanding flag, and answers with PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257945.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257945_PlaylistManager.class);

        // A playlist built with the same path and modes as in onCreate is placed with the manager
        // before the expand request is sent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio257945/radio_playlist_975260_665279_257945";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio257945_PlaylistManager.setCurrentPlaylist(builder.build());

        // Track resources to expand
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257945_track_files);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257945_track_titles);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257945_track_descriptions);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257945_track_types);

        // Save the expanded playlist
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257945_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The spinner starts right after the request is sent; the EXPANDED and ERROR handlers hide
        // it.
        startService(intent);

        // Start the spinner as immediate feedback
        showRefreshProgress();
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param maxAgeMillis maximum age of the saved playlist
     */
    private void requestPlaylistLoad(long maxAgeMillis) {

        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand the list from resources instead.
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257945.PlaylistManager.action.LOAD", null, this, Radio257945_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257945_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Saves the first completely visible list position and the playlist state.
     */
    private void savePlaybackState() {

        // The first fully visible row is stored as listIndex and read back by refreshPlaylistView;
        // the list's playback state name and current track are stored next to it. commit writes
        // synchronously, so the values are on disk before the activity goes on.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is completely visible, so 0 is stored instead.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // Save the list view index, not the playlist track index
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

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
     * Returns the shuffle order to use.
     *
     * @return shuffle order value
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        // A saved PLAYLIST_MODE wins, then the list's mode, then the service's, and SEQUENTIAL is
        // the last default. Enum.valueOf needs the stored text to name a ShuffleMode constant; for
        // example a stored SHUFFLE gives SHUFFLE even when the list is sequential.
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            else if (audioService != null) {
                return audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Lowercases the type name and appends a suffix, giving radio_event.
     */
    private static String buildEventName() {
        String typeName = "Radio";
        return typeName.toLowerCase() + "_event";
    }

    /**
     * Updates UI to reflect current service state.
     */
    private void updatePlaybackUi() {

        // Acts only while the service plays this list. An active service gives the time, with -1
        // shown as 0:00, and while playing the progress updater is removed and posted again 1000
        // ms later, so only one copy is pending.
        if (audioService == null) {
            return;
        }

        if (isPlayingPlaylist()) {

            if (audioService.isActive()) {

                // The title is read from the service only while no title view is cached, which
                // playTrack arranges by clearing the field.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }

            else {
                setCurrentTime("0:00");
            }

            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Saves the current playlist to local storage.
     */
    private void savePlaylist() {

        // The list travels through the manager's static slot, set before the SAVE intent is
        // started; the intent itself carries only the file name.
        Intent intent =new Intent("com.mivorio.dev665279.app975260.Radio257945.PlaylistManager.action.SAVE", null, this, Radio257945_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257945_playlist.json");
        Radio257945_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // Checks the cache records of the playlist's items against the files on disk, in place of a
    // check that is still running
    private void startCacheSync() {
        // A running check is cancelled before the new one starts; the task reads the activity's
        // fields through its radio reference.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.radio = this;
        cacheSyncTask.execute();
    }

    /**
     * Makes the service play the given playlist, keeping its current track where possible.
     *
     * @param newPlaylist playlist that replaces the service's playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list nothing happens. When the service has a list that
        // matches neither the activity's list field nor the new list, the method returns and
        // leaves the service alone. Otherwise the new list's current index follows the service's
        // track and its playback state is copied before the list is handed over.
        if (audioService != null && newPlaylist != null) {

            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                Playlist.ensureInitialized();

                if (! servicePlaylist.matches(playlist)) {
                    if (! servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service list's own index is kept when it points at the item the service
                    // reports as current; otherwise the item is searched in the new list, first as
                    // an item and then by URI. For example, with the service index -1 and the
                    // current item at position 4 of the new list, the new list's index becomes 4.
                    int repositionTrackIndex = servicePlaylist.getCurrentIndex();
                    if (repositionTrackIndex == -1 ||
                            ! AudioItem.areSame(servicePlaylist.getItem(repositionTrackIndex), audioService.getCurrentItem())) {

                        // Find the service's current track in the new playlist
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            repositionTrackIndex = newPlaylist.indexOf(current);
                            if (repositionTrackIndex == -1) {
                                repositionTrackIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            repositionTrackIndex =
                                    -1;
                        }
                    }
                    // An index that was not found stays -1 and fails isValidIndex, so the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(repositionTrackIndex)) {
                        newPlaylist.setCurrentIndex(repositionTrackIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Records shuffle mode choice and notifies user when the mode changes.
     *
     * @param newOrder new shuffle mode
     * @param msg message to display in a toast
     */
    private void setShuffleMode(Playlist.ShuffleMode newOrder, String msg) {

        // The mode goes to this list, to the service's list and to the preference file, where
        // getPlaybackOrder reads it first. Menu paths pass a null message and change the mode
        // silently.
        if (playlist != null) {
            playlist.shuffleMode = newOrder;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newOrder;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newOrder.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Records Repeat mode choice and notifies user when the mode changes.
     *
     * @param newMode new repeat mode
     * @param msg message to display in a toast
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String msg) {

        // The mode goes to the service, this list and the REPEAT_MODE preference; as with shuffle,
        // a toast appears only for a non-empty message.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }



    /**
     * Changes the current position text.
     *
     * @param time text to display
     */
    private void setCurrentTime(String time) {
        // The time view is looked up lazily and kept; a layout without it makes the call do
        // nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Updates view with title of current audio item
     */
    private void setTrackTitle(String title) {

        // Save title so it can be restored after recreation
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Shows the metadata of a track in the track info dialog.
     */
    public class TrackInfoRunnable implements Runnable {
        /**
         * Runs on the UI thread through the handler. The progress dialog is removed before the
         * track info dialog opens, and the stream section and the scroll offset are reset so
         * nothing is left from an earlier stream.
         */
        AudioItem audioItem;
        public TrackInfoRunnable(AudioItem audioItem) {
            this.audioItem = audioItem;
        }

        @Override
        public void run() {
            pendingTrack = null;
            removeDialog(METADATA_DIALOG);
            trackInfoTitle = audioItem.title;
            trackInfoAlbum = audioItem.album;
            trackInfoArtist = audioItem.artist;
            trackInfoYear = audioItem.year;
            trackInfoShoutcast = "";
            trackInfoDescription =  audioItem.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Presents the stream metadata in a dialog.
     *
     * @param audioItem audio item that is being described
     * @param streamInfo stream metadata
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {

        // Task and pending track are cleared right away on the calling thread; the dialog work is
        // posted so it runs on the UI thread.
        metadataTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(METADATA_DIALOG);
                    fillTrackInfo(audioItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isUrlChanged(audioItem.uri);
                }
            });
        }
    }

    /**
     * Copies the track title, stream status and description into the dialog fields.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        // StreamInfo.empty() is compared by reference, so only that instance counts as no data. A
        // non-empty song title is added below the station title after a blank line, for example
        // Station, a blank line, then Song. Artist, album and year are cleared because streams
        // provide none.
        String shoutcast;
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            final String nl = System.getProperty("line.separator");

            trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? audioItem.title + nl + nl + streamInfo.getSongTitle()
                    : audioItem.title;
            // A status of 0 reads as offline and any other value as online. Listener counts
            // and bitrate follow, one per line.
            shoutcast =
                    getString(streamInfo.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) +
                            nl + getString(R.string.metadata_current_listeners,
                            streamInfo.currentListeners, streamInfo.uniqueListeners) +
                            nl + getString(R.string.metadata_peak_listeners,
                            streamInfo.peakListeners) +
                            nl + getString(R.string.metadata_max_listeners,
                            streamInfo.maxListeners) +
                            nl + getString(R.string.metadata_bitrate,
                            streamInfo.bitrate);
        }
        else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Creates the track info and progress dialogs.
     *
     * @param id dialog identifier
     * @return dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // The track info view is inflated anew each time the dialog is created; both the OK button
        // and a cancel clear showingTrackInfo so the dialog is not restored later.
        Dialog dialog = null;
        switch(id) {

            case TRACK_INFO_DIALOG:

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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

            case METADATA_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // A cancel stops a running request and clears the pending track so the dialog is
                // not reopened after recreation; with no request running it just closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Cancel metadata task and clear interface if they are active
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(METADATA_DIALOG);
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

    /**
     * Fills the track info dialog, or starts the metadata request for the progress dialog.
     *
     * @param id dialog identifier
     * @param dialog dialog being restored
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For track info, each of the five sections shows its heading, divider and text only when
        // its value is non-empty. For the progress dialog, the request is chosen by track kind:
        // stream metadata for live streams, an asset read for bundled tracks, and a remote read
        // for other tracks.
        super.onPrepareDialog(id, dialog);

        switch(id) {

            case TRACK_INFO_DIALOG:

                if (showingTrackInfo && trackInfoView != null) {

                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(
                               trackInfoTitle != null && trackInfoTitle.length() > 0
                                       ? trackInfoTitle
                                       : getString(R.string.track_has_no_title));
                    }

                    // Show artist only if present
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    // Artist, album, year, stream and description blocks follow the same pattern:
                    // heading, divider line and text are shown or hidden together so no empty
                    // heading remains.
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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

                    // Show album only if present
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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

                    // Show year only if present
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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

                    // Show shoutcast only if present
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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

                    // Show description only if present
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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

                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its text; scrolling before layout would be clamped to the height
                                // the view had so far.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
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
                break;

            case METADATA_DIALOG:
                AudioItem audioItem = pendingTrack;
                if (audioItem != null) {

                    // A live stream URI that failed before skips the network and opens the dialog
                    // with empty stream info.
                    if (audioItem.type.isLiveStream()) {

                        // Request stream metadata unless it failed last time for this URL
                        if (isUrlChanged(audioItem.uri)) {

                            pendingTrack = audioItem;

                            StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoCallback(audioItem));
                            metadataTask = streamInfoTask;
                            streamInfoTask.execute(audioItem.uri);
                        }
                        else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                        break;
                    }

                    pendingTrack = audioItem;
                    TrackInfoCallback callback = new TrackInfoCallback(audioItem);

                    // Asset or remote info request depends on the track
                    if (audioItem.isAsset()) {

                        MetadataTask task = new MetadataTask(callback);
                        metadataTask = task;
                        try {
                            // Get file descriptor from asset manager
                            String fileName = audioItem.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            // Asset names are relative to the list's folder; for example, folder
                            // radio and URI a.mp3 open radio/a.mp3, while a null or empty folder
                            // opens the URI as given.
                            if (folderName != null && ! "".equals(folderName)) {
                                // Resource file names are relative to a asset folder
                                fileName = folderName + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(afd);
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(METADATA_DIALOG);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        metadataTask = task;
                        task.execute(audioItem.uri);
                    }
                }
                else {
                    // With no pending track there is nothing to fetch, so the dialog removes
                    // itself through a posted runnable.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(METADATA_DIALOG);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Blinks the time text while paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = ! timeVisible;
            }
        }
    });

    /**
     * Update progress bar.
     */
    private Runnable progressUpdater = new Runnable() {

        // Reschedules itself 1000 ms later only while the service is playing, so it stops by
        // itself after a pause or stop. A position of -1 shows 0:00 in place of a formatted time.
        @Override
        public void run() {

            if (audioService == null) {
                return;
            }

            if (seekBar != null) {

                // -1 if the position is not known
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // Schedule again while playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }

            else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    setCurrentTime("0:00");
                }
                // Schedule again while playing
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Brings the cache states of the playlist items in line with the cached files and the playback.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose list and services the task reads; it is set before execute is called.
         */
        Radio257945 radio;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {

            // The background result is a Boolean. The list is redrawn only when something changed
            // and the task was not cancelled, since a cancelled task has been replaced by a newer
            // one or the activity has stopped.
            Boolean changes = (Boolean) result;

            if (! isCancelled()) {
                if (changes && radio.recyclerView != null) {
                    RecyclerView.Adapter listAdapter = radio.recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {

            // Walks the list and repairs cache records. Saved items lose the saved flag when their
            // file is gone, downloaded items become saved or go back to NONE, stale PLAYING or
            // STREAMING records become STOPPED, queued items are downloaded when allowed, and the
            // current track is marked with the playback state. Without a service only the file
            // checks run.
            boolean changesMade = false;

            if (radio.playlist != null && radio.cacheService != null) {

                boolean networkOptionEnabled = NetworkState.isDownloadAllowed();

                if (radio.audioService != null) {

                    // When this list is not playing, AudioItem.empty() stands in as the current
                    // item. isCurrent is only used together with isPlaylistPlaying.
                    boolean isPlaylistPlaying = radio.playlist.isSameAs(radio.audioService.getPlaylist());

                    AudioItem currentItem;
                    if (isPlaylistPlaying) {
                        currentItem = radio.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    int listSize = radio.playlist.size();
                    // The loop also ends when the task is cancelled, so a replaced task stops
                    // between items.
                    for (int j=0;j<listSize && (! isCancelled());++j) {
                        AudioItem ai = radio.playlist.getItem(j);
                        if (ai != null) {
                            String audioFileUri = ai.uri;
                            boolean isCurrent = ai.isSameAs(currentItem);

                            if (radio.cacheService.isTracked(audioFileUri)) {
                                CacheItem cacheItem = radio.cacheService.getItem(audioFileUri);
                                // A saved item keeps its saved flag only while its cache file
                                // exists.
                                if (cacheItem.saved) {
                                    boolean cacheEntryOK = false;
                                    if (radio.cacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String cacheFileName = radio.cacheService.getCachePath(cacheItem.fileName);
                                            File f = new File(cacheFileName);
                                            if (f.exists()) {
                                                cacheEntryOK = true;
                                            }
                                        }
                                    }

                                    // Repair cache record without a file
                                    if (! cacheEntryOK) {
                                        radio.cacheService.setItemSaved(audioFileUri,false);
                                        changesMade = true;
                                    }
                                }

                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    boolean cacheEntryOK = false;
                                    if (radio.cacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String cacheFileName = radio.cacheService.getCachePath(cacheItem.fileName);
                                            File f = new File(cacheFileName);
                                            if (f.exists()) {
                                                cacheEntryOK = true;
                                            }
                                        }
                                    }

                                    // A downloaded record is promoted to saved when its file
                                    // exists and reset to NONE otherwise; changesMade is set in
                                    // both cases.
                                    if (cacheEntryOK) {
                                        radio.cacheService.setItemSaved(audioFileUri,true);
                                    }
                                    else {
                                        radio.cacheService.setItemStatus(audioFileUri,CacheItem.CacheState.NONE);
                                    }
                                    changesMade = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Downloads start only for QUEUED records while downloading is
                                // allowed. In every other case the record may be marked stopped:
                                // for example, a PLAYING record on a track that is not current
                                // becomes STOPPED, whether downloads are allowed or not.
                                if (!networkOptionEnabled || cacheState != CacheItem.CacheState.QUEUED) {

                                    // Items that no longer play are marked stopped
                                    if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!isPlaylistPlaying || !isCurrent) {
                                            radio.cacheService.setItemStatus(audioFileUri, CacheItem.CacheState.STOPPED);
                                            changesMade = true;
                                        }
                                    }
                                }

                                // Queued items are downloaded while downloading is allowed
                                else {
                                    // Only downloadable items that are not live streams are
                                    // downloaded; other queued records are left as they are.
                                    if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                                        radio.cacheService.downloadFile(ai.uri);
                                    }
                                }
                            }

                            // Mark the current track with the playback state
                            if (isPlaylistPlaying && isCurrent) {

                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setItemStatus(audioFileUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.cacheService.setItemStatus(audioFileUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changesMade = true;
                                }

                                else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setItemStatus(audioFileUri, CacheItem.CacheState.PAUSED);
                                    changesMade = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service no playback state can be read, so only the saved and
                    // downloaded records are checked against the files on disk.
                    int listSize = radio.playlist.size();
                    for (int j=0;j<listSize && (! isCancelled());++j) {
                        AudioItem ai = radio.playlist.getItem(j);
                        if (ai != null) {
                            String audioFileUri = ai.uri;

                            if (radio.cacheService.isTracked(audioFileUri)) {
                                CacheItem cacheItem = radio.cacheService.getItem(audioFileUri);
                                if (cacheItem.saved) {
                                    boolean cacheEntryOK = false;
                                    if (radio.cacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String cacheFileName = radio.cacheService.getCachePath(cacheItem.fileName);
                                            File f = new File(cacheFileName);
                                            if (f.exists()) {
                                                cacheEntryOK = true;
                                            }
                                        }
                                    }

                                    // Repair cache record without a file
                                    if (! cacheEntryOK) {
                                        radio.cacheService.setItemSaved(audioFileUri,false);
                                        changesMade = true;
                                    }
                                }

                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    boolean cacheEntryOK = false;
                                    if (radio.cacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String cacheFileName = radio.cacheService.getCachePath(cacheItem.fileName);
                                            File f = new File(cacheFileName);
                                            if (f.exists()) {
                                                cacheEntryOK = true;
                                            }
                                        }
                                    }

                                    if (cacheEntryOK) {
                                        radio.cacheService.setItemSaved(audioFileUri,true);
                                    }
                                    else {
                                        radio.cacheService.setItemStatus(audioFileUri,CacheItem.CacheState.NONE);
                                    }
                                    changesMade = true;
                                }
                            }
                        }
                    }

                }
            }
            else if (radio.playlist != null) {
                AudioCacheService cacheService = radio.cacheService;
            }
            // The flag is boxed so onPostExecute can read it back from the untyped result.
            return new Boolean(changesMade);
        }
    }
}
