/*
 * An Android activity that shows one radio playlist in a RecyclerView and controls playback
 * through a bound AudioService. The playlist is either built straight from resource arrays, or
 * loaded and expanded by the Radio257893_PlaylistManager service, which hands it back through a
 * static shared slot and local broadcasts. onStart binds the audio and cache services and
 * registers the broadcast receivers, and onStop saves, unbinds and unregisters them. Service
 * broadcasts, a once-a-second progress poll and a pause blinker keep the title, time, seek bar and
 * play/pause buttons in step, but only while the service holds this screen's playlist. A
 * background CacheSyncTask checks cache records against files on disk, and the context menu
 * handles sharing, track info dialogs, downloads and setting sounds behind permission round trips.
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
 * Serves as the click listener for the control buttons, and as the item click and per-track
 * context menu listener for PlaylistAdapter, so all list interaction comes back to this class.
 */
public class Radio257893 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
    /**
     * Context menu group ids for the sound-setting entries. onContextItemSelected switches on the
     * item's group id, while the item id carries the track index the entry was built for.
     */
    private final static int CONTEXT_RINGTONE = 1;
    private final static int CONTEXT_NOTIFICATION_SOUND = 2;
    private final static int CONTEXT_ALARM_SOUND = 3;

    /**
     * Dialog ids for the managed-dialog calls. DIALOG_GETTING_TRACK_INFO is a progress dialog
     * whose onPrepareDialog starts the metadata lookup, and the lookup's result opens
     * DIALOG_TRACK_INFO through showTrackInfo.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Playlist file name sent with every load, save and expand request to the manager service, and
     * used again to build the load intent for download-and-play.
     */
    private final static String PLAYLIST_ASSET_FILENAME = "Radio257893_playlist.json";
    private final static String PLAYLIST_BASENAME = "Radio257893/radio_playlist_975260_665279_257893";
    /**
     * 1440 * 60 * 1000 = 86,400,000 ms, which is 24 hours. It is passed as the maximum age with a
     * load request; onCreate passes 0 instead while a track info dialog is showing or being
     * restored.
     */
    private final static long PLAYLIST_EXPIRY_MILLISECS =  1440 * 60 * 1000L;

    /**
     * Request codes 1 to 3 double as the runtime permission request codes and as the type argument
     * of requestSoundSetting, and onRequestPermissionsResult maps each back to a RingtoneManager
     * sound type.
     */
    private final static int REQUEST_RINGTONE = 1;
    private final static int REQUEST_NOTIFICATION_SOUND = 2;
    private final static int REQUEST_ALARM_SOUND = 3;
    /**
     * Result code for the system write-settings screen. It is kept apart from 1 to 3 so
     * onActivityResult can tell it from the permission codes.
     */
    private final static int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * One helper shared by every instance of this screen; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * The value -1 means not yet resolved. onCreate fetches the app name's resource id only in that
     * case.
     */
    int appNameId = -1;

    private final static String STATE_PLAYBACK_STATE = "playerState";
    private final static String STATE_CURRENT_INDEX = "currentTrack";
    private final static String STATE_LIST_INDEX = "listIndex";

    /**
     * Hold a sound request across the permission dialogs and the write-settings screen so it can
     * be resumed afterwards. The value -1 means no request is pending, and each outcome resets
     * both values to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Starting colours; applyToolbarTheme replaces primaryColor and swatchColor from the theme or
     * from the swatch passed in. secondaryColor is set only when onToolbarSwatchReady gets a
     * background colour other than -1.
     */
    private int primaryColor = -536870913;
    private int swatchColor = -536870913;
    private int secondaryColor;

    /**
     * Feature switches read both when the context menu is built and again when one of its entries
     * is picked, so a disabled entry is neither shown nor acted on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Obtained in onCreate; every receiver below is registered and unregistered through this
     * manager.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * A non-null receiver means it is registered. onStop unregisters each one and sets it to null
     * so the next onStart registers a fresh one.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set from the binder in onServiceConnected. audioServiceBound records an active binding, and
     * together with serviceBinding it keeps onStart and playTrack from binding twice.
     */
    private AudioService audioService;
    private boolean audioServiceBound;

    /**
     * audioCacheService is set when the cache binding connects and cacheBound mirrors the
     * connection. cacheTask is the one CacheSyncTask that may run; startCacheSync cancels it
     * before starting another.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheLoader pendingInfoLoader;
    private CacheSyncTask cacheTask;

    /**
     * trackTitleView is looked up lazily and cleared by playTrack and onStop. syncPlaybackUi sets
     * the title only while this view is null. statusText keeps the last title text so it can be
     * saved, restored and compared with the no_track string.
     */
    private TextView trackTitleView;
    private String statusText;

    private TextView timeCurrentView;
    private ImageButton stopButton;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;

    /**
     * Content of the track info dialog. The strings and the scroll offset are written in
     * onSaveInstanceState and read back in onCreate, so the dialog can be filled again after the
     * activity is recreated.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Uri for which stream metadata is not fetched again (see isNewBadHtml). It is saved and
     * restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be on screen. The dialog's OK and cancel
     * handlers clear it, and onPrepareDialog does not fill the dialog when it is false.
     */
    boolean showingTrackInfo;

    private boolean blinkVisible = false;
    /**
     * Started when playback pauses. Each tick flips the current-time view between visible and
     * invisible so the paused time flashes. The other states and onStop stop it and make the view
     * visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run()
        {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created on the thread that builds the activity. showTrackInfo and onPrepareDialog post their
     * dialog work through it instead of touching views from the caller's thread.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position and reschedules itself one second later only while the service
     * reports playing, so the loop ends on its own after a pause or stop. syncPlaybackUi starts it
     * after removing any copy already queued.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 is still passed to the seek bar as it is, but the text
                    // shows 0:00 instead of a formatted time.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    // Without a seek bar the loop reschedules on the time view instead of the seek
                    // bar.
                    if (audioService.isPlaying()) timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * playlistExpandable tells whether the list is built by the manager service. autoPlayPending
     * asks for playback from the first track on a fresh launch. needRefreshAction keeps the
     * refresh menu item. startProgressWhenReady remembers a refresh-progress request made before
     * the menu existed.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private MenuItem refreshItem;
    private Playlist playlist;
    private boolean retainingInstance;

    /**
     * autoPlayTrack is the track index from the launch intent's AutoPlayTrack extra, with -1 for
     * none; it is consumed by refreshPlaylistView or onServiceConnected. displayRotation is read
     * from the display in onCreate.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;

    /**
     * Picks the shuffle mode in this order: the PLAYLIST_MODE preference, the screen's playlist,
     * the service's playlist, then SEQUENTIAL. Example: with no preference, no playlist and a
     * service in SHUFFLE, the result is SHUFFLE. A stored name that is not a ShuffleMode constant
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        // Defaults in case we don't have or can't get a previous playlist or track
        Playlist.ShuffleMode mode = null;
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            // If we have an existing playlist, use its mode preference
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            // Otherwise, if we have an existing service playlist, use its mode preference
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Writes the list position and playback state to this activity's own private preferences. It
     * is called from onPause and before a manual refresh, and refreshPlaylistView reads the list
     * index back to scroll the list.
     */
    private void savePlaylistState()
    {
        if (layoutManager == null) return;
        int listIndex = 0;
        // Returns -1 when no row is fully on screen, for example while the list is empty or one
        // tall row spans the whole view.
        listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // Never store this as -1 if there is nothing completely visible on the first page
        if (listIndex == -1) listIndex = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor prefEditor = prefs.edit();
        if (prefEditor == null) return;

        prefEditor.putInt(STATE_LIST_INDEX, listIndex);
        // Playback state and current index are stored only when a playlist exists. The list index
        // is written in any case.
        if (playlist != null) {
            prefEditor.putString(STATE_PLAYBACK_STATE, playlist.playbackState.name());
            prefEditor.putInt(STATE_CURRENT_INDEX, playlist.getCurrentIndex());
        }
        prefEditor.commit();
    }

    /**
     * A named preference file separate from getPreferences. It holds the PLAYLIST_MODE and
     * REPEAT_MODE values that setShuffleMode and setRepeatMode write.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.mivorio.dev665279.app975260.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Binds the current playlist to the list, creating the adapter on the first call and swapping
     * its playlist afterwards, then scrolls to the saved position. It also consumes the autoplay
     * requests. If the playlist or the service is still missing, the requests are kept so
     * onServiceConnected can act on them later.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times: as the context, as the item click listener and
            // as the track menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257893));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to position remembered from last time we viewed a playlist
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(STATE_LIST_INDEX, 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        // If application was launched via intent, start playing requested track index in autoPlayTrack
        if (playlist != null && audioService != null) {
            // Example: launched with AutoPlayTrack 3 while the service is stopped, track 3 plays
            // and autoPlayTrack drops back to -1. If the service is paused on this same playlist,
            // nothing starts, but the request is still consumed.
            if (autoPlayTrack >= 0) {
                boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only if the service is stopped, or is paused on a
                // different playlist. A service paused on this same playlist is left paused.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Otherwise, start playing from the beginning
                if (!autoPlayPending) return;
                boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file, passing the allowed age. The
     * answer comes back as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast to
     * PlaylistManagerReceiver, and PLAYLIST_NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257893.PlaylistManager.action.LOAD",
                null, Radio257893.this, Radio257893_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", PLAYLIST_ASSET_FILENAME);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds an empty playlist carrying this screen's path, mode settings and class-name id, and
     * places it in the manager's shared slot before the EXPAND request is started. The resource
     * array ids in the intent describe the tracks, and the result arrives as PLAYLIST_EXPANDED or
     * as an ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257893.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257893_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.path = PLAYLIST_BASENAME;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Playlist pendingPlaylist = expander.build();
        Radio257893_PlaylistManager.setSharedPlaylist(pendingPlaylist);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257893_track_files);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257893_track_titles);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257893_track_descriptions);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257893_track_types);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", PLAYLIST_ASSET_FILENAME);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh progress shows in the menu at once, or is deferred until the menu is
        // created; a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it again.
        showRefreshAction();
    }

    /**
     * Puts the current playlist in the shared slot, then starts a SAVE request for the playlist
     * file. It runs after each load, in onStop for expandable lists, and before download-and-play
     * for fixed lists.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257893.PlaylistManager.action.SAVE",
                null, this, Radio257893_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", PLAYLIST_ASSET_FILENAME);
        Radio257893_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Copies the service's state into the views, but only when the service holds this screen's
     * playlist. The title is taken from the service only while trackTitleView is null, and
     * setTitleText then caches the view, so the title is pulled once after each reset.
     */
    private void syncPlaybackUi()
    {
        // Sync up any view state that comes from the bound service
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) setTitleText(audioService.getNowPlayingText());
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing the queued updater first means repeated calls still leave a single
                    // one-second polling loop running.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            // The play and pause buttons are refreshed even when the service has no track.
            updateControlVisibility(audioService.isPlaying());
        }
    }

    /**
     * Expands the refresh item's action view when the menu already exists. Otherwise it sets
     * startProgressWhenReady, and onCreateOptionsMenu calls this method again once refreshItem is
     * found, which expands the item and clears the flag.
     */
    private void showRefreshAction()
    {
        boolean refreshItemIsNull = refreshItem == null;
        if (!refreshItemIsNull) MenuItemCompat.expandActionView(refreshItem);
        startProgressWhenReady = refreshItemIsNull;
    }

    /**
     * Collapses the refresh item if there is one and drops any deferred request, so a later menu
     * creation does not show progress again.
     */
    private void hideRefreshAction()
    {
        if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * Checks the cache records of the playlist's items against the files on disk on a worker
     * thread, reading the activity's fields directly. activity must be set before execute. The
     * result is a Boolean telling whether any record changed, and onPostExecute redraws the list
     * only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio257893 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean update = false;
            // With no playlist or no bound cache service there is nothing to check, so the task
            // reports no change.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return new Boolean(update);
            }

            // Network state is read once per run. It only decides whether queued downloads are
            // started.
            boolean hasNetwork = NetworkState.isConnected();
            /*
             * If playlist can be played, sync up cache state
             * with current play status
             */
            if (activity.audioService != null) {
                // With a service, playing marks are fixed too. When the service is on another
                // playlist, currentItem is empty, so no item matches and every PLAYING or
                // STREAMING record is set to STOPPED.
                boolean patchCache = false;
                boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = activity.playlist.size();
                for (int i = 0; i < count; ++i) {
                    // Cancellation is checked once per item, so cancel(true) from startCacheSync
                    // or onStop ends the loop at the next item.
                    if (isCancelled()) break;
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) continue;
                    String path = item.uri;
                    boolean itemMatch = item.isSameAs(currentItem);

                    // First, check whether any cached data in set for playlist
                    if (activity.audioCacheService.isTracked(path)) {
                        // Found one - check whether file actually exists (and set accordingly)
                        CacheItem itemState = activity.audioCacheService.getItem(path);
                        // A saved record whose file name is missing or empty, or whose file is
                        // gone from the cache path, loses its saved mark.
                        if (itemState.saved) {
                            // Saved content has been removed
                            if (activity.audioCacheService == null || itemState.fileName == null || itemState.fileName.length() <= 0 ||
                                    !new File(activity.audioCacheService.getCachePath(itemState.fileName)).exists()) {
                                // The saved mark is cleared whenever any of these holds: no
                                // recorded path, or no file at the cache path.
                                activity.audioCacheService.setItemSaved(path, false);
                                patchCache = true;
                            }
                        }
                        else if (itemState.state == CacheItem.CacheState.DOWNLOADED) {
                            // Cached content has been removed
                            if (activity.audioCacheService == null || itemState.fileName == null || itemState.fileName.length() <= 0 ||
                                    !new File(activity.audioCacheService.getCachePath(itemState.fileName)).exists()) {
                                // A DOWNLOADED record with no file goes back to NONE; one whose
                                // file exists is marked saved, so the next run takes the saved
                                // branch. Either way the change is reported.
                                activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                            } else
                                activity.audioCacheService.setItemSaved(path, true);
                            patchCache = true;
                        }

                        // Resume queued downloads when a network is available
                        CacheItem.CacheState cacheState = itemState.state;
                        // A queued item starts downloading only when a network is present, the
                        // item is downloadable and it is not a live stream. Starting a download
                        // does not set patchCache.
                        if (hasNetwork && cacheState == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.downloadFile(item.uri);
                            }
                        }
                        else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !itemMatch)) {
                            // A playing or streaming mark on any item other than the service's
                            // current one is stale, so it is set to STOPPED.
                            activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                            patchCache = true;
                        }
                    }

                    // Specifically fix up state for current item
                    if (samePlaylist && itemMatch) {
                        // The service's current item gets STREAMING or PLAYING by isStreaming, or
                        // PAUSED. A stopped service leaves its record unchanged.
                        if (activity.audioService.isPlaying()) {
                            activity.audioCacheService.setItemStatus(path, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            patchCache = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                            patchCache = true;
                        }
                    }
                }
                update = patchCache;
            } else {
                // Without a service only the file checks run, so queued and playing marks are left
                // as they are.
                boolean patchCache = false;
                int count = activity.playlist.size();
                for (int i = 0; i < count; ++i) {
                    if (isCancelled()) break;
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) continue;
                    String path = item.uri;

                    // Check whether any cached data in set for playlist
                    if (activity.audioCacheService.isTracked(path)) {
                        // Found one - check whether file actually exists (and set accordingly)
                        CacheItem itemState = activity.audioCacheService.getItem(path);
                        // Same saved and downloaded file checks as in the branch above, without
                        // the current-item fix.
                        if (itemState.saved) {
                            // Saved content has been removed
                            if (activity.audioCacheService == null || itemState.fileName == null || itemState.fileName.length() <= 0 ||
                                    !new File(activity.audioCacheService.getCachePath(itemState.fileName)).exists()) {
                                activity.audioCacheService.setItemSaved(path, false);
                                patchCache = true;
                            }
                        }
                        else if (itemState.state == CacheItem.CacheState.DOWNLOADED) {
                            // Cached content has been removed
                            if (activity.audioCacheService == null || itemState.fileName == null || itemState.fileName.length() <= 0 ||
                                    !new File(activity.audioCacheService.getCachePath(itemState.fileName)).exists()) {
                                activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                            } else
                                activity.audioCacheService.setItemSaved(path, true);
                            patchCache = true;
                        }
                    }
                }
                update = patchCache;
            }
            return new Boolean(update);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread. A cancelled task or an unchanged cache leaves the list
            // untouched; otherwise the whole list is redrawn.
            Boolean changed = (Boolean)result;
            if (isCancelled() || !changed || activity.recyclerView == null) return;

            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * Example: title "Song", album "A", artist "B" and no year give "Song (A, B)". URL
     * items append the uri after a space. Without a title the uri alone is used.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        // Starts empty, so an item with neither a title nor a uri gives the listening_to text with
        // an empty value.
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The details join album, artist and year with commas in that order and skip empty
                // parts. Example: artist "B" and year "1999" with no album give "Song (B, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                if (item.isRemote()) {
                    // The title is never empty at this point, so the result is the title, a space,
                    // then the uri.
                    s = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    s = title;
                }
            } else {
                // With no title, the uri is used alone if it is not empty.
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    s = item.uri;
                }
            }
        }
        // The text is always wrapped in listening_to, even when it is empty because the item or
        // its uri is missing.
        return getString(R.string.listening_to, s);
    }

    /**
     * statusText is stored even when the title view cannot be found, so a saved instance still
     * carries the last title.
     */
    private void setTitleText(String text)
    {
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    /**
     * The time view is looked up lazily because onStop does not clear it, while other paths may
     * run before the view has been found.
     */
    private void setCurrentTimeText(String text)
    {
        if (timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setText(text);
    }

    /**
     * True only when the bound service holds a playlist that isSameAs considers this
     * screen's. Broadcast handling and prev/next routing depend on it.
     */
    private boolean isPlaybackActive()
    {
        // isSameAs decides the match. The service's playlist may be a different object that
        // isSameAs still accepts.
        boolean isSamePlaylist = false;
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
            isSamePlaylist = true;
        }
        return audioService != null && isSamePlaylist;
    }

    // Flag to block binding while we're waiting for a callback that the service has started
	private boolean serviceBinding = false;

    /**
     * Selects the track in the screen's playlist first, so the selection moves even if playback
     * cannot start. The item comes through the adapter, and without an item or a service the
     * method returns here. recyclerView must already be set, as onCreate does.
     */
    private void playTrack(int position)
    {
        if (playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item == null) return;
        if (audioService == null) return;
        // The service gets this screen's playlist before the play intent, so TRACK_INDEX refers to
        // a position in that playlist.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(),
                                   null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", position);
        startService(intent);
        // Clearing the cached title view makes the next syncPlaybackUi take the title from the
        // service for the new track.
        trackTitleView = null;
        // Bind to the service if it is not bound yet
        if (!audioServiceBound) {
            // serviceBinding stops onStart from starting a second binding while this one is
            // pending. Once bound, onServiceConnected syncs the views; if already bound, they are
            // synced right away.
            serviceBinding = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        } else syncPlaybackUi();
    }

    /**
     * Checks the cache records of the playlist's items against the files on disk, in place of a
     * check that is still running.
     */
    private void startCacheSync()
    {
        // Cancelling the running check first means only one task writes cache records at a time.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    private void syncWithService(Playlist newPlaylist)
    {
        // Needs both a service and a new playlist; without either the new list is not handed over.
        if (audioService == null || newPlaylist == null) return;
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.ensureInitialized();
            // When the service already holds a playlist that matches the screen's, no index is
            // copied. One that is not even the same as the new list stays with the service, and
            // the method returns early, so another playlist keeps playing.
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSameAs(newPlaylist)) return;
                // Keep the track that the service is playing selected in the new playlist
                int index = servicePlaylist.getCurrentIndex();
                // The service's index is kept only while it still points at the item the service
                // is playing. Otherwise the item is looked up in the new list, first as an item
                // and then by uri. An index of -1 leaves the new list's selection unchanged.
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    // Example: the service's index 2 no longer points at the item it is playing,
                    // and that item sits at position 6 in the new list, so index becomes 6. When
                    // the item is missing from the new list, -1 leaves the new list's selection as
                    // it was.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
                    } else {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
            }
            // The new playlist takes the service's playback state, so the list can show the
            // current track's state.
            newPlaylist.playbackState = audioService.getState();
        }
        // The service is given the new list in every case that gets this far.
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    /**
     * Receives the service's local broadcasts and ignores all of them while the service holds
     * another playlist. Each STATE_CHANGED redraws the whole list after the controls are set.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlaybackActive()) return;

            if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);
                // stateString must name a PlaybackState constant; valueOf throws otherwise.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) setTitleText(audioService.getNowPlayingText());
                        updateControlVisibility(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // The seek bar is looked up again because onStop clears the cached reference.
                    // The title is cleared unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updateControlVisibility(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                            setTitleText("");
                        break;

                    case Playing:
                        syncPlaybackUi();
                        updateControlVisibility(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Pausing starts the blinker, which flashes the time until another state stops
                    // it.
                    case Paused:
                        updateControlVisibility(false);
                        if (blinker!=null) blinker.start();
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action)) {
                // A broadcast without the extra moves the display to position 0 and 0:00.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track string. If the service is stopped, non-empty
                // text is replaced by an empty title unless the status already shows no_track,
                // matching the Stopped branch.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length()==0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService!=null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText!=null) {
                    if (statusText.equals(getString(R.string.no_track)) == false)
                        nowPlayingText = "";
                }
                setTitleText(nowPlayingText);
            }
            else if ("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message changes
                // nothing.
                String error = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
                if (error != null) setTitleText(error);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the result actions of the SetRingtoneService request that
     * setAsSound starts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the manager service's results. Loaded and expanded playlists are taken from the
     * shared slot, given the current modes and synced with the service before the list is redrawn.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev665279.app975260.Radio257893.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // If playlist from service has not been initialized, set up playback with new playlist
                // Otherwise, if service playlist is different, leave it playing in background
                boolean linkPlaylist = false;
                // linkPlaylist is decided before the field is replaced, so the test compares the
                // service's playlist with the playlist shown until now, not with the one just
                // loaded.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    linkPlaylist = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Without a playlist in the shared slot the broadcast is dropped; no save or UI
                // sync runs.
                Playlist pendingPlaylist = Radio257893_PlaylistManager.getSharedPlaylist();
                if (pendingPlaylist == null) return;

                playlist = pendingPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                // Syncing first moves the service's current track into the new list, so the list
                // is redrawn with the right selection.
                syncWithService(playlist);

                refreshPlaylistView();
                // The cache check runs only when the cache service is bound; otherwise
                // cacheConnection starts it on connect.
                if (cacheBound) {
                    startCacheSync();
                }
                // Once a playlist has been initialized, save it for next time
                savePlaylist();

                // Hands the new list to the service only when it had no playlist or the same one
                // as before.
                if (linkPlaylist) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                }
                // After a reload the views are synced again, and a paused service restarts the
                // blinker.
                syncPlaybackUi();
                if (audioService != null && isPlaybackActive()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            }
            else if ("com.mivorio.dev665279.app975260.Radio257893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so one is built from the resource arrays
                // instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev665279.app975260.Radio257893.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // If playlist from service has not been initialized, set up playback with new playlist
                // Otherwise, if service playlist is different, leave it playing in background
                boolean linkPlaylist = false;
                // Decided before the field is replaced, as in the loaded case.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    linkPlaylist = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist pendingPlaylist = Radio257893_PlaylistManager.getSharedPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);

                    refreshPlaylistView();

                    if (linkPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Progress is hidden even when the shared slot is empty. An expansion does not
                // trigger a save here, because the request already asked for one.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev665279.app975260.Radio257893.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Generally, just ignore this broadcast
            }
            else if ("com.mivorio.dev665279.app975260.Radio257893.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A status string that is not a PlaylistStatus constant makes valueOf throw. Only
                // ERROR_EXPANDING hides the refresh progress.
                String statusString = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
                PlaylistStatus status = null;
                if (statusString != null) {
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
     * Handles the audio service binding. On connect it keeps the service reference, syncs the
     * views, reconciles the playlists and then consumes any pending autoplay request.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder gives the service through serviceRef.get(), which may return null; the
            // later steps check for that.
            audioService = (AudioService)binder.serviceRef.get();
            audioServiceBound = true;

            // Syncing first restores title, time and controls for a service that was already
            // playing this playlist.
            syncPlaybackUi();
            if (audioService != null && isPlaybackActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) blinker.start();
                }
            }

            // Configure current playlist if initialized without binding
            if (playlist != null && audioService != null) {
                // If service playlist has not been initialized, set up playback with new playlist
                // Otherwise, if service playlist is different, leave it playing in background
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's list without
                // starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Case where service playlist exists and matches current playlist
                else if (playlist.isSameAs(servicePlaylist)) {
                    // A service playing the same playlist keeps its own object. The screen and the
                    // adapter then use that same instance, so the service's index changes appear
                    // in the list.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // Update adapter with the service's playlist
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }

                // If application was launched via intent, start playing requested track index in autoPlayTrack
                boolean mayStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // mayStart is computed after the playlist is adopted. A paused service on this
                // playlist does not restart; only a stopped service, or one paused on another
                // playlist, starts. Both autoplay requests are cleared whether or not playback
                // starts.
                if (autoPlayTrack >= 0) {
                    if (mayStart) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    // Otherwise, start playing from the beginning
                    if (autoPlayPending) {
                        if (mayStart) playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; the last service reference is kept.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Keeps the cache service and marks it bound. It switches to audio_cache.dat, requests
            // this screen's own cache file, then starts the file check.
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio257893_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Clearing cacheBound lets the next onStart bind again and stops
            // PlaylistManagerReceiver from starting cache checks.
            cacheBound = false;
            pendingInfoLoader = null;
        }
    };

    /**
     * Called with the lookup result. The pending task and item are cleared at once, so a later
     * cancel of the progress dialog does not cancel a finished task. Then the dialog work is
     * posted to the main-thread handler.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        pendingTask = null;
        pendingItem = null;

        if (handler == null) return;
        handler.post(new Runnable() {
            @Override
            public final void run()
            {
                // removeDialog discards the progress dialog so the next lookup builds a new one.
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                String shoutcast = "";
                // StreamInfo.empty() is compared by reference here. Either null or that value
                // produces a dialog with only the item title and description.
                if (info != null && info != StreamInfo.empty()) {
                    // Example: with song title "Live Set", the dialog title becomes the item
                    // title, a blank line, then "Live Set". With an empty song title, only the
                    // item title is used.
                    final String newline = System.getProperty("line.separator");
                    // Prepend original title if a parsed title is available
                    String fullTitle = "";
                    if (info.getSongTitle().length() > 0) {
                        fullTitle += item.title + newline + newline;
                        fullTitle += info.getSongTitle();
                    } else fullTitle = item.title;
                    trackTitle = fullTitle;
                    // A non-zero status selects the online label. The listener and bitrate
                    // lines follow, each ending in a line break except the last.
                    shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                    // The listener lines show current and unique listeners, then peak and max. The
                    // bitrate line closes the text without a trailing line break.
                    shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline;
                    shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
                    shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
                    shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                } else {
                    trackTitle = item.title;
                }
                // Artist, album and year are always set to empty here, so onPrepareDialog hides
                // those sections for these dialogs.
                trackShoutcast = shoutcast;
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
                trackDescription = item.description;
                // A new dialog starts scrolled to the top; only a restored one keeps a saved
                // offset.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewBadHtml(item.uri);
            }
        });
    }

    /**
     * Writes the mode to the screen's playlist and to the service's, which may be the same object,
     * and stores it as PLAYLIST_MODE, which getPlaylistMode reads first. mode must not be null. A
     * null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null) playlist.shuffleMode = mode;
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) servicePlaylist.shuffleMode = mode;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("PLAYLIST_MODE", mode.name());
                prefEditor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * The service gets the mode through its setter, the screen's playlist directly, and
     * REPEAT_MODE stores it. Loaded or expanded playlists are given RepeatMode.OFF in the
     * receiver.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", mode.name());
                prefEditor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int id)
    {
        // An invalid index gives an empty menu. Each entry uses the track index as its item id,
        // and its group id selects the action.
        if (playlist == null || !playlist.isValidIndex(id)) return;
        AudioItem audioItem = playlist.getItem(id);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // Group 6 is the track info entry; it is only added when the item exists.
            menu.add(6, id, 0, R.string.audio_context_menu_track_info);
        } else menu.setHeaderTitle(R.string.audio_context_menu_title);
        // The ringtone entry also needs hasTelephony, and setAsSound checks telephony again when
        // the entry is used.
        if (ringtoneEnabled && hasTelephony()) {
            // Add a set as ringtone menu item
            menu.add(CONTEXT_RINGTONE, id, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            // Add a set as notification sound menu item
            menu.add(CONTEXT_NOTIFICATION_SOUND, id, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            // Add a set as alarm sound menu item
            menu.add(CONTEXT_ALARM_SOUND, id, 0, R.string.audio_context_menu_alarm_sound);
        }
        // Group 4 is the share entry that onContextItemSelected handles.
        if (shareEnabled) menu.add(4, id, 0, R.string.audio_context_menu_share);
    }

    private void updateControlVisibility(boolean isPlaying)
    {
        // Pause is shown only when playing and the service holds this playlist. Example: the
        // service plays another playlist, so play stays visible even while audio runs.
        boolean activePlayer = isPlaying && isPlaybackActive();

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility(activePlayer ? View.GONE : View.VISIBLE);

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility(activePlayer ? View.VISIBLE : View.GONE);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by the which argument. The cancel
        // listener covers back presses and touches outside the dialog.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    // Get any user input needed and report back finished state to requesting context
    private void requestSoundSetting(final int type, int index)
    {
        // Stores the request so the permission flow can come back to it. With storage permission
        // granted, the sound is set at once and the pending values are cleared. Otherwise the
        // result arrives in onRequestPermissionsResult.
        pendingRequestCode = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // A rationale dialog is shown first. Its OK button requests the permission using
                // pendingRequestCode, which holds the same value as type. Negative or cancel drops
                // the request.
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio257893.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Request types other than 1 to 3 set no sound but still clear the pending values.
            switch(type){
                case REQUEST_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        // Below API 23 write-settings permission is granted at install, so only API 23 and later
        // ask Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private boolean hasTelephony()
    {
        TelephonyManager manager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
        // absent.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void requestWriteSettingsPermission(final int requestType, final int trackIndex)
    {
        // Keeps the request while the user visits the system settings screen. OK opens the
        // write-settings screen for this package with code 50, and onActivityResult resumes from
        // the stored values.
        pendingRequestCode = requestType;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent request = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        request.setData(Uri.parse("package:com.mivorio.dev665279.app975260"));
                        startActivityForResult(request, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    private boolean isNewBadHtml(String path)
    {
        // A null uri gives false, and so does a uri equal to lastBadHtml. Example: with
        // lastBadHtml null, any non-null uri gives true.
        return path != null && !path.equals(lastBadHtml);
    }

    private void showToast(String text)
    {
        // Reuses one Toast, created on first use with empty text, and sets its text each time.
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private String getSoundTypeLabel(int type)
    {
        // Maps a RingtoneManager type to its label for the setAsSound messages; any other type
        // throws IllegalArgumentException.
        int labelID = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: labelID = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: labelID = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: labelID = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelID);
    }

    private void applyToolbarTheme(int color)
    {
        // -1 asks for the toolbar theme's text colour. If the theme attribute does not resolve,
        // primaryColor keeps its previous value.
        if (color == -1) {
            int themeResourceId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResourceId));
            }
        } else {
            primaryColor = color;
        }
        // swatchColor defaults to the primary colour and is replaced by the theme's accent when
        // the toolbar theme resolves, with primaryColor passed to that lookup.
        swatchColor = primaryColor;
        int themeResourceId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeResourceId != 0) {
            swatchColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResourceId), primaryColor);
        }

        // The play, pause and stop icons and the title and time text all take the primary colour.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(primaryColor);

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) timeView.setTextColor(primaryColor);

        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks run in this order: external storage mounted, a playlist present, a valid item, not a
     * live stream, and telephony for ringtones. Each failure shows a long toast and stops.
     * Example: a live stream chosen as alarm shows unable_to_set_live_stream with the alarm label.
     */
    private void setAsSound(final int index, final int type)
    {
        // Verify there's something to set
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            if (item.type.isLiveStream()) {
                String message = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type));
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return;
            }
            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            // The item, the playlist folder and the RingtoneManager type go to SetRingtoneService,
            // whose result broadcasts reach SetRingtoneReceiver.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class runs first; the views this method looks up are expected to exist once it
        // returns.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257893_activity_title);

        // The stub is filled with the radio controls layout. An inflate that returns null hides
        // the stub.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id from the radio_controls layout.
            // onToolbarSwatchReady later looks up R.id.music_controls as a LinearLayout.
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null) controlsStub.setVisibility(View.GONE);
        }

        // The buttons are cached now and also looked up lazily later, because
        // updateControlVisibility may run with the cached fields still null.
        playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // R.id.recycler is used without a null check, so the layout must supply it.
        // refreshPlaylistView and playTrack rely on it and on layoutManager.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The id is looked up only while it is still -1, and the share actions use it to name the
        // app.
        if (appNameId == -1) appNameId = AppInfo.getAppNameId(this);

        boolean createdFromSavedInstanceState = savedInstanceState != null;
        boolean restoringTrackInfo = false;
        // Restores the dialog text, status text and refresh flags written in onSaveInstanceState;
        // the same keys are used in both places.
        if (createdFromSavedInstanceState) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A track info request that was in progress counts as restoring track info
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            // The strings are read even when the dialog is closed, so a later rebuild of the
            // dialog starts with the last values.
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Set to current status immediately. Don't rely on service to provide a callback
            statusText = savedInstanceState.getString("StatusText");
            // The title is set straight from the saved status, without waiting for the service to
            // send one.
            if (statusText != null) setTitleText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startupIntent = getIntent();
        boolean fromNotification = false;
        if (startupIntent != null) {
            // AutoPlayTrack is honoured only on a fresh creation; a recreated activity ignores it.
            autoPlayTrack = savedInstanceState == null ? startupIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = startupIntent.getBooleanExtra("fromNotification", false);
        }

        // Example: a fresh launch that did not come from a notification sets autoPlayPending, so
        // the first track plays once playlist and service are both ready.
        autoPlayPending = !createdFromSavedInstanceState && !fromNotification;

        // While the manager is busy, its broadcast delivers the playlist. Otherwise this screen
        // decides now between loading a saved expandable list and building a fixed list from
        // resources.
        if (!Radio257893_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257893_track_types, R.array.Radio257893_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start with no dialog passes 86,400,000 ms; a rotation with the
                // track info dialog open passes 0.
                long expirationMs = !showingTrackInfo && !restoringTrackInfo ? PLAYLIST_EXPIRY_MILLISECS : 0;
                loadPlaylistIfStale(expirationMs);
            }
            else {
                // Initialise with static track info
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                // A fixed list is built at once from the four resource arrays with the same path,
                // mode settings and id that expandPlaylist uses, so both kinds of list have the
                // same id.
                expander.path = PLAYLIST_BASENAME;
                Playlist.PlaylistBuilder resourceExpander = expander.fromResources(this, R.array.Radio257893_track_files, R.array.Radio257893_track_titles, R.array.Radio257893_track_descriptions, R.array.Radio257893_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = this.getClass().getName();
                playlist = resourceExpander.build();
                // Autoplay can start here only if the service is already connected; otherwise
                // onServiceConnected handles it.
                refreshPlaylistView();
            }
        }
        else {
            // When recreated, the restored flags are kept; a fresh start works them out again.
            // Progress shows only while the manager is expanding.
            if (!createdFromSavedInstanceState) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio257893_track_types, R.array.Radio257893_track_files);
            }
            if (Radio257893_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Use the volume music controls to modify song volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into the contentAdLayout container; onDelayedAdLoad loads it again
        // later.
        LinearLayout banner = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, banner);

        // The rotation is read once here and stored in displayRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // Runs last so the inflated controls exist when their colours are set.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // All restoration happens in onCreate from the same bundle, so nothing else is needed
        // here.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the list position and playback state each time the screen leaves the foreground,
        // so the next view scrolls back to the same place.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // playerType is read from the preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START binding carries PLAYER_TYPE 3, the same value the playback paths assign to
        // audioService.playerType.
        if (!audioServiceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev665279.app975260.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, which onStop guarantees for
        // every restart.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.Radio257893.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257893.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257893.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257893.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Syncs with whatever service reference is still held; onServiceConnected syncs again once
        // the binding is made.
        syncPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Radio257893_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

        // Clean up previous AsyncTask thread if still running
        if (cacheTask != null) {
            // The cache check is cancelled so it stops between items while the activity is
            // stopped.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceBinding is reset along with the bound flag so the next onStart can bind again.
        if (audioServiceBound) {
            unbindService(playbackConnection);
            audioServiceBound = false;
            serviceBinding = false;
        }
        // After unbinding, cacheBound is false, which stops PlaylistManagerReceiver from starting
        // cache checks until the next binding.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregistering here pairs with the registration in onStart, and setting the fields to
        // null allows fresh registration on the next start.
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Stops the blinking and the one-second loop, and leaves the time view visible so it is
        // not hidden when the screen returns.
        if (blinker != null) blinker.stop();
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // Cached views are dropped so they are looked up again after restart. The refresh progress
        // is hidden with its deferred flag cleared.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable lists react. An EXPANDED status asks for a fresh expansion, and SAVED
        // loads the file if it is older than 24 hours; other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio257893_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(PLAYLIST_EXPIRY_MILLISECS);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Keys match the reads in onCreate. pendingItem is stored only when a lookup is in
        // progress, and onCreate treats its presence as a track info restore.
        if (pendingItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing. Otherwise
        // nothing is written, and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the toolbar with a share icon, or removed when the share
        // action is off.
        if (showShareAction) {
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

        // refreshItem is set only when the refresh action is wanted, and a progress request made
        // before the menu existed is carried out here. Otherwise the item is removed and the
        // reference cleared, so showRefreshAction only sets its flag.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshAction();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()) {
            // The shuffle choices leave handled false, so the item still goes to the base class.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat choices count as handled only when a playlist exists.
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

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Stop goes through an intent to the service and counts as handled even with no
            // service bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track)))
                    {
                        // Add listening to [item]
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    // The uri is appended even when the no_track check left the text empty, in
                    // which case it stands alone.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) nowPlayingText += " ";
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null) {
                    // A playlist with no current track leaves the text empty, so the app-name
                    // fallback is used.
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(currentItem);
                    }
                }
                if (nowPlayingText.length() == 0) {
                    String appName = AppInfo.getAppName(this, appNameId);
                    nowPlayingText = getString(R.string.listening_to, appName);
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(share);
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        // Returns true when handled here, else whatever the base class returns.
        return handled ? true : (super.onOptionsItemSelected(item) ? true : false);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Entries built by onCreateTrackMenu carry the track index as their item id. An id of -1
        // goes to the base class.
        final int index = item.getItemId();
        if (index == -1) return super.onContextItemSelected(item);

        Intent intent = null;
        int groupId = item.getGroupId();
        switch (groupId) {
            // For each sound entry, the write-settings check comes first, then the storage
            // permission in requestSoundSetting. A disabled entry does nothing.
            case CONTEXT_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) requestSoundSetting(REQUEST_RINGTONE, index);
                    else requestWriteSettingsPermission(REQUEST_RINGTONE, index);
                }
                break;

            case CONTEXT_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) requestSoundSetting(REQUEST_NOTIFICATION_SOUND, index);
                    else requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, index);
                }
                break;

            case CONTEXT_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) requestSoundSetting(REQUEST_ALARM_SOUND, index);
                    else requestWriteSettingsPermission(REQUEST_ALARM_SOUND, index);
                }
                break;

            // Share needs a playlist and an existing item; otherwise a toast explains and nothing
            // is sent. An empty text falls back to the app name.
            case 4:
                if (shareEnabled) {
                    String text = "";
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            text = buildNowPlayingText(audioItem);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            break;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        break;
                    }

                    if (text.length() == 0) {
                        String appName = AppInfo.getAppName(this, appNameId);
                        text = getString(R.string.listening_to, appName);
                    }
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                }
                if (intent != null) {
                    startActivity(intent);
                    return true;
                }
                break;

            // Track info: stores the item and shows the progress dialog, whose onPrepareDialog
            // starts the lookup.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        boolean isLiveStream = audioItem.type.isLiveStream();

                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            }
            break;

            // Groups 14 and 15 both play the chosen track.
            case 14:    // Play current position
            case 15:    // Play selected position
            {
                playTrack(index);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            }

            // Pause and stop act only when the service holds this playlist and the chosen track is
            // its current one; otherwise nothing is sent.
            case 16: {  // Pause current position
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean isSelectable = isSamePlaylist && playlist.isCurrentIndex(index);
                    if (isSamePlaylist && isSelectable) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
            return true;

            case 17: {  // Stop current position
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean isSelectable = isSamePlaylist && playlist.isCurrentIndex(index);
                    if (isSamePlaylist && isSelectable) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
            }
            return true;

            case 18: {  // Stop all position
                // Resetting resets the service position and cached progress for the current track
                // of this playlist. For other tracks only cached progress is reset, and only with
                // the cache service bound. Either way the method returns true.
                boolean update = false;
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean isSelectable = isSamePlaylist && playlist.isCurrentIndex(index);
                    if (isSamePlaylist && isSelectable) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            String cachePath = playlist.getUri(index);
                            audioCacheService.setItemProgress(cachePath, 0);
                        }
                        update = true;
                    } else if (audioCacheService != null) {
                        // Clears the stored progress of a track that is not playing here.
                        String cachePath = playlist.getUri(index);
                        audioCacheService.setItemProgress(cachePath, 0);
                        update = true;
                    }
                    if (update) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
            }
            break;

            // Download and play: the PLAY intent is wrapped in a PendingIntent that the cache
            // service fires when the download ends. Items that are missing, not downloadable or
            // live streams are skipped.
            case 11: {  // Download and play current position
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem == null) break;
                    if (!audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;
                    // Each PendingIntent takes a fresh request code from RequestCodes.
                    // PendingIntents that differ only in extras would otherwise be treated as the
                    // same one, and an earlier download's play intent would be reused.
                    int requestCode = RequestCodes.next();
                    // The track index, player type, playlist id, manager prefix and title let the
                    // service find the track even after this screen has gone.
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX", Radio257893_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", title);
                    }
                    // A fixed list is saved here, as the load intent reads its file.
                    if (!playlistExpandable) {
                        // Expandable lists are saved elsewhere (onStop and after expansion), so
                        // only the fixed list needs a save at this point.
                        savePlaylist();
                    }
                    // Intent to load the playlist if the service needs it
                    Intent loadIntent = Radio257893_PlaylistManager.createLoadIntent(this, PLAYLIST_ASSET_FILENAME);
                    // The load PendingIntent also takes a fresh request code, for the same reason
                    // as the play intent.
                    PendingIntent loadReceiver = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                    playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT", loadReceiver);

                    // A null PendingIntent stops the action with an error toast.
                    PendingIntent playReceiver = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (playReceiver == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // Start the download and play when finished
                    if (audioCacheService != null) {
                        // A bound cache service queues the download directly. Otherwise a DOWNLOAD
                        // intent with AUTOPLAY true carries the same play PendingIntent.
                        audioCacheService.enqueueDownload(audioItem.uri, false, true, playReceiver);
                    } else {
                        Intent downloadIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT", playReceiver);
                        startService(downloadIntent);
                    }
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    return true;
                }
                break;
            }

            // Queues a download for an eligible item, directly when the cache service is bound,
            // else through a DOWNLOAD intent with AUTOPLAY false.
            case 12: { // Queue current position for download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }

            case 13: { // Cancel the download of current position
                // Cancelling needs the bound cache service; without it the item falls through to
                // the final return.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String downloadPath = audioItem.uri;
                        audioCacheService.cancelDownload(downloadPath);
                        return true;
                    }
                }
                break;
            }

            // Deletes the cached file through the bound service, or through a DELETE intent when
            // not bound.
            case 19: {  // Delete current position's cached file
                if (playlist != null) {
                    AudioItem audioItem  = playlist.getItem(index);
                    if (audioItem != null) {
                        String downloadPath = audioItem.uri;
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(downloadPath);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", downloadPath);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }

            // Groups not handled here go to the base class.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset. OK and cancel both clear
            // showingTrackInfo, so a closed dialog is not restored.
            case DIALOG_TRACK_INFO:
                LayoutInflater infoInflater = LayoutInflater.from(this);
                trackInfoView = infoInflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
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
            case DIALOG_GETTING_TRACK_INFO:
                // The progress dialog has no known length. Cancelling it cancels the running
                // lookup and discards the dialog, but only when a task is still pending.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Filling runs only while the dialog is meant to be shown and its view exists.
                if (!showingTrackInfo || trackInfoView == null) break;
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    String title = trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title);
                    titleView.setText(title);
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Each of artist, album, year, stream info and description shows its heading,
                // divider and text only when its string is non-empty, and hides all three
                // otherwise.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null) artistLineView.setVisibility(View.GONE);
                    if (artistView != null) artistView.setVisibility(View.GONE);
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null) albumLineView.setVisibility(View.GONE);
                    if (albumView != null) albumView.setVisibility(View.GONE);
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null) yearLineView.setVisibility(View.GONE);
                    if (yearView != null) yearView.setVisibility(View.GONE);
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView!= null) shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the restored
                            // offset can be reached.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
                    if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Preparing the progress dialog starts the lookup chosen by item type. Live
                // streams use StreamInfoTask, assets use MetadataTask and other items use
                // RemoteInfoTask. Each callback gets this activity and the item.
                AudioItem item = pendingItem;
                // Without an item there is nothing to look up. The Radio257893MissingItemRunnable is
                // posted instead.
                if (item == null) {
                    // Without an item there is nothing to look up, so the missing-item runnable is
                    // posted.
                    if (handler != null) {
                        handler.post(new Radio257893MissingItemRunnable(this));
                    }
                    return;
                }

                // Stream metadata is fetched only for a uri that differs from lastBadHtml.
                // Otherwise the dialog opens without it.
                if (item.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml skips the fetch and shows the
                    // dialog without stream data.
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        Radio257893StreamInfoCallback streamCallback = new Radio257893StreamInfoCallback(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                    else {
                        // Show the dialog without stream metadata
                        showTrackInfo(item, StreamInfo.empty());
                    }
                    return;
                }

                pendingItem = item;
                Radio257893TrackInfoCallback callback = new Radio257893TrackInfoCallback(this, item);
                // Asset paths are prefixed with the playlist folder when there is one. Example:
                // folder "music" and uri "a.mp3" give "music/a.mp3"; an empty folder gives
                // "a.mp3".
                if (item.isAsset()) {
                    MetadataTask task = new MetadataTask(callback);
                    pendingTask = task;
                    try {
                        String path = item.uri;
                        String folderPath = playlist != null ? playlist.folder : null;
                        String assetPath = folderPath != null && !"".equals(folderPath) ? folderPath + "/" + path : path;
                        AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
                        task.execute(new AssetFileDescriptor[] { assetFd });
                    } catch (IOException ioe) {
                        // If the asset cannot be opened, the pending task and item are cleared and
                        // an empty info dialog is posted for the item.
                        ioe.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Radio257893ShowEmptyInfoRunnable(this, item));
                        }
                        return;
                    }
                } else {
                    // Non-asset items are looked up remotely by their uri.
                    RemoteInfoTask task = new RemoteInfoTask(callback);
                    // The task is stored before it runs so cancelling the dialog can stop it.
                    pendingTask = task;
                    task.execute(new String[] { item.uri });
                }
                break;
        }
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared parentChecker with the material key whether the parent screen can be
        // reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Fixed type label "Radio" for analytics; the title comes from the activity title string.
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio257893_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBgColor, int titleAndButtonColor)
    {
        // A background colour of -1 leaves the controls' background as it is. The title and button
        // colour always goes to applyToolbarTheme, where -1 means take it from the theme.
        if (toolbarBgColor != -1) {
            secondaryColor = toolbarBgColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) controlsLayout.setBackgroundColor(secondaryColor);
        }
        applyToolbarTheme(titleAndButtonColor);
    }

    @Override
    protected void setContentView()
    {
         // Supplies audio_main as the layout; onCreate uses its R.id.recycler view without a null
         // check.
         setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // The banner is loaded again into the same container once the base class reports the
        // delayed load.
        super.onDelayedAdLoad();
        LinearLayout banner = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, banner);
    }

    @Override
    public void onClick(View v)
    {
        if (v == null) return;
        int id = v.getId();

        // Play hands this screen's playlist to the service and plays its current index, or 0
        // without a playlist. A playlist with no current track sends getCurrentIndex as it is.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // Previous and next go to the service when it holds this playlist; otherwise only the
            // selection in the list moves and the list is redrawn.
            if (isPlaybackActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlaybackActive()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles from getPlaylistMode, which checks the stored preference first, and
            // the toast reports the new mode.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and treats a missing
            // playlist or mode as OFF.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    @Override
    public void onItemClick(int index)
    {
        // Negative positions from the adapter are ignored.
        if (index < 0) return;
        // Play selected track by index
        playTrack(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy()
    {
        // The running lookup is cancelled and its references dropped, so a late result has no
        // pending task or item to use.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {

        // Request codes 1 to 3 set the sound for pendingTrackIndex when the first result is
        // granted; an empty result means the request was cancelled. Other codes go to the base
        // class. The pending values are cleared in every case.
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                // On return from the settings screen, the check is repeated. The request resumes
                // only when both pending values are set, and is dropped when permission is still
                // missing.
                boolean canWriteSettings = canWriteSettings();
                if (canWriteSettings) {
                    // Continue requesting ringtone
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) requestSoundSetting(pendingRequestCode, pendingTrackIndex);
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the instance as retained; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private static String getAnalyticsEvent() {
        // Builds the event name from the type label: "Radio" gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

}
