/*
 * Runs a radio-style playlist screen. It builds a Playlist from resources, or gets one from
 * Radio257877_PlaylistManager, and shows it in a RecyclerView through PlaylistAdapter. Playback
 * commands go to AudioService as started-service intents, while bound connections to AudioService
 * and AudioCacheService give direct references for state queries. Player and playlist-manager
 * events return as local broadcasts that refresh the title, time text, seek bar, play/pause
 * buttons and list rows. Long-press menu entries start track-info lookups, cache downloads and
 * deletions, sharing, or a flow that sets a track as ringtone, notification or alarm sound after
 * settings and storage permissions.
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio257877 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackMenuListener {

    /**
     * Static, so it is shared by every instance of this activity rather than reset on each
     * recreation.
     */
    private static boolean active = true;
    /**
     * One helper shared by all instances; isParentReachable asks it whether the "material" parent
     * can be reached from here.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo, and the share paths use it to
     * fall back to the app name when no track text exists.
     */
    int appNameId = -1;

    /**
     * A set-as request in flight: one of the REQUEST_SET_* codes and the playlist index it
     * targets. They carry the request across the write-settings screen and the storage permission
     * prompt; -1 in either field means nothing is pending, and each end of the flow resets both.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;
    /**
     * Bar color from the toolbar swatch; onToolbarSwatchReady stores it only when it is not -1 and
     * paints the music controls with it.
     */
    private int toolbarColor;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so repeated shuffle or repeat toggles change the text of
     * one toast instead of queuing new ones.
     */
    private Toast toast = null;
    /**
     * Starting values only; applyTheme overwrites both before the controls are tinted.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBinding marks that bindService was called for AudioService, serviceBound that the
     * connection reported in. onStart binds only when both are false, so a bind still in progress
     * is not requested twice; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set in cacheConnection on connect and cleared on disconnect or in onStop;
     * PlaylistManagerReceiver starts a cache sync only while it is true.
     */
    private boolean cacheBound;
    /**
     * These three flags gate both the context-menu entries and the handlers for ringtone,
     * notification and alarm, so an entry and its action are enabled together.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * shareAllowed gates the per-track share entry in the context menu; shareEnabled decides
     * whether the toolbar share action is kept in the options menu.
     */
    private boolean shareEnabled = true;
    /**
     * Taken from the binder in playbackConnection, so it is null until the service connects;
     * onDestroy drops it.
     */
    private AudioService audioService;
    /**
     * Flipped on every blinkTimer tick so the time text alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkOn = false;
    /**
     * Created with the looper of the thread that builds the activity, the main thread, so tasks
     * post their results here to touch dialogs and views.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Process-local broadcasts; it is fetched in onCreate, before onStart registers any receiver
     * with it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while it is registered, from onStart to onStop,
     * which lets onStart and onStop skip work already done.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Direct reference from cacheConnection; when it is null the menu handlers fall back to
     * starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * Last text passed to setTrackTitle; it is saved in onSaveInstanceState and pushed back to the
     * title view in onCreate.
     */
    private String statusText;
    /**
     * At most one sync pass is kept: startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for the track-info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The item whose info is being fetched while the progress dialog is up. It is saved as a
     * parcelable, so after recreation onPrepareDialog for the progress dialog can start the lookup
     * again.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task; cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Texts shown in the track-info dialog; a null or empty value hides the heading, divider and
     * text of that section.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * URI of the last live stream whose lookup failed; isNewHtml compares against it so that
     * stream is not queried again. It is volatile so a write made from a task callback on another
     * thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Scroll offset of the track-info dialog, reset to 0 for each new lookup and restored after
     * recreation.
     */
    int trackInfoScrollY;
    /**
     * True while the track-info dialog is meant to be open; onPrepareDialog fills the views only
     * when it is set, and OK or cancel clears it.
     */
    boolean showingTrackInfo;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader activeLoader;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, read only on first creation.
     * Whichever of bindPlaylistToList or the service connection first has both a playlist and a
     * service uses it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True on a fresh launch that did not come from a notification; it plays track 0 once if the
     * service is idle, and takes second place to autoPlayTrack.
     */
    private boolean autoPlay;
    /**
     * Whether the playlist comes through Radio257877_PlaylistManager (load, expand, save) instead
     * of being built straight from resources; it is kept across recreation.
     */
    private boolean expandable;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retaining;
    /**
     * A refresh animation was requested before the options menu existed; onCreateOptionsMenu
     * starts it once the refresh item is found.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh action in the options menu; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Refresh menu item, or null when the menu has not been built or the action was removed.
     */
    private MenuItem refreshItem;

    // Request codes
    private static final int REQUEST_SET_RINGTONE_PERMISSION = 1;
    /**
     * The three set-as codes serve as pendingType values, as runtime permission request codes and
     * as the keys of the switches in requestSetAs and onRequestPermissionsResult, so they must
     * stay distinct from each other and from the write-settings code.
     */
    private static final int REQUEST_SET_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_SET_ALARM_PERMISSION = 3;
    /**
     * Used only with startActivityForResult for the system write-settings screen and matched in
     * onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    // UI
    protected RecyclerView recyclerView;
    /**
     * saveListIndex reads the first fully visible row from it and bindPlaylistToList scrolls back
     * to that row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up lazily by onCreate and updateControls; updateControls swaps the play and pause
     * buttons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Found lazily by resetSeekBar and dropped in onStop, so the progress code updates the bar
     * only when it has been found.
     */
    private SeekBar seekBar;
    /**
     * Cleared in onStop and playTrack; refreshPlayerUi sets the title from the service only while
     * this is null, so each cleared reference brings in the service's title once.
     */
    private TextView trackTitleView;
    /**
     * The time label; progressRunnable is posted on it and removed from it in onStop.
     */
    private TextView timeCurrentView;

    // Functional
    private Playlist playlist;

    // Preferences
    private static final String LIST_INDEX = "listIndex";

    /**
     * Builds the event name by lowercasing the type name and adding a suffix: "Radio" becomes
     * "radio", which gives "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    // Feature switches fixed for this player type
    private static boolean usesAudioCache() {
        return false;
    }

    private static boolean showsTrackTime() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean autoStartsPlayback() {
        return false;
    }

    /**
     * Each playlist delivered by the playlist manager gets this repeat mode, so after a load or
     * expand repeat is back to OFF whatever was chosen before.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * This screen leaves the window color to the base activity's default handling.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same resource string is used as the toolbar title in onCreate.
        return getString(R.string.Radio257877_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the "listening to" text for one item. With a title, the present fields among album,
     * artist and year follow in parentheses, separated by commas; remote items then get a space
     * and their URI. Without a title only the URI is used, if there is one. For example, title
     * "Song", album "A", no artist and year "1999" give "Song (A, 1999)". The text is then
     * formatted into the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String yearStr = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = yearStr != null && yearStr.length() > 0;
                // Parentheses are added only when at least one of album, artist or year is
                // present; a bare title stays as it is.
                if (haveAlbum || haveArtist || haveYear) {
                    text = title + " (";
                    if (haveAlbum) {
                        text += album;
                        if (haveArtist) {
                            text += ", " + artist;
                        }
                        if (haveYear) {
                            text += ", " + yearStr;
                        }
                    } else if (haveArtist) {
                        text += artist;
                        if (haveYear) {
                            text += ", " + yearStr;
                        }
                    } else if (haveYear) {
                        text += yearStr;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                // Only remote items get their address appended, so shared text for a local or
                // asset item shows metadata alone.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    String url = item.uri;
                    text += url;
                }
            } else {
                // With no title, the URI becomes the whole text, and it stays empty when the URI
                // is null or empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The built text is inserted as the format argument of listening_to, even when it is
        // empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * A negative index is ignored; any other index plays that row through playTrack.
     */
    @Override
    public final void onItemClick(int listIndex) {
        if (listIndex < 0) return;
        playTrack(listIndex);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry stores the list index as its item id and
     * the action as its group id (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), and
     * onContextItemSelected reads both back. An invalid index gives an empty menu.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int listIndex) {
        if (playlist != null && playlist.isValidIndex(listIndex)) {
            AudioItem audioItem = playlist.getItem(listIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone; isCellularDevice counts a device without a
            // TelephonyManager as a phone.
            if (ringtoneAllowed && isCellularDevice()) {
                menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the list index back from the item id and the action from the group id.
     * ListView.INVALID_POSITION, which is -1, and unknown groups go to the base class; every
     * handled group returns true even when a null check skipped its work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int listIndex = item.getItemId();
        if (listIndex == ListView.INVALID_POSITION) {
            return super.onContextItemSelected(item);
        }
        // Groups 11 to 19 act on cache and playback state and groups 1 to 6 match the entries
        // added in onCreateTrackMenu.
        int group = item.getGroupId();
        Intent intent;
        AudioItem audioItem;
        switch (group) {
            // Groups 14 and 15 both just play the row.
            case 14:
            case 15:
                playTrack(listIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            // Pause is sent only when the row is the current track of the playlist the service is
            // playing; otherwise it would pause some other track. Player type 3 and auto-play off
            // are set on the service before the intent goes out.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isSelectedTrack = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex));
                    if (isSelectedTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean isSelectedTrack = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex));
                    if (isSelectedTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            // Restart from the beginning: for the current track the service position is reset and
            // cached progress set to 0; for any other row only the cache progress is reset. The
            // list is redrawn so the row's progress display matches.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean reload = false;
                    boolean isSelectedTrack = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex));
                    if (isSelectedTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(listIndex), 0);
                        }
                        reload = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(listIndex), 0);
                        reload = true;
                    }
                    if (reload) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy, through the bound cache service when it is connected,
            // otherwise by starting AudioCacheService with the DELETE action and the item URI.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(listIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // Download and then play. A PLAY intent for AudioService is wrapped in a PendingIntent
            // and handed to the cache service, which fires it after the download. Live streams and
            // items that cannot be downloaded are skipped.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(listIndex);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            // Every PendingIntent here gets a fresh request code from
                            // RequestCodes.next(), so two pending intents for different tracks are
                            // not merged into one by the system.
                            final int requestCode = RequestCodes.next();
                            final Playlist playlistForIntent = playlist;
                            final String trackTitle = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", listIndex);
                            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                            if (playlistForIntent != null) {
                                playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID", playlistForIntent.id);
                            }
                            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio257877_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", trackTitle);
                            }
                            // A fixed list is saved here, as the load intent reads its file.
                            if (!expandable) {
                                savePlaylistState();
                            }
                            // The player also gets a pending intent that asks the playlist manager
                            // to load Radio257877_playlist.json, the file savePlaylistState
                            // writes.
                            Intent loadIntent = Radio257877_PlaylistManager.createLoadIntent(this, "Radio257877_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // PendingIntent.getService can return null; then nothing is queued and
                            // the user sees an error toast.
                            if (pendingPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingPlayIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(intent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            // Download only: the same path as group 11 but without a play intent, and AUTOPLAY
            // false when going through startService.
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(listIndex);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            // Cancel works only through the bound cache service; while it is not connected the
            // request is dropped.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(listIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Track info: the item is stored in pendingItem and the progress dialog is shown;
            // onPrepareDialog for STATE_PROGRESS then picks and starts the lookup for it.
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(listIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(STATE_PROGRESS);
                    }
                }
                break;

            // Setting a sound first needs the system write-settings permission. With it,
            // requestSetAs moves on to the storage permission; without it, requestWriteSettings
            // asks the user and onActivityResult resumes the flow.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSetAs(REQUEST_SET_RINGTONE_PERMISSION, listIndex);
                    } else {
                        requestWriteSettings(REQUEST_SET_RINGTONE_PERMISSION, listIndex);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSetAs(REQUEST_SET_NOTIFICATION_PERMISSION, listIndex);
                    } else {
                        requestWriteSettings(REQUEST_SET_NOTIFICATION_PERMISSION, listIndex);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSetAs(REQUEST_SET_ALARM_PERMISSION, listIndex);
                    } else {
                        requestWriteSettings(REQUEST_SET_ALARM_PERMISSION, listIndex);
                    }
                }
                break;

            // Shares one row as plain text through ACTION_SEND, with a toast instead when there is
            // no playlist or no item at that index.
            case 4:
                if (shareAllowed) {
                    intent = null;
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(listIndex);
                        if (selectedItem != null) {
                            String info = describeItem(selectedItem);
                            // Falls back to the app name in the listening_to text when the item
                            // description is empty.
                            if (info.length() == 0) {
                                String appName = AppInfo.getAppName(this, appNameId);
                                info = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, info);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Returning true tells the framework the selection was consumed, so the base class does
        // not also handle it.
        return true;
    }

    /**
     * Stores the pending request, then asks for confirmation. OK opens the system write-settings
     * screen for this package, and its result arrives in onActivityResult under
     * REQUEST_WRITE_SETTINGS_PERMISSION. Cancel and back both clear the pending request, so no
     * later result can act on it.
     */
    private void requestWriteSettings(final int type, final int listIndex) {
        pendingType = type;
        pendingTrack = listIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener action = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev665279.app975260"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    }
                    // The negative button shares this listener, so any button other than OK ends
                    // up here.
                    default:
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrack = -1;
            }
        };
        showConfirmDialog(message, action, onCancel);
    }

    /**
     * Second step of the set-as flow, which needs WRITE_EXTERNAL_STORAGE. If it is missing, the
     * user is asked, with an explanation dialog first when the platform says one should be shown,
     * and the result goes to onRequestPermissionsResult with the set-as type as request code. If
     * it is already granted the sound is set at once and the pending fields are cleared.
     */
    private void requestSetAs(int type, final int listIndex) {
        pendingType = type;
        pendingTrack = listIndex;
        int permission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after an earlier denial, so the
            // explanation is shown only then.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener action = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio257877.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                                break;

                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                };
                showConfirmDialog(message, action, onCancel);
            } else {
                // The type doubles as request code, which is how onRequestPermissionsResult knows
                // which sound to set.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Maps the request code to the RingtoneManager type; a type outside the three does
            // nothing here.
            switch (type) {
                case REQUEST_SET_RINGTONE_PERMISSION:
                    setAsType(listIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION_PERMISSION:
                    setAsType(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM_PERMISSION:
                    setAsType(listIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Ids of the two managed dialogs, used with showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog.
     */
    private static final int STATE_TRACK_INFO = 2;
    private static final int STATE_PROGRESS = 3;

    /**
     * Bundle keys for saved instance state.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";

    /**
     * Ends a lookup: the task and pending item are cleared at once, and the dialog switch is
     * posted to uiHandler so it runs on the main thread whichever thread calls. showingTrackInfo
     * must be true before showDialog, because onPrepareDialog fills the views only when it is set.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(STATE_PROGRESS);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(STATE_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a live stream. With real stream info the title gets two line
     * breaks and the current song title; for example "Station" and "Tune" give "Station", an empty
     * line, then "Tune". A status block lists online state, listeners, peak, maximum and bitrate.
     * Artist, album and year are emptied, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast = "";
        // StreamInfo.empty() is matched by reference and treated like null: only the item title is
        // shown.
        if (info != null && info != StreamInfo.empty()) {
            String lineEnd = System.getProperty("line.separator");
            String streamTitle = info.getSongTitle();
            // The stream title is not null-checked here, so getSongTitle must return a string.
            if (streamTitle.length() > 0) {
                trackInfoTitle = item.title + lineEnd + lineEnd + streamTitle;
            } else {
                trackInfoTitle = item.title;
            }
            // Any nonzero status counts as online.
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnd +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineEnd +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + lineEnd +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + lineEnd +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
        }
        trackInfoShoutcast = shoutcast;
        // Stream lookups have no album metadata, so these are cleared to keep values from an
        // earlier lookup out of the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Creates each managed dialog once; onPrepareDialog refreshes it before every showing. The
     * progress dialog is indeterminate, and cancelling it stops the running lookup. The track-info
     * dialog keeps its inflated view in trackInfoView so the fields can be filled later.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case STATE_PROGRESS: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the task and drops the pending item, so a
                // late callback finds no pending work.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(STATE_PROGRESS);
                        }
                    }
                });
                return progress;
            }

            case STATE_TRACK_INFO: {
                // Inflated without a parent because the dialog, not the activity layout, hosts it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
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
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs before each showing of a managed dialog. For track info, each of the five sections
     * shows or hides its heading, divider and text together according to whether the text is
     * empty. For progress it starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case STATE_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty title shows the track_has_no_title placeholder instead.
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    // The artist, album, year, stream-status and description blocks below all
                    // follow the same pattern; a missing view is skipped rather than failing.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll position is restored only when there is a description,
                            // since that is the section long enough to scroll.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so scrollTo runs after the new text is laid out; before
                                // layout the scroll view has no content height to scroll within.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
                break;
            }

            // Picks a lookup for pendingItem: live streams use StreamInfoTask unless their URL
            // failed last time; assets use MetadataTask on an AssetFileDescriptor; any other item
            // uses RemoteInfoTask with its URI. The task callbacks finish through showTrackInfo or
            // fillInfo.
            case STATE_PROGRESS: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // A null pendingItem, as in a progress dialog restored without an item, goes
                    // to the last branch and just swaps to the track-info dialog with the restored
                    // fields.
                    if (item.type.isLiveStream()) {
                        // isNewHtml is false for the URL stored in lastBadHtml, so a stream that
                        // just failed shows its title without another network attempt.
                        if (isNewHtml(item.uri)) {
                            TrackInfoCallback uiCallback = new TrackInfoCallback() {
                                @Override
                                public void onInfoReady(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }

                                public void notifyTaskBusy(AudioItem audioItem) {
                                    showTrackInfo(item, null);
                                }

                                public void notifyNoConnection(AudioItem audioItem) {
                                    showTrackInfo(item, null);
                                }

                                @Override
                                public void onError(String error) {
                                    // Stores the failing URL so the next info request for this
                                    // stream skips the network.
                                    lastBadHtml = item.uri;
                                    // StreamInfo.empty() is matched by reference in fillTrackInfo,
                                    // which shows just the item title for it. Busy and
                                    // no-connection pass null and get the same result.
                                    showTrackInfo(item, StreamInfo.empty());
                                }
                            };

                            // The task is kept in trackInfoTask so the progress dialog's cancel
                            // listener and onDestroy can stop it.
                            StreamInfoTask task = new StreamInfoTask(uiCallback);
                            this.trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // Known-bad stream: the dialog shows only the item title.
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        // Callback for file metadata; every failure path shows the dialog with
                        // just the item's own title and description.
                        TrackInfoCallback uiCallback = new TrackInfoCallback() {
                            // Runs on the main thread, posted from onInfoReady. It copies title,
                            // album, artist and year from the metadata, with the item title used
                            // when the metadata title is empty, clears the stream-status text,
                            // then swaps the progress dialog for the info dialog.
                            private void fillInfo(StreamInfo source) {
                                trackInfoTask = null;
                                pendingItem = null;
                                trackInfoTitle = source.title;
                                trackInfoAlbum = source.album;
                                trackInfoArtist = source.artist;
                                // An empty year means none, and the section is hidden.
                                trackInfoYear = source.year;
                                // Null and empty metadata titles both fall back to the playlist
                                // title.
                                if (trackInfoTitle == null || trackInfoTitle.isEmpty()) {
                                    trackInfoTitle = item.title;
                                }
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                removeDialog(STATE_PROGRESS);
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(STATE_TRACK_INFO);
                            }

                            @Override
                            public void onInfoReady(final StreamInfo source) {
                                // onInfoReady may arrive on the task's thread, so the dialog work
                                // is posted to the main thread.
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            fillInfo(source);
                                        }
                                    });
                                }
                            }

                            public void notifyTaskBusy(AudioItem audioItem) {
                                showTrackInfo(item, null);
                            }

                            public void notifyNoConnection(AudioItem audioItem) {
                                showTrackInfo(item, null);
                            }

                            public void notifyOutOfMemory(AudioItem audioItem) {
                                showTrackInfo(item, null);
                            }

                            @Override
                            public void onError(String error) {
                                showTrackInfo(item, null);
                            }
                        };
                        // Assets are opened as file descriptors because their metadata is read
                        // from the packaged file rather than a URL.
                        if (item.isAsset()) {
                            MetadataTask task = new MetadataTask(uiCallback);
                            this.trackInfoTask = task;
                            try {
                                String audioFileName = item.uri;
                                // Assets may live in the playlist's folder
                                String folderName = this.playlist != null ? this.playlist.folder : null;
                                if (folderName != null && !"".equals(folderName)) {
                                    // For example folder "music" and file "a.mp3" give
                                    // "music/a.mp3".
                                    audioFileName = folderName + "/" + audioFileName;
                                }
                                // openFd throws IOException for a missing asset, which ends in the
                                // catch block below.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(audioFileName)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                // On failure the task and pending item are cleared before posting,
                                // so nothing else is waiting on this lookup; the posted step
                                // closes the progress dialog and shows the title-only info.
                                this.trackInfoTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(STATE_PROGRESS);
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset items are queried by their URI.
                            RemoteInfoTask task = new RemoteInfoTask(uiCallback);
                            this.trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Posted rather than run directly, since this code runs while the progress
                    // dialog is being prepared.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(STATE_PROGRESS);
                                showDialog(STATE_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Both buttons share one listener that tells them apart by the which argument; the cancel
     * listener covers back and touches outside, which press no button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener action,
                                   DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, action)
                .setNegativeButton(android.R.string.cancel, action)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * The parent is reachable only if the helper finds the "material" parent for this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the options menu. The share action is pinned to the toolbar with an icon when
     * shareEnabled, otherwise removed. The refresh action is kept only when needRefreshAction, and
     * an animation requested earlier starts now that its item exists. The menu is then passed to
     * the base class overload with the inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is configured twice with the same values; the second pass adds the icon.
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only here, so animation calls made before the menu exists fall back
        // to progressWhenReady.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Expands the refresh item's action view as a busy indicator. Without a menu item yet, it
     * leaves progressWhenReady set so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears progressWhenReady as well, so a menu built later does not restart an animation that
     * has already finished.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, which may be separate
     * objects, then stores the enum name under PLAYLIST_MODE with a synchronous commit. A toast is
     * shown only for non-empty text; the options-menu paths pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        // The service's playlist is set separately because the activity may hold a different
        // instance of the same playlist.
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }

        // The stored name is what getShuffleMode parses back with valueOf when neither a playlist
        // nor a service is there.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Empty or null text means a silent change.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Same pattern as setShuffleMode: the service, the local playlist and the REPEAT_MODE
     * preference all get the new mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Handles the player buttons. Play hands this playlist to the service and starts its current
     * index; pause and stop only send intents. Previous and next go through the service when it
     * plays this playlist, otherwise they move the local index and redraw the list. The shuffle
     * and repeat indicators cycle modes with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist the play intent asks for index 0.
                int listIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", listIndex);
                playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service is not playing this playlist only the highlighted row moves;
            // nothing starts playing.
            if (isPlayingPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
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
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // SEQUENTIAL turns shuffle on; any other value, null included, turns it off.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or mode
            // counts as OFF.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            String toastText;
            switch (mode) {
                case OFF:
                    toastText = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastText);
                    break;

                case ONE_TRACK:
                    toastText = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastText);
                    break;

                case ALL_TRACKS:
                    toastText = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, toastText);
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll position and playback state on every pause, so they are stored before
        // the activity can be killed.
        saveListIndex();
        retaining = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is kept across a configuration change; onPause clears it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the dialog and title state. pendingItem goes in as a parcelable so a lookup in
        // progress can restart after recreation; the scroll offset is read live from the dialog
        // while it is open.
        super.onSaveInstanceState(outState);
        // The key is written only when a lookup is pending, so onCreate reads null otherwise and
        // treats the progress dialog as idle.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString(STATE_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the view only while the dialog is open; otherwise
        // trackInfoScrollY is not stored and restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", expandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds AudioService with the START action and player type 3, binds AudioCacheService, and
        // registers the three local receivers. Binding is asynchronous, so audioService and
        // audioCacheService are filled in later by the connection callbacks.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The two flags stop a second bind while one is pending or connected.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.START", null, this,
                    AudioService.class);
            bindIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound under its own flag, which is set only when its connection
        // reports in.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // These actions must match the broadcasts sent by AudioService; CATEGORY_DEFAULT is added
        // to the filter as well.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev665279.app975260.Radio257877.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev665279.app975260.Radio257877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev665279.app975260.Radio257877.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev665279.app975260.Radio257877.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev665279.app975260.Radio257877.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes right away when a service reference from an earlier start is still held;
        // otherwise the connection callback does it.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist on each stop, unless the manager is already saving or
        // expanding, so two jobs do not write the same file at once.
        if (expandable && !Radio257877_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }
        // The cache sync reads activity fields in the background, so it is cancelled before the
        // services go away.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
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
        stopBlink();
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        // Dropping these references makes the next refresh look the views up again and push the
        // service's title once more.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Stops a running lookup so its callback does not post dialog work for a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * True when the device has a phone radio; a missing TelephonyManager also counts as true, so
     * ringtone options stay open when the check cannot be made.
     */
    private boolean isCellularDevice() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Theme

    private void applyTheme(int defaultColor) {
        // -1 means take the text color from the toolbar_theme attribute; any other value is used
        // as given. The accent color comes from the same theme, with the text color as its
        // fallback. The play, pause and stop icons and the title and time texts are then tinted
        // with the text color.
        if (defaultColor == -1) {
            int parentTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (parentTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, parentTheme));
            }
        } else {
            this.textColor = defaultColor;
        }
        // Starts from the text color so the accent has a value even when the theme attribute is
        // missing.
        accentColor = textColor;
        int parentTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (parentTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, parentTheme), textColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(textColor);
        }
        TextView timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(textColor);
        }
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int barColor, int toolbarTextColor) {
        // -1 means no bar color; the controls then keep their current background.
        if (barColor != -1) {
            toolbarColor = barColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // The toolbar text color goes on to applyTheme, where -1 again means take it from the
        // theme.
        applyTheme(toolbarTextColor);
    }

    // Other

    @Override
    public void onDelayedAdLoad() {
        // Fills the contentAdLayout container once the base class decides to load ads.
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    @Override
    protected void setContentView() {
        // Called by the base activity to set the layout; the controls and list views below exist
        // only after this.
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Options handling: stop sends a stop intent, refresh saves the position and re-expands
        // the playlist, goto_current_track only shows a toast, and share builds text from the
        // now-playing state. The shuffle items leave handled false, so the base class also sees
        // them.
        boolean handled = false;
        Intent shareIntent = null;
        String shareText;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // The scroll position is saved first so bindPlaylistToList can return to it when the
            // expanded playlist arrives.
            case R.id.refresh:
                saveListIndex();
                refreshPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // This screen always reports no current track for this action.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // Share text: the service's now-playing text unless it is the no_track placeholder,
            // plus the URI for a remote item; otherwise the description of the current row;
            // otherwise the app name. For example, "Song" playing from a remote URI gives the
            // listening_to text for "Song" followed by a space and that URI.
            case R.id.share:
                shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The placeholder is excluded so the share does not read "listening to" the
                    // no-track message.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        String url = audioItem.uri;
                        shareText += url;
                    }
                } else if (playlist != null) {
                    // -1 means the playlist has no current row, and the app-name fallback is used.
                    int listIndex = playlist.getCurrentIndex();
                    if (listIndex != -1) {
                        AudioItem selectedItem = playlist.getCurrentItem();
                        shareText = describeItem(selectedItem);
                    }
                }
                // Empty text at this point falls back to the app name inside listening_to.
                if (shareText.length() == 0) {
                    shareText = AppInfo.getAppName(this, appNameId);
                    shareText = getString(R.string.listening_to, shareText);
                }
                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            // The shuffle and repeat options apply the mode without a toast; repeat options need a
            // playlist to count as handled.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Without a playlist the repeat option falls through to the base class.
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
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * On returning to a stopped activity an expandable playlist is brought up to date according to
     * the manager's last status: EXPANDED re-expands from resources and SAVED reloads the saved
     * file.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Fixed playlists are built once in onCreate and need no refresh.
        if (expandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio257877_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 86400000 ms is 24 x 60 x 60 x 1000, one day, passed as the maximum age of the
                // saved playlist file.
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Sets up the screen in a fixed order: broadcast manager, controls stub, buttons and list,
     * then saved-state restore, then the playlist source. The list must exist before
     * bindPlaylistToList, and the broadcast manager before onStart registers receivers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched here because onStart registers receivers with it right after.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257877_activity_title);
        // The controls layout is swapped into the stub before the buttons are looked up, since
        // those buttons live in radio_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID, the inflated controls keep the id from their own layout instead
            // of taking a new one.
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            // A null result leaves the stub hidden instead of taking up space.
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are fetched only if not already held, and each gets this activity as its
        // click listener.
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

        // Fixed size tells the RecyclerView that item changes do not change its own size, so it
        // can skip a relayout of itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once and reused by both share paths.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }
        boolean isTrackInfo = false, isProgress = false;
        // Restores the dialog fields, status text, menu animation flags and expandable flag;
        // isTrackInfo and isProgress tell the playlist code below that a dialog is coming back.
        if (savedInstanceState != null) {
            isTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = isTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            isProgress = pendingItem != null;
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
            // The animation flag is restored so the refresh spinner resumes once the new menu is
            // built.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Launch extras are read only on first creation; after recreation autoPlayTrack is -1
            // so a restored screen does not start playback again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is off after recreation and when launched from a notification.
        autoPlay = savedInstanceState == null && !fromNotification;

        // When the manager is idle the playlist source is decided now: expandable playlists are
        // loaded through the manager, fixed ones are built from the resource arrays and bound at
        // once. When the manager is busy the playlist arrives later through
        // PlaylistManagerReceiver.
        if (!Radio257877_PlaylistManager.isLoadingOrExpanding(this)) {
            expandable = Playlist.isExpandable(this,
                    R.array.Radio257877_track_types, R.array.Radio257877_track_files);

            if (expandable) {
                needRefreshAction = true;
                // A maximum age of 0 ms is passed when a track-info or progress dialog is being
                // restored; otherwise one day (24 x 60 x 60 x 1000 ms).
                long maxAgeMillis = showingTrackInfo || isTrackInfo || isProgress ? 0L : 86400000L;  // 24 x 60 x 60 x 1000 millisecs
                startPlaylistLoad(maxAgeMillis);
            } else {
                // The fixed playlist is built from the files, titles, descriptions and types
                // arrays, with repeat OFF and the current shuffle mode.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio257877/radio_playlist_975260_665279_257877";
                builder = builder.fromResources(this,
                        R.array.Radio257877_track_files, R.array.Radio257877_track_titles,
                        R.array.Radio257877_track_descriptions, R.array.Radio257877_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                Playlist.ShuffleMode shuffle = getShuffleMode();
                builder.shuffleMode = shuffle;
                builder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as id, the same value on every build and in
                // refreshPlaylist.
                builder.id = getClass().getName();
                playlist = builder.build();

                bindPlaylistToList();
            }
        } else {
            // On first creation the expandable flag is worked out here as well; after recreation
            // the restored value is kept.
            if (savedInstanceState == null) {
                expandable = Playlist.isExpandable(this,
                        R.array.Radio257877_track_types, R.array.Radio257877_track_files);
                needRefreshAction = expandable;
            }
            // Shows the spinner while the manager is expanding, so the user sees work in progress.
            if (Radio257877_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        // Remembers the rotation in force at creation.
        final WindowManager window = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = window.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyTheme to use theme colors until onToolbarSwatchReady supplies real ones.
        applyTheme(-1);
    }

    /**
     * Stores the first fully visible row, with -1 (no fully visible row, or an empty list) stored
     * as 0, in the activity's own preference file. It also stores the playlist's playback-state
     * name and current index when there is a playlist.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            // Only fully visible rows count, so a half-scrolled top row is not restored as the
            // first row.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            // getPreferences is private to this activity and separate from the file getPrefs uses
            // for the modes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The write-settings screen is matched by request code, and the permission is checked again
     * directly instead of relying on resultCode. With permission and a complete pending request,
     * the flow continues to the storage step; without it the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // Both pending fields must still be set; a cancelled dialog has already reset
                // them.
                if (pendingType != -1 && pendingTrack != -1) {
                    requestSetAs(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the set-as type and pendingTrack names the row. An empty grantResults
     * array, as when the prompt is interrupted, counts as a denial. The pending fields are cleared
     * afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsType(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsType(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsType(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reached for every request code, the base-class ones included.
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so true is returned
     * without a check.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException. The callers in this class pass only the three types.
     */
    private String getTypeName(int type) {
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
     * Needs mounted external storage, a valid row, a non-live item and, for ringtones, a phone.
     * When all hold, the item, playlist folder and type go to SetRingtoneService, whose result
     * comes back to SetRingtoneReceiver. Each failure shows a toast naming the sound type.
     */
    private void setAsType(int position, int type) {
        boolean fail = false;
        // Any state other than MEDIA_MOUNTED, read-only included, stops the request.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            fail = true;
        }
        if (fail) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // An index outside the playlist leaves item null and ends in the
        // could-not-get-selected-item toast.
        AudioItem item = null;
        if (this.playlist != null) {
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                // Live streams have no fixed file, so they cannot become a sound.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!isCellularDevice() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    // Reached for a ringtone request on a device without a phone radio.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The folder is passed along because asset items may live in the playlist's
                    // folder, as in the metadata lookup.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Brings the controls in line with the service, but only while the service is playing this
     * playlist. It sets the title when the view reference was cleared, shows the position with -1
     * as "0:00", and restarts the once-a-second tick while playing.
     */
    private void refreshPlayerUi() {
        // When the service plays some other playlist the controls are left unchanged.
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is taken from the service only after the view reference was cleared,
                // in onStop or playTrack, so a title set by a broadcast is not overwritten on
                // every refresh.
                if (trackTitleView == null) {
                    String trackTitle = audioService.getNowPlayingText();
                    setTrackTitle(trackTitle);
                }
                // -1 means no position yet and is shown as "0:00".
                int seekPos = audioService.getPosition();
                String timeText = "0:00";
                if (seekPos != -1) {
                    timeText = TimeFormatter.format(seekPos);
                }
                setTimeText(timeText);

                // Any earlier post is removed first so only one progress loop runs.
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Looks the label up on first use and does nothing if the layout has none.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * statusText is stored even when the view is missing, so the title survives recreation.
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
     * Puts the bar and time back to the start, as after a stop.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * True only when a service is bound, a playlist exists and the playlist is the same as the
     * service's; most UI updates rely on this check.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Leaves the time visible, so a stopped blink cannot leave it hidden mid-cycle.
     */
    private void stopBlink() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Shows pause while playing and play otherwise. Playing counts only when the service's
     * playlist is this one, so another screen's playback does not flip these buttons.
     */
    private void updateControls(boolean isPlaying) {
        // For example, the service playing a different playlist shows the play button here.
        isPlaying = isPlaying && isPlayingPlaylist();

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
     * Each tick toggles the time label's visibility, making it blink while playback is paused;
     * startBlink and stopBlink control the timer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Once-a-second tick that copies the service position to the seek bar and time label, and
     * reposts itself while the service is still playing. When playback stops it simply does not
     * repost.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // With no service the tick ends without rescheduling.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    String timeText;
                    if (seekPos != -1) {
                        timeText = TimeFormatter.format(seekPos);
                        seekBar.setProgress(seekPos);
                        setTimeText(timeText);
                    } else {
                        seekBar.setProgress(seekPos);
                        setTimeText("0:00");
                    }
                    // The next tick is posted on the seek bar here and on the time label in the
                    // branch without a seek bar; onStop removes callbacks only from the label.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    showsTrackTime();
                    int seekPos = audioService.getPosition();
                    String timeText;
                    if (seekPos != -1) {
                        timeText = TimeFormatter.format(seekPos);
                        setTimeText(timeText);
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            autoStartsPlayback();
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates, dropping every broadcast while the service is
     * not playing this playlist. STATE_CHANGED drives the controls, blink and title;
     * POSITION_CHANGED the time; NOW_PLAYING_TEXT_CHANGED the title; ERROR shows the message in
     * the title slot.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Radio257877 radio = Radio257877.this;
            final String action = intent.getAction();
            // Broadcasts about some other playlist would otherwise change this screen.
            if (!radio.isPlayingPlaylist()) return;
            if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of an AudioService.PlaybackState constant,
                // because Enum.valueOf throws for a null or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is starting: take its title, show the pause button, stop any
                    // blink and put the position back to zero.
                    case Preparing: {
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        updateControls(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }

                    // refreshPlayerUi also restarts the once-a-second progress tick.
                    case Playing:
                        usesAudioCache();
                        showsTrackTime();
                        refreshPlayerUi();
                        updateControls(true);
                        stopBlink();
                        break;

                    // Paused shows play and starts the blinking time.
                    case Paused:
                        updateControls(false);
                        startBlink();
                        break;

                    // Stopped resets the position and clears the title, unless it already shows
                    // the no_track placeholder.
                    case Stopped:
                        resetSeekBar();
                        updateControls(false);
                        stopBlink();
                        // A null or placeholder title is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;

                }
                // Rows are redrawn after every state change so the playing marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action)) {
                // The position goes to the seek bar too when it has been found; the time text is
                // set either way.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeText = TimeFormatter.format(position);
                    setTimeText(timeText);
                } else {
                    showsTrackTime();
                    int position = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    String timeText = TimeFormatter.format(position);
                    setTimeText(timeText);
                }
            } else if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String trackTitle = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. A real text that arrives while
                // the service is stopped and a real title is showing is blanked instead, so a
                // stopped player shows no stale title.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            } else if ("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String error = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Binds the playlist to the list: the adapter is created once with this activity as its click
     * and menu listener, and later calls only swap the playlist. It scrolls back to the saved row
     * and, when the service is connected, runs the one-time auto-play.
     */
    private void bindPlaylistToList() {
        if (recyclerView == null) return;
        // Reusing the adapter keeps the list's views when a loaded or expanded playlist replaces
        // the old one.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, Radio257877.this, Radio257877.this, playlist,
                    R.layout.audio_list_row_radio257877);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Uses the row stored by saveListIndex, 0 by default.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // When the service is not connected yet, playbackConnection does the same auto-play check
        // on connect.
        if (this.playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAudioPlaylist = this.playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||: playback starts when the service is stopped, or paused
                // on a different playlist. For example, paused on this playlist does not restart
                // it.
                if (audioService.isStopped() || audioService.isPaused() && !sameAudioPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlay = false;
            } else if (autoPlay) {
                boolean sameAudioPlaylist = this.playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAudioPlaylist) {
                    playTrack(0);
                }
                autoPlay = false;
            }
        }
    }

    /**
     * Shuffle mode in order of precedence: the local playlist, the service, the saved
     * PLAYLIST_MODE name, and SEQUENTIAL. A playlist whose mode is null returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            // A playlist present with a null mode returns null rather than moving on to the next
            // source.
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                SharedPreferences prefs = getPrefs();
                String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
                // The saved string must be an enum name, as written by setShuffleMode, or valueOf
                // throws.
                shuffleMode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Makes the row current locally, then, if the adapter has an item there and the service is
     * bound, hands the playlist to the service and sends a play intent for that index. Without a
     * service only the local index changes.
     */
    private void playTrack(int listIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(listIndex);
        }
        // The adapter is asked for the item, so an index outside it yields no item and nothing is
        // sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(listIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", listIndex);
            startService(playIntent);
            // Clearing the title view makes refreshPlayerUi take the new track's title from the
            // service.
            trackTitleView = null;
            // When not bound, binding with the play intent lets the connection callback refresh
            // the controls; when bound they are refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * On connect it takes the cache service from the binder, switches it to audio_cache.dat,
     * requests loading Radio257877_cache.dat, then starts a sync pass, so this screen's cache
     * records are requested before the sync reads them.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's serviceRef yields the service; the cast requires the binder to be a
            // ServiceBinder.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // switchFile and requestLoad run before startCacheSync, which reads the records.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio257877_cache.dat");
            autoStartsPlayback();
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag and loader are reset; audioCacheService keeps its last reference.
            cacheBound = false;
            activeLoader = null;
            autoStartsPlayback();
        }
    };

    /**
     * On connect it stores the service, refreshes the controls and blinks if paused on this
     * playlist. It then lines up the two playlists: an empty service gets this playlist, and a
     * service holding the same playlist has its instance adopted here, so both share one object.
     * Last it runs the one-time auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from the binder's serviceRef; until here every audioService check
            // in the class sees null on a first start.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            showsTrackTime();
            refreshPlayerUi();
            // A paused player on this playlist makes the time label blink as soon as the screen
            // appears.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one gets this one, so play and next work
                // without further setup.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(autoStartsPlayback());
                } else {
                    // Adopting the service's instance keeps the current index and playback state
                    // in one place; the adapter is pointed at it as well.
                    if (playlist.isSameAs(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(autoStartsPlayback());
                        autoStartsPlayback();
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                autoStartsPlayback();
                // The same start rule as bindPlaylistToList: stopped, or paused on a different
                // playlist.
                boolean sameAudioPlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean mayStart = audioService.isStopped() || audioService.isPaused() && !sameAudioPlaylist;
                // An explicit launch track comes before plain auto-play, and both are used once.
                if (autoPlayTrack >= 0) {
                    if (mayStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlay = false;
                } else if (autoPlay) {
                    if (mayStart) {
                        playTrack(0);
                    }
                    autoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Shared preference file for the shuffle and repeat modes, separate from the activity-private
     * file saveListIndex uses.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev665279.app975260.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * True only when the cache service is bound, the argument is non-empty and a file exists at
     * the path the cache service gives for it.
     */
    private boolean isCached(String url) {
        if (audioCacheService != null && url != null && url.length() > 0) {
            String path = audioCacheService.getCachePath(url);
            File file = new File(path);
            return file.exists();
        }
        return false;
    }

    // Checks the cache records of the playlist's items against the files on disk, in place of a
    // check that is still running
    private void startCacheSync() {
        // Cancels the previous pass so two passes do not update the same cache records at once.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        // The task gets its activity reference explicitly, since doInBackground reads fields from
        // it.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * False for null and for the URL that failed last; any other URL counts as new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private static final String PLAYER_STATE = "playerState";

    /**
     * Handles playlist-manager broadcasts. LOADED and EXPANDED install the manager's current
     * playlist with the default repeat and the current shuffle, sync it with the service and
     * rebind the list; LOADED also syncs the cache and saves. NOT_LOADED falls back to expanding
     * from resources, and ERROR stops the spinner for expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Radio257877 radio = Radio257877.this;
            final String action = intent.getAction();
            if ("com.mivorio.dev665279.app975260.Radio257877.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: the service is handed the new playlist
                // only if it had none or was playing the old one.
                boolean sameAudioPlaylist = radio.audioService != null && (radio.audioService.getPlaylist() == null ||
                        radio.audioService.getPlaylist().isSameAs(radio.playlist));
                // Repeat goes back to the default on every load.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the playlist through a static field rather than the intent; a
                // null there means nothing is installed.
                Playlist newPlaylist = Radio257877_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    radio.playlist = newPlaylist;
                    radio.playlist.repeatMode = repeatMode;
                    radio.playlist.shuffleMode = shuffleMode;
                    syncPlaylist(radio.playlist);
                    bindPlaylistToList();
                    if (cacheBound) {
                        startCacheSync();
                    }
                    savePlaylistState();
                    if (sameAudioPlaylist) {
                        radio.audioService.setPlaylist(radio.playlist);
                        radio.audioService.playerType = 3;
                    }
                    usesAudioCache();
                    showsTrackTime();
                    refreshPlayerUi();
                    if (radio.audioService != null && radio.isPlayingPlaylist()
                            && radio.audioService.getState() == AudioService.PlaybackState.Paused) {
                        radio.startBlink();
                    }
                    autoStartsPlayback();
                }
            } else if ("com.mivorio.dev665279.app975260.Radio257877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or unreadable saved playlist is rebuilt by expanding from resources.
                refreshPlaylist();
            } else if ("com.mivorio.dev665279.app975260.Radio257877.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for LOADED, without the cache sync and save; refreshPlaylist asks
                // the manager to save after expanding.
                boolean sameAudioPlaylist = radio.audioService != null && (radio.audioService.getPlaylist() == null ||
                        radio.audioService.getPlaylist().isSameAs(radio.playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio257877_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    radio.playlist = newPlaylist;
                    radio.playlist.repeatMode = repeatMode;
                    radio.playlist.shuffleMode = shuffleMode;
                    syncPlaylist(radio.playlist);
                    bindPlaylistToList();
                    if (sameAudioPlaylist) {
                        radio.audioService.setPlaylist(radio.playlist);
                        radio.audioService.playerType = 3;
                    }
                    autoStartsPlayback();
                }
                // The spinner stops even when no playlist came back.
                radio.stopRefreshAnimation();
            } else if ("com.mivorio.dev665279.app975260.Radio257877.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev665279.app975260.Radio257877.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status must be a PlaylistStatus name, since valueOf throws on any other
                // value.
                String status = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only expansion errors change the UI, by stopping the spinner that
                    // refreshPlaylist started.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            radio.stopRefreshAnimation();
                            break;
                    }
                }
            }
        }

    }

    /**
     * Asks the manager to write the current playlist to Radio257877_playlist.json. The playlist
     * travels through the manager's static field, so it is set before the service is started; the
     * intent carries only the file name.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257877.PlaylistManager.action.SAVE", null, this,
                Radio257877_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257877_playlist.json");
        // Must come before startService, because the intent does not carry the playlist.
        Radio257877_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. An empty playlist with the path, source, modes and id is placed in the manager's
     * static field as the starting point. The result comes back as a PLAYLIST_EXPANDED broadcast.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257877.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio257877_PlaylistManager.class);
        // Path and id match the fixed playlist built in onCreate, so both ways give the same
        // identity.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio257877/radio_playlist_975260_665279_257877";
        Playlist.PlaylistSource expandMode = Playlist.PlaylistSource.AUTOMATIC;
        Playlist.ShuffleMode mode = getShuffleMode();
        builder.source = expandMode;
        builder.shuffleMode = mode;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // The manager reads this starting playlist from its static field, not from the intent.
        Radio257877_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257877_track_files);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257877_track_titles);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257877_track_descriptions);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257877_track_types);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257877_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED handler does not save
        // itself.
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Started last, so the spinner runs until EXPANDED or an expansion error.
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds;
     * the result comes back as LOADED, NOT_LOADED or ERROR.
     */
    private void startPlaylistLoad(long maxCacheAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257877.PlaylistManager.action.LOAD", null, this,
                Radio257877_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257877_playlist.json");
        // The age is passed as a long, so callers give values such as 86400000L.
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMillis);
        startService(intent);
    }

    /**
     * Listens for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService; both branches take
     * no action.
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
     * Reuses one Toast: the first call creates it with empty text, and later calls replace the
     * text and show it again. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Created on first use with the short duration, which later texts keep.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // Hands the playlist to the service, carrying over the current track when the service plays an equivalent one.
    private void syncPlaylist(Playlist toPlaylist) {
        // Without a service or a target playlist nothing happens. When the service has no
        // playlist, the target is handed over unchanged.
        if (audioService != null && toPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                // Called before the playlists are compared, so Playlist is set up for matches and
                // isSameAs.
                Playlist.ensureInitialized();
                // The check is against this.playlist, which the callers have just set to
                // toPlaylist. When it fails, a service playlist with another identity makes the
                // method return without handing anything over.
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSameAs(toPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when it still points at the item the
                    // service is playing.
                    int trackIndex = audioPlaylist.getCurrentIndex();
                    // Otherwise the playing item is looked up in the new playlist, first by item
                    // and then by URI. For example, the service playing item X while the new list
                    // holds X at row 5 makes 5 the current index.
                    if (trackIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = toPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = toPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An unmatched track, -1, leaves the new playlist's current index as it was.
                    if (toPlaylist.isValidIndex(trackIndex)) {
                        toPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The playback state is copied so rows and controls show the service's state.
                toPlaylist.playbackState = audioService.getState();
            }
            // The service always receives the target here, with player type 3.
            audioService.setPlaylist(toPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with the service's playback state. It stops early when cancelled and returns whether any
     * record changed; onPostExecute then redraws the list. It reads the activity's fields from a
     * background thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio257877 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The local copy is used only for the null check; the loops read activity.playlist
            // directly.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Queued downloads are restarted only when NetworkState allows downloading.
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Only when the service plays this playlist is one item treated as current.
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record marked saved whose file is gone is marked not saved.
                                if (cacheItem.saved) {
                                    // A record marked cached whose file is gone is downgraded to
                                    // not cached.
                                    if (!activity.isCached(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download becomes saved if its file exists and
                                    // goes back to NONE if not; either way the record changed.
                                    if (activity.isCached(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded again when the network allows,
                                // skipping live streams and items that cannot be downloaded.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    // A record still marked playing or streaming for an item that
                                    // is not the current one is set to STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused. Any other service state skips the item
                            // and leaves its record unchanged.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // Neither playing nor paused: this item is skipped and no
                                    // change is flagged for it.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no player service only the saved and downloaded records are checked
                    // against the disk.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A saved record whose file still exists needs nothing and is
                                // skipped.
                                if (cacheItem.saved) {
                                    if (activity.isCached(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemSaved(uri, false);
                                } else {
                                    // Records that are neither saved nor downloaded are skipped in
                                    // this branch.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCached(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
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
            // The result is boxed because the raw AsyncTask passes Object to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the pass finished, changed something and the list still
         * exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // onPostExecute runs on the main thread, so touching the adapter here is allowed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
