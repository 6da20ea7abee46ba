/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService and AudioCacheService,
 * mostly by sending them start-service intents. onStart binds both services and registers local
 * broadcast receivers. The service connections and the PlaylistManager broadcasts then install the
 * playlist, hand it to the audio service, run any pending autoplay and start a background pass
 * that reconciles cache records. onStop saves an expandable playlist, cancels that pass, unbinds
 * and unregisters. The track context menu encodes the action as the group id and the track index
 * as the item id. Ringtone actions go through write-settings and storage-permission steps that
 * carry the request in pendingRequestCode and pendingItemIndex, and managed dialogs 2 and 3 fetch
 * and show track info across recreation.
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

import com.mivorio.dev665279.app975260.Playlist.AdvanceReason;
import com.mivorio.dev665279.app975260.Playlist.PlaylistSource;
import com.mivorio.dev665279.app975260.Playlist.RepeatMode;
import com.mivorio.dev665279.app975260.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as the playlist adapter's row-click
 * and track-menu listener; setupAdapter passes this activity to the adapter for all three roles.
 */
public class Radio257901 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * -1 means the id is not yet resolved; onCreate fills it from AppInfo once, and it is used
     * only to build the fallback "listening to" share text from the app name.
     */
    int appNameId;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set only when onToolbarSwatchReady receives a colour other than -1; it then becomes the
     * background of the music controls bar.
     */
    private int toolbarSwatch;
    /**
     * Each receiver field is null while unregistered. onStart creates and registers a receiver
     * only when its field is null, and onStop unregisters it and nulls the field, so a start/stop
     * pair never registers the same receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Background pass over every playlist item that reconciles the cache service's records with
     * the files on disk and with the audio service's playback state. It returns whether any record
     * changed, so onPostExecute refreshes the list only when needed. The pass reads the activity's
     * fields directly from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute, as startCacheSync does; a null here makes
         * doInBackground throw on its first field access.
         */
        Radio257901 radio;

        // Result - indicates if something changed

        @Override
        protected Boolean doInBackground(Object... params) {
            // Stays false when there is no playlist or no bound cache service, so such a pass
            // never redraws the list.
            boolean updated = false;

            if (radio.playlist != null && radio.audioCacheService != null) {
                // Read once per pass. Queued downloads are started below only while this is true;
                // otherwise they stay QUEUED until a later pass.
                boolean wifiConnected = NetworkState.isDownloadAllowed();
                boolean current;

                if (radio.audioService != null) {
                    // current is true only when the service holds this same playlist. Otherwise
                    // currentItem is AudioItem.empty(), so no item matches below.
                    current = radio.playlist.isSameAs(radio.audioService.getPlaylist());

                    AudioItem currentItem = current ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    // The size is read once, so items appended while the pass runs are not visited
                    // until the next pass.
                    int count = radio.playlist.size();

                    updated = false;

                    // Checking isCancelled on every item lets startCacheSync or onStop stop a pass
                    // partway; records already changed by then stay changed.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);

                        // Null playlist slots are skipped and get no cache or playback update.
                        if (item == null) {
                            continue;
                        }

                        String itemFile = item.uri;

                        boolean thisIsCurrent = item.isSameAs(currentItem);

                        // Untracked URIs get no file or download handling. The current-item status
                        // update further down still runs for them.
                        if (radio.audioCacheService.isTracked(itemFile)) {
                            CacheItem cacheItem = radio.audioCacheService.getItem(itemFile);

                            // A record flagged as saved is checked against its cache file. If the
                            // file name is empty or the file is gone, the saved flag is cleared so
                            // the row stops showing it as cached.
                            if (cacheItem.saved) {
                                // cached item
                                boolean exists = radio.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(radio.audioCacheService.getCachePath(cacheItem.fileName)).exists();

                                // if real cache file does not exist, clear the cached flag
                                if (!exists) {
                                    radio.audioCacheService.setItemSaved(itemFile, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = radio.audioCacheService != null && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0 && new File(radio.audioCacheService.getCachePath(cacheItem.fileName)).exists();

                                if (exists) {
                                    radio.audioCacheService.setItemSaved(itemFile, true);
                                } else {
                                    radio.audioCacheService.setItemStatus(itemFile, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Starts a waiting download only when downloads are allowed, the item
                            // is downloadable and it is not a live stream. For example, a QUEUED
                            // live stream is never started here and keeps its QUEUED state.
                            if (wifiConnected && cacheState == CacheItem.CacheState.QUEUED) {
                                // trigger waiting queued downloads
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    radio.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!current || !thisIsCurrent)) {
                                radio.audioCacheService.setItemStatus(itemFile, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // The current item takes its status from the service: STREAMING or PLAYING
                        // while playing, depending on isStreaming, and PAUSED while paused. A
                        // stopped service leaves the record alone. This runs after the demotion
                        // above, so the current item ends the pass with its live state.
                        if (current && thisIsCurrent) {
                            if (radio.audioService.isPlaying()) {
                                radio.audioCacheService.setItemStatus(itemFile, radio.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);

                                updated = true;
                            } else if (radio.audioService.isPaused()) {
                                radio.audioCacheService.setItemStatus(itemFile, CacheItem.CacheState.PAUSED);

                                updated = true;
                            }
                        }
                    }
                } else {
                    int count = radio.playlist.size();

                    updated = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String itemFile = item.uri;

                        if (radio.audioCacheService.isTracked(itemFile)) {
                            CacheItem cacheItem = radio.audioCacheService.getItem(itemFile);

                            if (cacheItem.saved) {
                                // cached item
                                boolean exists = radio.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(radio.audioCacheService.getCachePath(cacheItem.fileName)).exists();

                                // if real cache file does not exist, clear the cached flag
                                if (!exists) {
                                    radio.audioCacheService.setItemSaved(itemFile, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = radio.audioCacheService != null && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0 && new File(radio.audioCacheService.getCachePath(cacheItem.fileName)).exists();

                                if (exists) {
                                    radio.audioCacheService.setItemSaved(itemFile, true);
                                } else {
                                    radio.audioCacheService.setItemStatus(itemFile, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService cacheService = radio.audioCacheService;
            }

            return updated;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this unboxing cannot meet a null.
            boolean updated = (Boolean) result;

            // The pass does not record which rows changed, so the whole adapter is notified.
            if (!isCancelled() && updated) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Holds the latest pass; startCacheSync cancels the previous one before replacing it, and
     * onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Last text passed to setTrackTitle. It is saved with the instance state and shown again in
     * onCreate after recreation.
     */
    private String statusText;
    /**
     * Scroll offset of the track info dialog's scroll view. It is captured in onSaveInstanceState
     * and applied in onPrepareDialog, and it is reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what dialog 2 displays. They are filled by the metadata callback
     * or by showTrackInfo, and they are saved and restored with the instance state so a recreated
     * dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is saved under
     * KEY_GETTING_TRACK_INFO, and onPrepareDialog reads it to decide what to fetch.
     */
    AudioItem pendingItem;
    /**
     * True while dialog 2 is showing; cleared by its OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Running metadata task. It is cancelled when the progress dialog is cancelled or when the
     * activity is destroyed, and cleared by each callback path.
     */
    TrackInfoTask infoTask;
    /**
     * URL compared by isNewBadHtml: a stream whose URL equals this value skips the network fetch
     * and shows empty stream info. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    private View trackInfoView;

    /**
     * These flags gate both the context-menu entries and their handlers. Ringtone, notification
     * and alarm start false and sharing starts true in the constructor.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * Decides whether the options menu keeps its share item as an always-shown action or removes
     * it.
     */
    private boolean shareVisible;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * True when the resource arrays describe a playlist that PlaylistManager must expand. In that
     * case the playlist arrives through a load or expand broadcast instead of being built in
     * onCreate.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from a notification. It is consumed by setupAdapter
     * or by the playback connection, whichever first sees both a playlist and a bound service.
     */
    private boolean autoPlayPending;
    /**
     * Current phase of the blinking time display; the blink runnable flips it on every tick.
     */
    private boolean blinkOn;
    /**
     * Created on the thread that constructs the activity. Metadata callbacks post their dialog
     * changes through it.
     */
    private final Handler handler;
    /**
     * Set when the system retains a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * completes. onStart binds only when both are false, which keeps a second bind from being
     * issued while one is pending.
     */
    private boolean serviceBinding;
    private boolean serviceBound;
    /**
     * Null until playbackConnection connects and again after onDestroy; nearly every action checks
     * it before use.
     */
    private AudioService audioService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private static boolean enabled;
    private static ActivityHelper activityHelper;
    /**
     * Menu item whose action view shows expansion progress. It is null when the refresh item is
     * removed from the menu or before the menu is built.
     */
    private MenuItem refreshItem;
    /**
     * Records that progress should show but the menu did not yet exist. onCreateOptionsMenu then
     * expands the refresh item's action view.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu. It is set for expandable playlists and carried
     * across recreation.
     */
    private boolean needRefresh;

    /**
     * Keys for onSaveInstanceState; each value written there is read back under the same key in
     * onCreate.
     */
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";  // part of dialog save/restore
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESC = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";  // part of dialog save/restore
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_START_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * These codes serve as the context-menu request, the pendingRequestCode value and the runtime
     * permission request code. startSetRingtone and onRequestPermissionsResult map each one to a
     * RingtoneManager type.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Can be replaced by the service's own instance when the playback connection finds the same
     * playlist, or by the list PlaylistManager loads or expands.
     */
    private Playlist playlist;
    /**
     * Display rotation read in onCreate; -1 means it could not be read.
     */
    private int rotation;
    /**
     * File name passed to PlaylistManager for every load, save and expand, so all three operate on
     * the same stored list.
     */
    private static final String PLAYLIST_FILE = "Radio257901_playlist.json";
    private static final String KEY_PLAYLIST_FILENAME = "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME";
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cacheLoader;
    /**
     * Set from the cache binder in cacheConnection; CacheSyncTask and the cache context-menu
     * actions fall back to intents or do nothing when it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Extra keys read by SetRingtoneService for the selected item and its playlist folder.
     */
    private static final String KEY_AUDIO_ITEM = "com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM";
    private static final String KEY_AUDIO_FOLDER = "com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER";

    static {
        // Static state shared by every instance of this activity; activityHelper answers
        // isParentReachable.
        enabled = true;
        activityHelper = new ActivityHelper();
    }

    /**
     * -1 marks "none" for appNameId, the pending request, the item index, rotation and
     * autoPlayTrack. The handler is bound to the looper of the constructing thread, the main
     * thread for an activity.
     */
    public Radio257901() {
        appNameId = -1;
        pendingRequestCode = -1;
        pendingItemIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        // Placeholder colours until applyColors runs at the end of onCreate.
        accentColor = 0xdfffffff;
        secondaryColor = 0xdfffffff;
        serviceBound = false;
        serviceBinding = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;
        shareVisible = true;
        blinkOn = false;
        rotation = -1;
        autoPlayTrack = -1;
        handler = new Handler();
    }

    /**
     * Builds the share text for one item. The title is followed by its non-empty album, artist and
     * year in parentheses, and a remote item's URI is appended after a space. For example, title
     * "Song", empty album, artist "A", year "1999" and remote URI u gives "Song (A, 1999) u".
     * Without a title only the URI is used, and a null item gives an empty string.
     */
    private String describeItem(AudioItem item) {
        String result = "";

        if (item != null) {
            // have track info
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum, hasArtist, hasYear;

                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;

                // The parentheses are added only when at least one of album, artist or year is
                // non-empty; otherwise the title stands alone.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }

                result = title;
            } else {
                // no track info
                String track = item.uri;

                if (track != null && track.length() > 0) {
                    result = item.uri;
                }
            }
        }
        // Every result, including an empty one, is wrapped in the listening_to format string.
        return getString(R.string.listening_to, result);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system write-settings screen: the resultCode is not consulted and
        // canWriteSettings decides. When it is granted and a request is pending, the ringtone flow
        // continues; otherwise the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    startSetRingtone(pendingRequestCode, pendingItemIndex);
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

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        // Hands this playlist to the service and starts it at the playlist's current index, or at
        // 0 when there is no playlist. Player type 3 is set both on the service field and as an
        // intent extra.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", trackIndex);
                i.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                startService(i);

                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist, the service moves to the previous track.
            // Otherwise only the local index moves and the list is redrawn so the highlight
            // follows, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(i);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
            } else if (playlist != null) {
                playlist.next(AdvanceReason.MANUAL);
                RecyclerView.Adapter viewAdapter = recyclerView.getAdapter();
                if (viewAdapter != null) {
                    viewAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL is treated as shuffle on, so the toggle always lands
            // on one of the two named modes and shows a toast.
            ShuffleMode shuffleMode = currentShuffleMode();

            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; a missing
            // playlist or a null mode counts as OFF.
            RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;

            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The context menu stores the playlist position as the item id and the action as the group
        // id (see onCreateTrackMenu). So menuId below is a track index, not a resource id.
        int menuId = item.getItemId();

        // Items without a track index come from elsewhere and go to the superclass.
        if (menuId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Actions 1 to 4 and 6 are the ones onCreateTrackMenu adds. A disabled action breaks out
        // of the switch and still reports the item as handled through the final return.
        switch (groupId) {
            case 1: // set ringtone
                if (ringtoneAllowed) {
                    // Without write-settings permission the request is parked in the pending
                    // fields and continues from onActivityResult after the settings screen.
                    if (canWriteSettings()) {
                        startSetRingtone(REQUEST_SET_RINGTONE, menuId);
                    } else {
                        requestWriteSettings(REQUEST_SET_RINGTONE, menuId);
                    }
                    return true;
                }
                break;
            case 2: // set notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        startSetRingtone(REQUEST_SET_NOTIFICATION_SOUND, menuId);
                    } else {
                        requestWriteSettings(REQUEST_SET_NOTIFICATION_SOUND, menuId);
                    }
                    return true;
                }
                break;
            case 3: // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        startSetRingtone(REQUEST_SET_ALARM_SOUND, menuId);
                    } else {
                        requestWriteSettings(REQUEST_SET_ALARM_SOUND, menuId);
                    }
                    return true;
                }
                break;
            case 4: // share
                if (shareAllowed) {
                    // The share intent stays null when the item or the playlist is missing, in
                    // which case only a toast is shown.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuId);

                        if (audioItem != null) {
                            // create possible sharing text
                            String itemInfo = describeItem(audioItem);

                            if (itemInfo.length() == 0) {
                                itemInfo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, itemInfo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Stores the item and shows progress dialog 3; onPrepareDialog then starts the fetch
            // from pendingItem. It reports handled even without a playlist.
            case 6: // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuId);

                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // Downloads the track and plays it when done. A PLAY intent is wrapped in a
            // PendingIntent and handed over with the download request, so playback starts from the
            // cache service rather than from here. Each PendingIntent gets a new code from
            // RequestCodes.next so that earlier ones are not reused.
            case 11: // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuId);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();

                        String title = audioItem.title;
                        Intent playIntent;

                        playIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", menuId);
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);

                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID", playlist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX", Radio257901_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", title);
                        }

                        // A fixed list is saved here, as the load intent reads its file.
                        if (!playlistExpandable) {
                            savePlaylistFile();
                        }
                        // Wrapping a load intent for the same playlist file lets whoever fires the
                        // play intent also reload this playlist from that file.
                        Intent playlistIntent = Radio257901_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILE);

                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);

                        if (pendingIntent != null) {
                            // With the cache service bound the download is queued directly;
                            // otherwise the same request travels as a DOWNLOAD intent carrying the
                            // AUTOPLAY flag and the play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                            return true;
                        }

                        eventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            // Same download path as above but without autoplay, so the file is only cached.
            case 12: // cache this track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuId);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                break;
            // Cancels a download of the track; this needs a bound cache service and has no intent
            // fallback.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(menuId);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Both actions play the selected track through playTrack.
            case 14:
            case 15: // play track
                playTrack(menuId);

                eventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the menu's track is the current track of this playlist
            // inside the service. Autoplay is turned off first so the service does not move on by
            // itself.
            case 16: // pause track
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            case 17: // stop track
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            // Resets the track's stored playback progress to 0. For the service's current track
            // the player position is reset too. A bound audio service is required even when only
            // the cache record changes.
            case 18: // remove from list and cache
                if (audioService != null && playlist != null) {
                    boolean gone = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                        // manual stop first
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.resetPosition();

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(menuId), 0);
                        }

                        gone = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(menuId), 0);
                        gone = true;
                    }

                    // Handled is returned here only when the adapter exists; otherwise the break
                    // reaches the final return, which also reports handled.
                    if (gone) {
                        RecyclerView.Adapter viewAdapter = recyclerView.getAdapter();
                        if (viewAdapter != null) {
                            viewAdapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached file, either through the bound service or through a DELETE intent
            // to the cache service.
            case 19: // remove from cache only
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuId);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // All actions that break out of the switch end here and still report the item as handled.
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Needed before onStart registers the local receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257901_activity_title);

        // The stub is inflated with the radio controls layout. NO_ID leaves the inflated root with
        // the id from its own layout instead of the stub's.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(ViewStub.NO_ID);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if the field is not already set; a missing button simply
        // gets no listener.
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

        // The layout must contain this view; the unguarded call right after it throws if it is
        // absent.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean hasTrackInfoAction = false;

        // Restores the dialog, title and refresh state saved in onSaveInstanceState.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean(KEY_SHOWING_TRACK_INFO);

            lastBadHtml = bundle.getString(KEY_LAST_BAD_HTML);

            pendingItem = bundle.getParcelable(KEY_GETTING_TRACK_INFO);

            // pendingItem set means track info was being fetched
            hasTrackInfoAction = showingTrackInfo || pendingItem != null;

            trackInfoTitle = bundle.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = bundle.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = bundle.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = bundle.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = bundle.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = bundle.getString(KEY_TRACK_INFO_DESC);
            trackInfoScrollY = bundle.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = bundle.getString(KEY_STATUS_TEXT);

            // The restored title is shown at once, before any service connection supplies a fresh
            // one.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = bundle.getBoolean(KEY_START_PROGRESS_PENDING);
            needRefresh = bundle.getBoolean(KEY_NEED_REFRESH);
            playlistExpandable = bundle.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }

        boolean fromNotification = false;

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // The autoplay track extra counts only on a fresh launch. After recreation it becomes
            // -1, so a rotation does not restart playback.
            autoPlayTrack = bundle == null ? startIntent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1) : -1;
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }

        // Example: a first launch from a notification sets fromNotification, so no track is
        // autoplayed and playback is left as the service has it.
        autoPlayPending = bundle == null && !fromNotification;

        // While PlaylistManager is already loading or expanding, no new request is sent and the
        // activity waits for its broadcast.
        if (!Radio257901_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio257901_track_types, R.array.Radio257901_track_files);

            // An expandable list is loaded from the saved file. A maximum age of
            // SHELF_LIFE_MILLISECS (one day) is passed normally, and 0 when a track info dialog is
            // being restored.
            if (playlistExpandable) {
                needRefresh = true;
                if (!showingTrackInfo && !hasTrackInfoAction) {
                    loadPlaylistFile(SHELF_LIFE_MILLISECS);
                } else {
                    loadPlaylistFile(0);
                }
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio257901/radio_playlist_975260_665279_257901";

                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                        R.array.Radio257901_track_files,
                        R.array.Radio257901_track_titles,
                        R.array.Radio257901_track_descriptions,
                        R.array.Radio257901_track_types);
                trackBuilder.source = PlaylistSource.AUTOMATIC;

                trackBuilder.shuffleMode = currentShuffleMode();
                trackBuilder.repeatMode = RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                setupAdapter();
            }
        } else {
            // On a fresh launch the expandable flags are recomputed; after recreation the restored
            // bundle values stand. The refresh progress is shown while an expansion runs.
            if (bundle == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio257901_track_types, R.array.Radio257901_track_files);
            }

            if (Radio257901_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Makes the volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // remember the current display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // 0xffffffff is the int -1, so applyColors takes its theme-lookup branch here.
        applyColors(0xffffffff);
    }

    /**
     * Asks PlaylistManager to read PLAYLIST_FILE, subject to the given maximum age. The answer
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev665279.app975260.Radio257901.PlaylistManager.action.LOAD", null, this, Radio257901_PlaylistManager.class);
        loadIntent.putExtra(KEY_PLAYLIST_FILENAME, PLAYLIST_FILE);
        loadIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Managed dialogs: 2 shows track info and 3 shows fetch progress. Each is created once here,
     * and onPrepareDialog refreshes it before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept so onPrepareDialog can fill the fields and onSaveInstanceState can read the
                // scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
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
                        });

                AlertDialog alert = builder.create();
                dialog = alert;
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch. removeDialog makes the next
                // showDialog(3) create a fresh dialog rather than reuse this one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            // User cancelled dialog, so we'll cancel task
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is kept as an always-shown action only while shareVisible is true;
        // otherwise it is removed from the menu.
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

        // The refresh item exists only when needRefresh is set. A progress request deferred by
        // updateRefreshItem is applied as soon as the item exists.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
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
     * Cancels the running metadata task, drops the service reference and stops the blink so no
     * callback touches a destroyed activity.
     */
    @Override
    protected void onDestroy() {

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;

        blinkTimer.stop();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        boolean consumed;

        switch (id) {
            // This menu entry always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            // The shuffle entries return false so the superclass also sees the item after the mode
            // has been set.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    consumed = true;
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    consumed = true;
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                } else {
                    consumed = false;
                }
                break;
            // Share prefers the service's now-playing text while it is active, skipping the
            // no_track placeholder, and appends a remote current track's URI. Otherwise it
            // describes the playlist's current item. It falls back to the app name when both give
            // nothing.
            case R.id.share:
                String statusInfo = "";

                if (audioService != null && audioService.isActive()) {
                    // sharing status text first
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        statusInfo = getString(R.string.listening_to, title);
                    }

                    // if current track has url, add that too
                    AudioItem currentTrack = audioService.getCurrentItem();

                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (statusInfo.length() > 0) {
                            statusInfo += " ";
                        }
                        statusInfo = statusInfo + currentTrack.uri;
                    }
                } else {
                    // use next to play track
                    int position = playlist != null ? playlist.getCurrentIndex() : -1;

                    if (position != -1) {
                        AudioItem nextTrack = playlist.getCurrentItem();
                        statusInfo = describeItem(nextTrack);
                    }
                }

                if (statusInfo.length() == 0) {
                    statusInfo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, statusInfo);
                startActivity(intent);
                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                consumed = true;
                break;
            // The list position is saved before the expansion starts and the progress appears.
            case R.id.refresh:

                savePlaybackState();

                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            default:
                consumed = false;
        }

        if (!consumed) {
            // Falls through to the superclass for items not handled above.
            return super.onOptionsItemSelected(menuItem) ? true : false;
        }

        return true;
    }

    /**
     * Saves the scroll position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Runs before every show of a managed dialog. Dialog 2 is filled from the trackInfo fields,
     * and dialog 3 starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each optional section (heading, divider line, text) is shown only when its value
                // is non-empty and hidden otherwise, so empty fields take no space.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // restore the saved scroll position
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                // Posting defers the scroll until the dialog has been laid out; a
                                // scrollTo before layout would have no content to scroll.
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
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

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Non-stream items read tag metadata, either from an asset file descriptor or through
            // a remote task. Streams ask the stream server for status unless the URL equals
            // lastBadHtml.
            case 3: {
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        // not a stream
                        pendingItem = audioItem;

                        // Dialog changes are posted to the handler so they run on the handler's
                        // thread whichever thread calls back.
                        TrackInfoCallback onMetadataReadyListener = new TrackInfoCallback() {
                            @Override
                            public void onInfoReady(StreamInfo info) {
                                infoTask = null;
                                pendingItem = null;

                                trackInfoTitle = info.title;
                                trackInfoAlbum = info.album;
                                trackInfoArtist = info.artist;
                                trackInfoYear = info.year;
                                // Non-stream info has no stream section, so an empty string hides
                                // it in dialog 2.
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onError(String error) {
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        };

                        // An asset path gets the playlist folder as prefix: folder "tracks" and
                        // URI "a.mp3" open "tracks/a.mp3".
                        if (audioItem.isAsset()) {
                            MetadataTask task = new MetadataTask(onMetadataReadyListener);

                            infoTask = task;

                            try {
                                String filename = audioItem.uri;
                                String subfolder = playlist != null ? playlist.folder : null;

                                if (subfolder != null && !"".equals(subfolder)) {
                                    filename = subfolder + "/" + filename;
                                }

                                task.execute(getAssets().openFd(filename));
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(onMetadataReadyListener);

                            infoTask = task;
                            task.execute(audioItem.uri);
                        }
                    } else if (isNewBadHtml(audioItem.uri)) {
                        pendingItem = audioItem;

                        StreamInfoTask task = new StreamInfoTask(new TrackInfoCallback() {
                            @Override
                            public void onInfoReady(StreamInfo streamInfo) {
                                showTrackInfo(audioItem, streamInfo);
                            }

                            @Override
                            public void onError(String error) {
                                showTrackInfo(audioItem, StreamInfo.empty());
                            }
                        });

                        infoTask = task;
                        task.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // On a grant, the stored pendingItemIndex is used as the playlist index. The
            // pending values are cleared afterwards whether or not permission was granted.
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * For an expandable playlist, the manager's last status decides what happens: EXPANDED expands
     * again and SAVED reloads from the file. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Radio257901_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(SHELF_LIFE_MILLISECS);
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
        // Marks that the system is keeping a non-configuration instance; onPause clears the flag
        // again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // onDestroy cancels the running task, but the saved item lets onCreate treat track info as
        // still in progress and restart the fetch.
        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is written only while dialog 2 is showing; otherwise the restore
        // defaults it to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View contentView = trackInfoView.findViewById(R.id.scrollview);
            if (contentView != null) {
                trackInfoScrollY = contentView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESC, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_PENDING, progressPending);
        outState.putBoolean(KEY_NEED_REFRESH, needRefresh);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from preferences each time the activity starts.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while a bind is in flight or already complete. The START action
        // carries player type 3 like every other request from this activity.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent i = new Intent("com.mivorio.dev665279.app975260.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
            bindService(i, playbackConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound separately; cacheBound becomes true only in cacheConnection's
        // onServiceConnected.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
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
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.Radio257901.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257901.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257901.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257901.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257901.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Does nothing until the audio service is connected; the connection calls it again.
        syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio257901_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds only after the connection has completed; both flags are then reset so the next
        // onStart binds again.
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

        // Stops the progress ticks. The cached title and seek bar views are dropped so they are
        // looked up again when next needed.
        if (timeView != null) {
            timeView.removeCallbacks(progressRunnable);
        }

        titleView = null;
        seekBar = null;

        hideRefresh();
    }

    /**
     * The playlist travels to PlaylistManager through the static setCurrentPlaylist rather than in
     * the intent, so it is set before the service is started.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.mivorio.dev665279.app975260.Radio257901.PlaylistManager.action.SAVE", null, this, Radio257901_PlaylistManager.class);
        saveIntent.putExtra(KEY_PLAYLIST_FILENAME, PLAYLIST_FILE);
        Radio257901_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch colour; the bar keeps its background and only the text colour is
        // applied.
        if (swatchColor != -1) {
            toolbarSwatch = swatchColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatch);
            }
        }
        applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer bound, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The item id carries the row position and the group id the action, which
     * onContextItemSelected decodes. The ringtone entry appears only on devices with a phone
     * radio.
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

            if (ringtoneAllowed && hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Moves the playlist's index first, then reads the item from the adapter. A null item returns
     * without contacting the service, though the index has already moved.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? ((PlaylistAdapter) adapter).getItem(position) : null;

        if (selectedItem == null) {
            return;
        }

        // Playback starts at the given index with autoplay off. titleView is cleared so
        // syncPlaybackUi takes the title from the service. Without a bound connection the play
        // intent is also used to bind again.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", position);
            startService(i);

            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(i, playbackConnection, BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * -1 means use the toolbar theme's text colour as the accent; any other value is used as
     * given. The secondary colour is derived from the theme's accent with the chosen accent as
     * input, while the play, pause and stop icons and the title and time texts use the accent
     * colour only.
     */
    private void applyColors(int color) {
        if (color == -1) {
            // unspecified, look for toolbar_theme style attribute
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, themeId);

                // set the accent color to be a highlight color for the theme
                accentColor = ThemeUtils.getTextColor(themedContext);
            }
        } else {
            accentColor = color;
        }

        secondaryColor = accentColor;

        int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, themeId);

            // set the secondary color to contrast with the theme's primary color
            secondaryColor = ThemeUtils.getAccentColor(themedContext, accentColor);
        }


        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        image = (ImageView) findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the request is
     * deferred through progressPending until onCreateOptionsMenu.
     */
    private void updateRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast, and SAVE_AFTER_EXPANDING
     * asks the manager to write PLAYLIST_FILE as well.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev665279.app975260.Radio257901.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257901_PlaylistManager.class);

        // The builder gets no tracks here. It only carries path, source, modes and owner, and the
        // manager fills in the tracks from the resource arrays named below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.path = "Radio257901/radio_playlist_975260_665279_257901";
        builder.source = PlaylistSource.AUTOMATIC;

        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio257901_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257901_track_files);
        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257901_track_titles);
        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257901_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257901_track_types);
        expandIntent.putExtra(KEY_PLAYLIST_FILENAME, PLAYLIST_FILE);

        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        updateRefreshItem();
    }

    /**
     * Creates the adapter or swaps in the current playlist, scrolls to the saved list index and
     * then runs any pending autoplay. For example, with autoPlayTrack 2 and a stopped service,
     * track 2 plays; when the service is paused on this same playlist nothing plays, but both
     * autoplay markers are cleared.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio257901));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore scroll position from preferences
        SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (p != null) {
            int i = p.getInt(KEY_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }

        // restore playing UI
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * 86400000 ms is 24 × 60 × 60 × 1000, one day.
     */
    private static final long SHELF_LIFE_MILLISECS = 86400000;  // refresh once per day

    private static final String KEY_PLAYBACK_SHUFFLEMODE = "PLAYLIST_MODE";

    /**
     * Shared file holding the shuffle and repeat modes. It is separate from getPreferences, which
     * stores the list index and playback state of this activity.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences("com.mivorio.dev665279.app975260.AudioActivity", Context.MODE_PRIVATE);
    }

    private static final String KEY_PLAYBACK_REPEATMODE = "REPEAT_MODE";

    /**
     * A saved mode name wins; valueOf throws if the stored name matches no constant. The
     * fallbacks, in order, are the playlist's mode, the service's mode and SEQUENTIAL.
     */
    private ShuffleMode currentShuffleMode() {
        ShuffleMode shuffleMode = null;
        String savedMode = prefs().getString(KEY_PLAYBACK_SHUFFLEMODE, null);
        if (savedMode != null) {
            shuffleMode = ShuffleMode.valueOf(savedMode);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private static final String PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    /**
     * Stores the first completely visible row, or 0 when none is fully visible, together with the
     * playlist's playback state and current index. commit writes synchronously. Nothing is saved
     * before the layout manager exists.
     */
    private void savePlaybackState() {
        // saves list position and current track
        if (layoutManager != null) {
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstVisibleItemPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, firstVisibleItemPosition);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets the mode on both the local and the service playlist, which may be the same object, then
     * persists the mode name so currentShuffleMode returns it.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(KEY_PLAYBACK_SHUFFLEMODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service receives the mode through its setter; the local playlist field and the
     * preference are updated as well.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(KEY_PLAYBACK_REPEATMODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Records the request, then checks the storage permission. When it is missing, permission is
     * requested, with a rationale dialog first when the system asks for one, and the answer
     * arrives in onRequestPermissionsResult under the same code. When it is granted, the code maps
     * to a ringtone type, setAsRingtone runs and the pending values are cleared.
     */
    private void startSetRingtone(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        int ringtoneType = -1;

        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is passed so the permission result
                                        // comes back under the request that started it.
                                        ActivityCompat.requestPermissions(Radio257901.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);

                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // user refused
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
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
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            ringtoneType = -1;
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    break;
            }

            if (ringtoneType != -1) {
                setAsRingtone(index, ringtoneType);
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Parks the request and asks the user. OK opens the system write-settings screen for this
     * app's package, and onActivityResult resumes the ringtone flow; refusing or cancelling clears
     * the pending values.
     */
    private void requestWriteSettings(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // the result comes back in onActivityResult
                                Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev665279.app975260"));
                                startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // user refused
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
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
     * The OK and Cancel buttons share one listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onButtonClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onButtonClickListener)
                .setNegativeButton(android.R.string.cancel, onButtonClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * True when the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Write-settings permission exists only from API 23 on; earlier versions are treated as
     * granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        // true for earlier Android versions
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports no phone
     * service.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Checks the cache records of the playlist's items against the files on disk, in place of a
    // check that is still running
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        // An AsyncTask runs only once, so every sync creates a new task.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.radio = this;
        cacheSyncTask.execute();
    }

    // pushes the newly loaded playlist to the service, keeping its current track position
    private void syncPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureInitialized();

                // No realignment is done when the service's list matches the current one.
                // Otherwise the new list must be the same playlist as the service's, or it is not
                // handed over at all.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the item is searched in the new list by identity, then by
                    // URI. Example: index 4 holds another item, and the current item is found at
                    // 6, so the new list's index becomes 6.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state so rows render the live
                // state.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Clears the pending fetch and, on the handler, replaces progress dialog 3 with result dialog
     * 2. With stream info, the song title goes under the item title after a blank line and five
     * status lines become the stream section; with empty info only the item title and description
     * are shown.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String info;

                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        final String newline = System.getProperty("line.separator");

                        trackInfoTitle = streamInfo.getSongTitle().length() > 0 ?
                                (audioItem.title + newline + newline + streamInfo.getSongTitle()) : audioItem.title;

                        // A non-zero status is shown as online, zero as offline; listener counts
                        // and bitrate go into the format strings in order.
                        info = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        info = "";
                    }

                    trackInfoShoutcast = info;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True for any non-null URL that differs from lastBadHtml; a null URL never counts as new.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Acts only when the service holds this playlist. The title is taken from the service only
     * when no title view is cached. A position of -1 shows "0:00".
     */
    private void syncPlaybackUi() {
        if (audioService != null) {

            if (isPlayingThisPlaylist()) {

                if (audioService.isActive()) {
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();

                    String timeText = "0:00";

                    if (currentPosition != -1) {
                        timeText = TimeFormatter.format(currentPosition);
                    }

                    setTimeText(timeText);

                    // removeCallbacks before postDelayed keeps a single progress tick pending, one
                    // second apart.
                    if (audioService.isPlaying()) {
                        if (timeView != null) {
                            timeView.removeCallbacks(progressRunnable);
                            timeView.postDelayed(progressRunnable, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }

                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Pause shows only while playing this playlist; in every other case play is visible and pause
     * hidden.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();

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
     * Refreshes the position once and reposts itself every 1000 ms while the service plays, on the
     * seek bar when it exists and on the time view otherwise. A position of -1 sets the seek bar
     * to -1 and the text to "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            String timeText;

            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        int pos = currentPosition;
                        seekBar.setProgress(pos);
                        timeText = TimeFormatter.format(pos);
                        setTimeText(timeText);
                    } else {
                        int pos = currentPosition;
                        seekBar.setProgress(pos);
                        timeText = "0:00";
                        setTimeText(timeText);
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        int pos = currentPosition;
                        timeText = TimeFormatter.format(pos);
                        setTimeText(timeText);
                    } else {
                        timeText = "0:00";
                        setTimeText(timeText);
                    }

                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * The time view is looked up lazily and cached; onStop does not clear it.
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
     * statusText is recorded even when the view is missing, so the saved state still holds the
     * latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types have a label; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneLabel(int ringtoneType) {
        int labelId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(labelId);
    }

    /**
     * Returns "radio_event": "Radio" lowercased plus "_event".
     */
    private static String eventName() {
        String activityType = "Radio";
        return activityType.toLowerCase() + "_event";
    }

    /**
     * Needs mounted external storage. Live streams are refused, and a ringtone is refused on
     * devices without a phone. Otherwise SetRingtoneService receives the item, the playlist folder
     * and the type, and reports back through broadcasts that SetRingtoneReceiver listens for.
     */
    private void setAsRingtone(int id, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(id) ? playlist.getItem(id) : null;

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent startIntent = new Intent(this, SetRingtoneService.class);
                        startIntent.putExtra(KEY_AUDIO_ITEM, selectedItem);
                        startIntent.putExtra(KEY_AUDIO_FOLDER, playlist.folder);
                        startIntent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(startIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private static final String KEY_LIST_INDEX = "listIndex";

    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

    /**
     * -1 means no track requested; set from the launch intent and cleared once autoplay has been
     * decided.
     */
    private int autoPlayTrack;

    /**
     * The service comes from the binder's serviceRef. switchFile and requestLoad are called before
     * the sync pass starts, and the pass runs each time the connection is established.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;

            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();

            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio257901_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            // Only the flags change; audioCacheService keeps its last reference.
            cacheBound = false;
            cacheLoader = null;
        }
    };
    private boolean cacheBound;

    /**
     * Sets the service, syncs the UI and starts the blink when paused on this playlist. An empty
     * service gets this playlist; a service holding the same playlist has its instance adopted, so
     * both share one index and state. A different non-empty playlist is left in the service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;

            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            syncPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                // service kept a reference
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Like setupAdapter, this autoplay never interrupts the service while it plays, or
                // while it is paused on this same playlist. It runs only when the playlist was
                // loaded before the bind completed; otherwise setupAdapter handles autoplay after
                // the load.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(servicePlaylist));
                // The same autoplay rules as setupAdapter. For example, autoPlayTrack 3 and a
                // stopped service play track 3; either way autoPlayTrack returns to -1.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            // Only serviceBound is cleared; audioService and serviceBinding keep their values.
            serviceBound = false;
        }
    };

    /**
     * -1 when no ringtone request is pending. startSetRingtone and requestWriteSettings set them,
     * and the permission and dialog paths clear them.
     */
    private int pendingRequestCode;
    private int pendingItemIndex;

    private PlayerType playerType;
    private Toast toast;
    private int accentColor;
    private int secondaryColor;

    // toggles the time display on and off while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeView == null) {
                return;
            }

            // Visibility follows blinkOn and then the flag flips, so successive ticks alternate
            // visible and invisible.
            timeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
            blinkOn = !blinkOn;
        }
    });
    private TextView titleView;
    private TextView timeView;

    private SeekBar seekBar;

    /**
     * A single Toast is reused, so a new message replaces the text of one still showing instead of
     * queueing behind it.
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

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257901_activity_title);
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
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Both ringtone broadcasts are recognised, but neither changes anything in the activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * For LOADED, playing is computed before the swap: it is true when the service has no playlist
     * or holds the old one. The new list comes from the static slot with repeat OFF and shuffle
     * from preferences. It is then synced to the service, shown, cache-checked when bound, saved
     * and reflected in the UI.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev665279.app975260.Radio257901.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                boolean playing;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    playing = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                } else {
                    playing = false;
                }

                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = currentShuffleMode();

                Playlist newList = Radio257901_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistToService(playlist);

                    setupAdapter();

                    if (cacheBound) {
                        startCacheSync();
                    }

                    // Each load is followed by a save of the same list through savePlaylistFile.
                    savePlaylistFile();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();

                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev665279.app975260.Radio257901.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale file leads straight to an expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev665279.app975260.Radio257901.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as LOADED but without the cache pass, the save or the UI sync. The
                // refresh progress is hidden even when no list arrived.
                boolean playing;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    playing = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                } else {
                    playing = false;
                }

                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = currentShuffleMode();

                Playlist newList = Radio257901_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistToService(playlist);

                    setupAdapter();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefresh();
            } else if ("com.mivorio.dev665279.app975260.Radio257901.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev665279.app975260.Radio257901.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws for a status name it does not know. Only an expanding error stops
                // the refresh progress.
                String statusString = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefresh();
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
     * Every broadcast is ignored unless the service holds this playlist, which also covers a
     * missing service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is null or names no constant.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // Preparing shows the service's title and the pause button, stops the blink
                    // with the time visible, and resets progress to "0:00".
                    case Preparing:
                        // set start-up text
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);

                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        syncPlaybackUi();

                        updatePlayButtons(true);

                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Stopped resets progress and buttons and stops the blink. The title is
                    // emptied unless it already shows the no_track placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        String noTrack = "0:00";
                        setTimeText(noTrack);

                        updatePlayButtons(false);

                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            noTrack = "";
                            setTrackTitle(noTrack);
                        }
                        break;
                    // Paused shows play and starts the blink of the time display.
                    case Paused:
                        updatePlayButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // The rows show per-track state, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 and updates both the seek bar, when present,
                // and the time text.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);

                    String timeText = TimeFormatter.format(pos);
                    setTimeText(timeText);
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);

                    String timeText = TimeFormatter.format(pos);
                    setTimeText(timeText);
                }
            } else if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String currentItemText = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track placeholder. While the service is stopped, any
                // other text is replaced by an empty title unless the placeholder is already
                // shown.
                if (currentItemText == null || currentItemText.length() == 0) {
                    currentItemText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    currentItemText = "";
                }

                setTrackTitle(currentItemText);
            } else if ("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");

                // A service error message replaces the track title; a null message leaves the
                // title as it is.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
