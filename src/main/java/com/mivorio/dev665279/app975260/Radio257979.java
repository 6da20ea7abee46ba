/*
 * Shows a radio playlist in a list, drives playback through a bound audio service, and keeps
 * download cache records in step through a bound cache service. The playlist is built directly
 * from resource arrays when it is fixed. When it is expandable, a playlist manager service loads,
 * expands and saves it as a JSON file and reports back by local broadcasts; those broadcasts
 * replace the playlist field and hand it to the audio service. onStart binds both services and
 * registers three local receivers, and onStop saves, cancels the cache check, unbinds and
 * unregisters. Context menu actions set tracks as sounds after permission steps, share text, open
 * a track info dialog filled by background tasks, and control downloads.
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
 * The adapter's row taps reach onItemClick and its track menus reach onCreateTrackMenu through the
 * two PlaylistAdapter interfaces; the control buttons reach onClick.
 */
public class Radio257979 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Static, so every instance shares it; isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved as StatusText and compared against the
     * no_track string by AudioServiceReceiver.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Every use checks for
     * null because binding completes asynchronously.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Bound cache service or null. Most cache actions fall back to intents sent to
     * AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Current cache check. startCacheSync cancels the previous one, and onStop cancels and clears
     * it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2. It is kept so its fields can be filled and its scroll offset
     * saved.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * The trackInfo text fields hold what dialog 2 shows. setTrackInfo fills them, and they
     * survive recreation through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for dialog 3. It is saved as a parcelable so a recreated
     * activity can resume the fetch.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * isNewTrackInfoUrl compares an item's URI with this value to decide whether live stream info
     * is fetched again. It is kept across recreation under the LastBad7Html key.
     */
    volatile String lastTrackInfoUrl;
    private static boolean ready = true;
    /**
     * True when the resource arrays describe a playlist that the manager service must expand
     * rather than one built in place. It decides whether playlists are loaded, saved and refreshed
     * through files.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the service and the playlist are ready. It is set only on
     * a fresh start that did not come from the notification.
     */
    private boolean startAutoPlay;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item while it exists. It is null before the menu is built or when the item was
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh started before the menu existed, so onCreateOptionsMenu can expand the
     * item later.
     */
    private boolean refreshProgressPending;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoader dataLoader;
    private boolean cacheBound;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    int appNameId = -1;
    /**
     * Sound type 1, 2 or 3 and the track position, carried across the permission dialogs and the
     * settings screen. -1 means no request is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarThemeColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. Together they keep onStart from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    private boolean blinkState = false;

    /**
     * Created with the activity, so posted Runnables run on the thread that builds it, which is
     * the main thread for an activity.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, played once the service and the playlist are
     * ready; -1 means none.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Inflates the options menu, then trims it. The share item is forced into the action bar or
     * removed according to showShareAction, and the refresh item is kept only while
     * needRefreshAction is set. The kept refresh item is stored in refreshMenuItem so
     * showRefreshAction and hideRefreshAction can reach it later. A refresh that started before
     * the menu existed is replayed here through refreshProgressPending.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        boolean saveShowAd = false;
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class finishes the menu and decides the return value; the local saveShowAd flag
        // passed to it is always false here.
        result = super.onCreateOptionsMenu(inflater, menu, saveShowAd);
        return result;
    }

    /**
     * Handles the items this activity owns and returns true for them. Anything left with result
     * false goes to the superclass, whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:          // Options menu item "Refresh"
                // The visible list position is stored before the reload, because
                // refreshPlaylistAdapter scrolls back to the saved listIndex once the expanded
                // playlist arrives.
                savePlaybackState();
                loadPlaylistFromResources();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.share:
                String nowPlayingText = "";
                // While the service is active, the share text comes from its now-playing text, and
                // the current item's URI is appended for remote items. Example: now-playing "Song"
                // on a remote item gives listening_to filled with "Song", then a space and the
                // URI. An empty title, or one equal to no_track, leaves only the URI.
                if (audioService != null && audioService.isActive()) {
                    // First, get the text from the service.
                    String playerTitle = audioService.getNowPlayingText();
                    if (playerTitle != null && playerTitle.length() > 0 && !playerTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, playerTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + audioItem.uri;
                    }
                } else {
                    // With no active service, the playlist's current item is described through
                    // buildNowPlayingText instead. A current index of -1 leaves the text empty.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // Display what would be playing if we started the player.
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(audioItem);
                    }
                }

                // If nothing was found, the app name fills the listening_to string, so the shared
                // text is never empty.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                // A plain ACTION_SEND intent is started directly, without a chooser.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);

                result = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat items count as handled only when a playlist exists. setRepeatMode also pushes
            // the mode to the service and saves it.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            // Stop is sent as the service's own stop action through startService, addressed to the
            // service's class.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
        }

        if (!result) {
            boolean found = super.onOptionsItemSelected(item);
            if (found) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds a track's context menu. Each item's group id picks the action (6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share), and its item id carries the playlist position,
     * which onContextItemSelected reads back. An invalid position gives no menu at all. A null
     * item still gets the sound and share entries, under a generic header.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone setting is offered only when hasPhoneService is true; setTrackAsSound repeats
        // this check.
        if (canSetRingtone && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (canSetNotificationSound) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (canSetAlarmSound) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (canShare) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        // Item ids are playlist positions, because onCreateTrackMenu passes the position as
        // the item id. An id of -1 comes from somewhere else and goes to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Cases that reach the break keep handled true and return it. Only unknown groups reach
        // the superclass.
        boolean handled = true;

        switch (item.getGroupId()) {
            // Group 12 downloads the item without playing it afterwards; live streams and items
            // that are not downloadable are skipped. With the cache service bound the call is
            // direct; otherwise a DOWNLOAD intent with AUTOPLAY false starts the service.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Group 13 cancels a download, but only through a bound cache service; without the
            // binding nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Group 11 downloads the item and then plays it. A play intent for this position and
            // playlist is wrapped in a PendingIntent that is handed to the cache service with the
            // download. That play intent carries a second PendingIntent that loads the playlist
            // file.
            case 11:
                if (playlist != null) {
                    final AudioItem autoPlayItem = playlist.getItem(position);
                    if (autoPlayItem != null && autoPlayItem.isDownloadable() && !autoPlayItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist playlist2 = playlist;
                        String preferredTitle = autoPlayItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                        if (playlist2 != null) {
                            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID", playlist2.id);
                        }
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio257979_PlaylistManager.getPrefix());
                        if (preferredTitle != null && !preferredTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", preferredTitle);
                        }

                        // A fixed list is saved here, as the load intent reads its file.
                        if (!playlistExpandable) {
                            savePlaylist();
                        }
                        // Lets the audio service load the playlist if it isn't loaded when it tries to play it.
                        Intent loadIntent = Radio257979_PlaylistManager.createLoadIntent(this, "Radio257979_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        // Download the item and play it once it's cached.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent aborts with an error toast and returns true before
                        // any download is queued.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                // enqueueDownload receives the URI, false, true and the play
                                // PendingIntent. The intent path sends the same PendingIntent
                                // under AUTOPLAY_INTENT with AUTOPLAY true.
                                audioCacheService.enqueueDownload(autoPlayItem.uri, false, true, pendingIntent);
                            } else {
                                // The cache service isn't bound, so ask it through an intent.
                                Intent cacheIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", autoPlayItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen position through playTrack.
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Groups 16 and 17 pause or stop only when this list is the service's playlist and the
            // position is its current track; any other track is ignored. Auto play is switched off
            // on the service before the intent is sent.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Group 18 restarts a track from zero. For the current track of this playlist, the
            // service's own position is also reset. For any other track, only the cache service's
            // stored progress is cleared. The list is redrawn only if something was reset, so with
            // no cache service and a different track nothing changes.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean progressReset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        progressReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        progressReset = true;
                    }

                    if (progressReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached file, directly or by a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 6:
                // View Track Info.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The item is parked in pendingTrackInfoItem before showDialog(3).
                        // onPrepareDialog for dialog 3 reads it to choose and start the fetch
                        // task.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                // Try to set as a ringtone.
                if (canSetRingtone) {
                    // WRITE_SETTINGS must be granted before storage permission is asked for.
                    // Without it the system settings screen comes first, and onActivityResult
                    // continues the chain. Both paths return true at once, since the outcome
                    // arrives later.
                    if (canWriteSettings()) {
                        requestStoragePermissionForSet(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            case 2:
                // Try to set as a notification sound.
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSet(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            case 3:
                // Try to set as an alarm sound.
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSet(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            // Group 4 shares one track's text. Unlike the options-menu share, it always describes
            // the chosen item through buildNowPlayingText, even while another track plays. A
            // missing playlist or item shows an error toast and falls to the break, which still
            // reports handled.
            case 4:
                if (canShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        String nowPlayingText = "";
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }

                            intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            int errorRes = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        int errorRes = R.string.error_no_playlist;
                        Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            default:
                handled = false;
        }

        if (!handled) {
            return super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Records the requested sound type and track, then asks the user to allow system setting
     * changes. OK opens the system screen for this package with request code 50, whose result
     * lands in onActivityResult. Cancel, a back press or any other button clears both pending
     * values to -1.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = position;
        String permissionRequest = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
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
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(permissionRequest, dialogClickListener, cancelListener);
    }

    /**
     * Both buttons use the same click listener, which tells them apart by its which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Second step of setting a sound. If storage write permission is missing, the sound type 1, 2
     * or 3 doubles as the permission request code, so onRequestPermissionsResult can tell which
     * sound was asked for. A rationale dialog comes first when the system recommends one. If
     * permission is already held, the type is mapped to a RingtoneManager constant and applied at
     * once.
     */
    private void requestStoragePermissionForSet(int ringtoneType, int position) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permissionRequest = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRingtoneType holds the type stored at the start of this
                                // method, so it serves as the request code here.
                                ActivityCompat.requestPermissions(Radio257979.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(permissionRequest, dialogClickListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // TYPE_ALL only marks an unknown type. Any value other than 1, 2 or 3 leaves it, and
            // then nothing is set.
            int type = RingtoneManager.TYPE_ALL;
            switch (ringtoneType) {
                case 1:
                    type = RingtoneManager.TYPE_RINGTONE;
                    break;
                case 2:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    break;
                case 3:
                    type = RingtoneManager.TYPE_ALARM;
                    break;
                default:
                    break;
            }

            if (type != RingtoneManager.TYPE_ALL) {
                setTrackAsSound(position, type);
            }

            // Clear the pending stuff as well.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Maps request codes 1, 2 and 3 back to ringtone, notification and alarm, using the track kept
     * in pendingTrackIndex. A denied or cancelled request does nothing. Other codes go to the
     * superclass, and the pending values are reset for those codes as well.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Always clear.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request code 50 is the write-settings screen. Its resultCode is not read; the grant is
     * checked again through canWriteSettings. On success, the stored type and track continue to
     * the storage permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        switch (requestCode) {
            case 50:
                // Check if it was granted.
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        requestStoragePermissionForSet(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
        }

        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    /**
     * Handles the player control buttons. Play hands this playlist to the service and starts it at
     * the playlist's current index, or 0 when there is no playlist. Pause and stop just send the
     * service's actions. With no bound service these three buttons do nothing.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int track = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", track);
                playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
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
            // When this playlist is the one playing, previous and next go to the service.
            // Otherwise only the local selection moves and the list is redrawn, without starting
            // playback.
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
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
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
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // getShuffleMode reads the saved preference first, so the toggle follows the stored
            // mode even when the playlist's own field differs.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing
            // playlist or a null mode counts as OFF, so the first tap then selects ONE_TRACK.
            switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Looks the view up lazily and keeps it. When the layout has no time_current view, the text is
     * dropped silently.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text reaches
     * onSaveInstanceState and the receivers' comparisons.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Selects and plays one position. The index is set on the local playlist first, so it changes
     * even when no service is bound or the adapter has no item there. When the service is not yet
     * bound, the play intent doubles as the bind intent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Clearing the cached title view makes syncPlayerUi fetch the now-playing text again,
            // because it sets the title only while this field is null.
            trackTitleView = null;

            // Bind to the service if it's not bound.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlayerUi();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is reached in-process through ServiceBinder's serviceRef, and its get
            // may return null, hence the null checks that follow.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            // Bind successful
            serviceBound = true;
            syncPlayerUi();

            // If the player is paused, show the blinking time.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            // With no playlist yet, auto play waits; refreshPlaylistAdapter runs the same check
            // when the playlist broadcast arrives.
            if (playlist == null) {
                return;
            }

            if (audioService == null) {
                return;
            }

            // Reconciles the two playlists. A service with no playlist, or an empty one, is given
            // this activity's list. A service playing the same list has its instance adopted here
            // and in the adapter, so activity and service then share one Playlist object.
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist == null || audioPlaylist.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            } else {
                if (playlist.isSameAs(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // Refresh if necessary.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
            }

            // Auto play fires only when the service is stopped, or paused on a different playlist.
            // A pending autoPlayTrackIndex wins over startAutoPlay. Both are consumed here, so
            // refreshPlaylistAdapter does not repeat the request.
            boolean joined = playlist.isSameAs(audioService.getPlaylist());
            boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !joined);
            if (autoPlayTrackIndex >= 0) {
                if (canAutoPlay) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                startAutoPlay = false;
            } else if (startAutoPlay) {
                if (canAutoPlay) {
                    playTrack(0);
                }
                startAutoPlay = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // On connect, the cache service is switched to audio_cache.dat and asked to load
            // Radio257979_cache.dat, and then a cache check over the current playlist starts,
            // which needs audioCacheService to be set.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio257979_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            dataLoader = null;
        }
    };

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Audio settings in one named preferences file: PLAYLIST_MODE and REPEAT_MODE. List position
     * and player state go to getPreferences instead, which is private to this activity.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev665279.app975260.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Each tick flips the time view between visible and invisible. Callers start the timer on
     * Paused, and stop it and restore visibility on Playing, Stopped and Preparing.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service position, then reposts itself after 1000
     * ms on the same view, but only while the service reports playing; a pause or stop ends the
     * chain at the next run. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater =  new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // We have a seek bar. Update its progress and the timestamp.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // No seek bar. We need to just update the timestamp.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private boolean canWriteSettings() {
        // If it's below Android Marshmallow, we can just return true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return Settings.System.canWrite(this);
    }

    /**
     * Returns false only when a telephony manager exists and its phone type is PHONE_TYPE_NONE. A
     * missing telephony manager counts as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                return true;
            }
            return false;
        }
        return true;
    }

    private void showRefreshAction() {
        // The refresh menu item will be null if it hasn't been shown yet.
        // So we flag the fact so it can be set correctly when onCreateOptionsMenu()
        // is called.
        boolean willShow = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            willShow = false;
        }
        refreshProgressPending = willShow;
    }

    /**
     * Collapses the refresh item's action view if the item exists, and drops any pending request
     * so a later onCreateOptionsMenu will not expand it again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressPending = false;
    }

    /**
     * Refreshes the player strip only when this playlist is the service's. For an active service,
     * it sets the title (only while the title view is not cached), the current time and, while
     * playing, a single progressUpdater chain. Calling removeCallbacks first keeps repeated calls
     * from stacking chains.
     */
    private void syncPlayerUi() {
        // Update the current track's status with the stored status.
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.isActive()) {
                // Set the track info.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                setCurrentTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows exactly one of play and pause. Pause shows only while playing and while this playlist
     * is the one playing, so playback of another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean playerPlaying) {
        boolean showPause = playerPlaying && isPlaylistPlaying();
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
     * Example: title "Song", album "A", artist "B" and no year give "Song (A, B)". A
     * shareable URL is appended after a space. With no title, the URL alone is used. The result is
     * always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String playerTitle = audioItem.title;
            if (playerTitle != null && playerTitle.length() > 0) {
                nowPlayingText = playerTitle;

                // Show the album, artist, and year in parentheses, if available.
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // More cases: artist "B" with year "1999" and no album give "Song (B, 1999)", and
                // a year alone gives "Song (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText = nowPlayingText + " (";
                    if (hasAlbum) {
                        nowPlayingText = nowPlayingText + album;
                        if (hasArtist) {
                            nowPlayingText = nowPlayingText + ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText = nowPlayingText + artist;
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else {
                        nowPlayingText = nowPlayingText + year;
                    }
                    nowPlayingText = nowPlayingText + ")";
                }

                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which can be separate
     * objects, and stores it under PLAYLIST_MODE with a synchronous commit. The message is shown
     * only when it is non-empty, so menu callers pass null for a silent change.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat mode reaches the service through its setRepeatMode method, not a field. The
     * REPEAT_MODE value is written here, but the playlist broadcasts in this class use
     * RepeatModeDefault rather than reading it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Resolution order: the saved PLAYLIST_MODE, then the local playlist's mode, then the
     * service's, then SEQUENTIAL. Enum.valueOf throws IllegalArgumentException if the stored name
     * matches no constant. A null mode from the local playlist or the service is returned as it
     * is.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            }
        }
        return mode != null ? mode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Repeat mode given to every loaded or expanded playlist by PlaylistManagerReceiver.
     */
    static Playlist.RepeatMode RepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * One Toast is created lazily and reused, so each new message replaces the text on that same
     * toast.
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
     * Stores the first fully visible list row (0 when none is fully visible) in the activity's
     * private preferences. With a playlist, it also stores the playback state name and current
     * index. Nothing is written before layoutManager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int recyclerPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (recyclerPosition == RecyclerView.NO_POSITION) {
                recyclerPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", recyclerPosition);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        int trackIndex = playlist.getCurrentIndex();
                        ed.putInt("currentTrack", trackIndex);
                    }
                    ed.commit();
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds "radio_event" from the lower-cased type name.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to expand the playlist from the four resource arrays and
     * save the result to Radio257979_playlist.json. The result arrives at PlaylistManagerReceiver
     * as PLAYLIST_EXPANDED, which ends the refresh indicator started here, or as ERROR.
     */
    private void loadPlaylistFromResources() {
        // Expand the playlist from the resources on a background service.
        Intent expandIntent = new Intent("com.mivorio.dev665279.app975260.Radio257979.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio257979_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio257979/radio_playlist_975260_665279_257979";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // The playlist with this path and these modes is set as the manager's current playlist
        // before the expand service starts.
        Radio257979_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257979_track_files);
        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257979_track_titles);
        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257979_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257979_track_types);
        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257979_playlist.json");
        expandIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * Creates the adapter the first time and otherwise swaps in the current playlist, then scrolls
     * to the saved listIndex. It also runs the auto play check shared with the service connection.
     * A pending index, or startAutoPlay, plays only if the service is stopped or paused on another
     * list, and the request is consumed either way. Without a bound service the request stays
     * pending for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio257979));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                Playlist playingPlaylist = audioService.getPlaylist();
                boolean joined = playlist.isSameAs(playingPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && (!joined))) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (startAutoPlay) {
                Playlist playingPlaylist = audioService.getPlaylist();
                boolean joined = playlist.isSameAs(playingPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !joined)) {
                    playTrack(0);
                }
                startAutoPlay = false;
            } else {
                return;
            }

            startAutoPlay = false;
        }
    }

    /**
     * True only when both exist and the service's playlist is the same list by isSameAs, which
     * need not be the same object.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Builds the control strip and the list, restores dialog and refresh state, reads auto play
     * extras, then picks the playlist source. A fixed playlist is built synchronously from
     * resources. An expandable one is requested from the manager service and arrives later through
     * PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257979_activity_title);

        // The controls layout is inflated into the stub on each creation; if inflation yields
        // nothing, the stub is hidden.
        ViewStub idStub = (ViewStub) findViewById(R.id.music_controls);
        if (idStub != null) {
            idStub.setLayoutResource(R.layout.radio_controls);
            // The inflated controls keep the id from their own layout.
            idStub.setInflatedId(View.NO_ID);
            View inflated = idStub.inflate();
            if (inflated == null) {
                idStub.setVisibility(View.GONE);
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

        // The layout must contain the recycler view, because it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // appNameId starts at -1, which equals 0xffffffff, so the app name id is looked up only
        // while it still holds that initial value.
        if (appNameId == 0xffffffff) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // Set if the track info dialog is showing or its info is still being fetched.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            lastTrackInfoUrl = savedInstanceState.getString("LastBad7Html");

            // A restored pending item means a track info fetch was interrupted. The local flag is
            // set so the playlist load below uses a max age of 0.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the status text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        // Intent extras are read only on a fresh start. After a recreation, autoPlayTrackIndex
        // stays -1.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay only when created fresh and not from the notification.
        startAutoPlay = (savedInstanceState == null && (!fromNotification));

        // If the manager is already loading or expanding, no new request is made, and its
        // broadcast will supply the playlist. In that case playlistExpandable is recomputed only
        // on a fresh start; otherwise the restored value stands.
        boolean managerLoading = (Radio257979_PlaylistManager.isLoadingOrExpanding(this));
        if (!managerLoading) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio257979_track_types, R.array.Radio257979_track_files);
            if (playlistExpandable) {
                // Expandable lists keep the refresh item. The saved file is loaded with a 24-hour
                // max age, or 0 while track info is showing or being fetched.
                needRefreshAction = true;

                // Load the saved playlist.
                loadPlaylist(this.showingTrackInfo || showingTrackInfo ? 0L : 86400000L /* 24 hours */);
            } else {
                // We have a full playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio257979/radio_playlist_975260_665279_257979";
                // The fixed playlist gets the same path, source, shuffle mode, OFF repeat mode and
                // class-name id as the one built in loadPlaylistFromResources.
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio257979_track_files,
                        R.array.Radio257979_track_titles, R.array.Radio257979_track_descriptions,
                        R.array.Radio257979_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistAdapter();
            }
        } else if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio257979_track_types, R.array.Radio257979_track_files);
            needRefreshAction = playlistExpandable;
        }

        if (managerLoading) {
            if (Radio257979_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing 0xffffffff makes applyToolbarTheme take its text color from the toolbar theme
        // attribute rather than from a swatch.
        applyToolbarTheme(0xffffffff);
    }

    /**
     * Saves the list position and player state each time the activity leaves the foreground, and
     * clears retainingInstance, which onRetainCustomNonConfigurationInstance sets during a
     * configuration change.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save the current list index and player state.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        // Cancels any track info task with interruption allowed, drops the pending item and the
        // service reference, and stops the blink timer before the base class tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // Release the service connection reference.
        audioService = null;
        blinkHelper.stop();
        super.onDestroy();
    }

    /**
     * Writes everything onCreate reads back. The scroll offset is captured from the live dialog
     * only while track info is showing; otherwise TrackInfoScrollY is not written, and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save the track info so the dialogs can be populated again.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastTrackInfoUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Dialog 2 shows the collected track info and clears showingTrackInfo when dismissed with OK
     * or cancelled. Dialog 3 is an indeterminate progress dialog. Cancelling it while a task runs
     * cancels that task and removes the dialog, so the next showDialog(3) builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case 2: // Track Info
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and its scroll view.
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
            case 3: // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // Track Info
                // The title always shows, with track_has_no_title when it is empty. Each of the
                // artist, album, year, shoutcast and description sections shows with its heading
                // and divider only when its text is non-empty, and is hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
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
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved scroll offset is applied in a posted Runnable, so it
                                // runs after the current layout pass rather than during this
                                // preparation.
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: // Getting track info
                // Live streams are queried as streams. Non-stream assets are read through a file
                // descriptor. Everything else is fetched remotely. Every path ends in
                // showTrackInfo or in removal of the progress dialog.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Reload or not, depending on if we've already retrieved it.
                        if (isNewTrackInfoUrl(item.uri)) {
                            pendingTrackInfoItem = item;
                            TrackInfoCallback listener =
                                    new TrackInfoCallback() {
                                        @Override
                                        public void onInfoReady(final StreamInfo streamInfo) {
                                            showTrackInfo(item, streamInfo);
                                        }

                                        @Override
                                        public void onError(String error) {
                                            onInfoReady(StreamInfo.empty());
                                        }
                                    };
                            // The task is kept in trackInfoTask so that cancelling dialog 3 or
                            // destroying the activity can cancel it. An error becomes
                            // StreamInfo.empty, so the dialog still opens with the item's own
                            // fields.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;

                        TrackInfoCallback listener =
                                new TrackInfoCallback() {
                                    @Override
                                    public void onInfoReady(final StreamInfo streamInfo) {
                                        showTrackInfo(item, streamInfo);
                                    }

                                    @Override
                                    public void onError(String error) {
                                        onInfoReady(StreamInfo.empty());
                                    }
                                };

                        // Asset items are opened from the app's assets, under the playlist folder
                        // when one is set. Example: folder "radio" and uri "a.mp3" open
                        // "radio/a.mp3"; a null or empty folder opens "a.mp3".
                        if (item.isAsset()) {
                            MetadataTask metadataTask = new MetadataTask(listener);
                            trackInfoTask = metadataTask;
                            try {
                                AssetFileDescriptor fd;
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String path;
                                if (folder == null || "".equals(folder)) {
                                    path = fileName;
                                } else {
                                    path = folder + "/" + fileName;
                                }

                                fd = this.getAssets().openFd(path);
                                metadataTask.execute(fd);
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch is abandoned. The task
                                // and pending item are cleared, and the progress dialog is removed
                                // in a posted Runnable, so no info dialog appears.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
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
                            // Any other item is fetched by its URI through RemoteInfoTask.
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(item.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // There's no track info, so remove the dialog.
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // Called from the task callbacks. It clears the task and the pending item at once, then
        // posts the dialog swap to the handler so the dialogs change on the main thread.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Replace the progress dialog with the track info dialog.
                    removeDialog(3);
                    setTrackInfo(item, streamInfo);
                    // A new info dialog always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio257979.this.showDialog(2);
                    isNewTrackInfoUrl(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String shoutcastString;
        // StreamInfo.empty() is compared by reference and means no stream data. In that case, or
        // for an item that is not a live stream, the title stands alone and the shoutcast section
        // stays empty.
        if (streamInfo != null && streamInfo != StreamInfo.empty() && item.type.isLiveStream()) {
            // Example: station title "Station A" playing "Tune" gives "Station A", two line
            // separators, then "Tune". With an empty song title, the station title stands alone.
            String separator = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + streamInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Show the status, the listeners and the bitrate.
            shoutcastString = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
            shoutcastString += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + separator;
            shoutcastString += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + separator;
            shoutcastString += getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + separator;
            shoutcastString += getString(R.string.metadata_bitrate, streamInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastString = "";
        }
        trackInfoShoutcast = shoutcastString;

        // Artist, album and year come from streamInfo for every item type, not only live streams;
        // the description always comes from the item.
        trackInfoArtist = streamInfo != null ? streamInfo.artist : "";
        trackInfoAlbum = streamInfo != null ? streamInfo.album : "";
        trackInfoYear = streamInfo != null ? streamInfo.year : "";
        trackInfoDescription = item.description;
    }

    private boolean isNewTrackInfoUrl(String url) {
        boolean changed = false;
        if (url != null) {
            // True only for a non-null URL that differs from lastTrackInfoUrl; a null URL counts
            // as unchanged.
            changed = !url.equals(lastTrackInfoUrl);
        }
        return changed;
    }

    // Checks the cache records of the playlist's items against the files on disk, in place of a
    // check that is still running
    private void startCacheSync() {
        // After cancel(true), AsyncTask calls the old task's onCancelled instead of onPostExecute,
        // so only the newest check redraws the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private boolean isCachedFileAvailable(String fileName) {
        // True only when the cache service is bound, the name is non-empty and the path it
        // resolves to exists on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Hands a loaded playlist to the service while keeping playback on the same track. If the
     * service's list matches neither this activity's playlist nor the new list, the method returns
     * and the service keeps its own list. If the service's list is not a match for this activity's
     * playlist but is the same list as the new one, its current index is kept only while that
     * index's item is still the service's current item. Otherwise the item is searched for in the
     * new list by identity, then by URI. The service's playback state is then copied onto the new
     * list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is playing selected in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: service index 4 no longer holds the service's current item, and
                    // that item sits at position 2 of the new list, found by URI only; index
                    // becomes 2 and is selected. Not found at all leaves -1, which isValidIndex
                    // rejects.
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
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected void onStart() {
        // Each start reads the player type and binds both services unless they are already bound
        // or binding. It registers the three local receivers once, since onStop unregisters and
        // nulls them, and then brings the player strip up to date.
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Connect to the service to start getting updates.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries a START action and player type 3. serviceBinding blocks a
            // second bind until onStop resets it.
            Intent playIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.Radio257979.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257979.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257979.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257979.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        syncPlayerUi();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, cancels
        // the cache check, unbinds both services and unregisters the receivers. The progress chain
        // stops, and the cached title and seek bar views are dropped so they are looked up again
        // after the next start.
        super.onStop();

        if (playlistExpandable) {
            if (!Radio257979_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect if we're no longer visible.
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
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257979_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        // After a delayed ad load, the banner is loaded again into the same container used in
        // onCreate.
        super.onDelayedAdLoad();

        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int nativeThemeColor, int nativeTextColor) {
        // A theme color other than 0xffffffff tints the music_controls container. The text color
        // is then passed on, and there 0xffffffff again means falling back to the toolbar theme.
        if (nativeThemeColor != 0xffffffff) {
            toolbarColor = nativeThemeColor;
            LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(nativeTextColor);
    }

    /**
     * Resolves the foreground color for the control strip: the swatch text color when given, else
     * the text color of the toolbar theme. The accent color starts equal to it and is replaced by
     * the theme's accent when the attribute resolves. Play, pause and stop icons are tinted with
     * SRC_IN and the title and time text recolored. Views missing from the layout are skipped.
     */
    private void applyToolbarTheme(int swatchTextColor) {
        int themeResId;

        // Handle the toolbar theme colors.
        if (swatchTextColor == 0xffffffff) {
            themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                toolbarThemeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            toolbarThemeColor = swatchTextColor;
        }

        toolbarAccentColor = toolbarThemeColor;    // Default, may be overridden by the theme attributes.

        themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), toolbarThemeColor);
        }

        // Apply to the various views.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackText = (TextView) findViewById(R.id.track_title);
        if (trackText != null) {
            trackText.setTextColor(toolbarThemeColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(toolbarThemeColor);
        }

        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Last check before handing off to SetRingtoneService. It needs mounted external storage, a
     * playlist, a valid item that is not a live stream, and phone service when the type is a
     * ringtone. Each failure shows its own toast and stops. The service receives the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setTrackAsSound(int position, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            // Can't use streams for ringtones.
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Names the sound for toasts. It accepts only the three RingtoneManager types, which are the
     * only ones setTrackAsSound receives in this class; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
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
     * Asks the manager service to load Radio257979_playlist.json, passing the maximum age in
     * milliseconds. The outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which falls
     * back to expanding from resources.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.mivorio.dev665279.app975260.Radio257979.PlaylistManager.action.LOAD", null,
                    this, Radio257979_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257979_playlist.json");
        loadIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev665279.app975260.Radio257979.PlaylistManager.action.SAVE", null,
                this, Radio257979_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257979_playlist.json");
        // The manager's current playlist is set before the SAVE intent starts, so the service has
        // this activity's playlist to save.
        Radio257979_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected void onRestart() {
        // Only expandable lists are checked again on return. An EXPANDED status in the manager
        // reloads from resources, a SAVED status reloads the file with a 24-hour max age, and any
        // other status changes nothing.
        super.onRestart();

        // Check if the expandable playlist has been updated and if we need to
        // switch to show it.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio257979_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                loadPlaylistFromResources();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's records for the playlist's items with the files on disk and
     * with what the audio service is doing. doInBackground runs off the main thread and returns
     * whether any record changed. onPostExecute then redraws the list, unless the task was
     * cancelled. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio257979 activity;

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Queued downloads are started again only while the network is connected.
                boolean connected = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // playingItem is the service's current item only when this list is the one
                    // playing; otherwise it is AudioItem.empty.
                    AudioItem playingItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isPlayingItem = audioItem.isSameAs(playingItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A saved file that is missing makes the entry unsaved. A
                                // DOWNLOADED entry becomes saved if its file exists, otherwise it
                                // goes back to NONE.
                                if (cacheItem.saved) {
                                    if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED record starts downloading if its item is downloadable
                                // and not a live stream. A record left as PLAYING or STREAMING for
                                // an item that is not currently playing from this list is set to
                                // STOPPED.
                                if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playlistPlaying || !isPlayingItem)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing item's record then follows the service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused. Example: a streaming
                            // current item is set to STREAMING and marks the list changed on every
                            // pass.
                            if (playlistPlaying && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the file checks run. A saved record whose
                    // file is gone becomes unsaved, a DOWNLOADED record is saved or reset to NONE,
                    // and any other record is left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.saved) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemSaved(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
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
            }
            return Boolean.valueOf(changed);
        }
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Receives the audio service's local broadcasts; all of them are ignored unless this
            // activity's playlist is the one the service plays.
            String action = intent.getAction();

            // Display the appropriate info when we get the broadcast message.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is null or names no PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                // Playing, Stopped and Preparing stop the blink timer and make the time view
                // visible again; Paused starts the timer. Stopped also zeroes the seek bar and the
                // time, and blanks the title unless it already shows no_track. Every state ends
                // with a list redraw.
                switch (state) {
                    case Playing:
                        syncPlayerUi();
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        // Do nothing.
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position extra defaults to 0 when absent.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String playerText = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows no_track. While the service is stopped, a new text
                // becomes an empty title unless the current status is already no_track.
                if (playerText == null || playerText.length() == 0) {
                    playerText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        playerText = "";
                    }
                }
                setTrackTitle(playerText);
            } else if ("com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the
     * manager's current playlist with repeat OFF and the resolved shuffle mode, hand it to the
     * service and refresh the list. PLAYLIST_NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev665279.app975260.Radio257979.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or is playing the list shown so far, so that it then receives the new
                // one as well.
                boolean playingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = RepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist audioPlaylist = Radio257979_PlaylistManager.getCurrentPlaylist();
                if (audioPlaylist != null) {
                    playlist = audioPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    // A loaded playlist also starts a cache check while the cache service is
                    // bound, and is saved back to the file.
                    if (cacheBound) {
                        startCacheSync();
                    }

                    savePlaylist();

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlayerUi();
                    // If the player is paused, show the blinking time.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev665279.app975260.Radio257979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                loadPlaylistFromResources();

            } else if ("com.mivorio.dev665279.app975260.Radio257979.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = RepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Expanded playlist from resources.
                Playlist audioPlaylist = Radio257979_PlaylistManager.getCurrentPlaylist();
                if (audioPlaylist != null) {
                    playlist = audioPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh indicator started by loadPlaylistFromResources ends here, whether or
                // not a playlist was available.
                hideRefreshAction();
            } else if ("com.mivorio.dev665279.app975260.Radio257979.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, ending the refresh indicator; loading and
                // saving errors are ignored. valueOf throws for a status name that matches no
                // constant.
                String statusCode = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus currentStatus = PlaylistStatus.valueOf(statusCode);
                    switch (currentStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }
}
