/*
 * Shows a radio playlist in a RecyclerView and drives two bound services: AudioService, which
 * plays the tracks, and AudioCacheService, which downloads them and keeps their cache records. The
 * playlist is either built at once from four resource arrays or, when it is expandable, loaded or
 * expanded by Radio257929_PlaylistManager. That manager is started with LOAD, EXPAND and SAVE
 * intents and answers through local broadcasts, which PlaylistManagerReceiver handles. onStart
 * binds both services and registers three receivers, and onStop saves, cancels the cache sync,
 * unbinds and unregisters, so service-driven updates only arrive between those two calls. Player
 * broadcasts change the title, time display and play/pause buttons only while the player holds
 * this activity's playlist. Context-menu groups lead to track info dialogs, ringtone, notification
 * and alarm setting behind permission checks, sharing, and cache operations.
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
import android.graphics.Color;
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

public class Radio257929 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    // Brings the cache state of every playlist item in line with the files on disk and the player
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, because doInBackground reads the playlist and both services
         * through this reference without a null check, and it does so on a worker thread while the
         * main thread may still change those fields.
         */
        Radio257929 activity;

        /**
         * Returns a Boolean that is true when any cache record was changed, so that onPostExecute
         * knows whether the list must be redrawn. With a bound player it also moves the PLAYING,
         * STREAMING and PAUSED states to match the player. Without one it only checks saved and
         * downloaded records against the files on disk.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            // Set by every branch that writes to the cache service, and never cleared, so a single
            // change in the pass is enough to trigger a redraw.
            boolean didUpdate = false;
            boolean downloadAllowed;

            // Nothing is checked unless both the playlist and the cache service exist. In every
            // other case the task returns false and the list is left alone.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Read once per run, so every item in this pass uses the same network decision
                // even if connectivity changes part way through.
                downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // True when the player is working on this activity's playlist. When it is
                    // false, no row in this list can be the playing one.
                    boolean isPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem cachePlayingItem;

                    if (isPlaylist) {
                        cachePlayingItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the player holds another playlist, a placeholder stands in for the
                        // playing item. isPlayingItem is then only used together with isPlaylist,
                        // which is false in that case.
                        cachePlayingItem = AudioItem.empty();
                    }

                    int n = activity.playlist.size();
                    // The loop stops early once cancel has been called, for example by
                    // startCacheSync starting a newer run or by onStop.
                    for (int i = 0; (i < n) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        // Null entries are skipped, so a playlist with holes does not abort the
                        // pass.
                        if (item != null) {
                            String uri = item.uri;

                            CacheItem.CacheState cacheState;
                            boolean isPlayingItem = item.isSameAs(cachePlayingItem);

                            // URIs the cache service does not track skip the disk checks and
                            // download handling, but the playing item can still have its state
                            // written further down.
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A saved item keeps its flag only while its cache file exists on
                                // disk.
                                if (cacheItem.saved) {
                                    // isCacheFileAvailable also returns false for a null or empty
                                    // file name, so a saved record without a name loses its saved
                                    // flag.
                                    if (!activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        // Local file doesn't exist. Clear saved flag
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        didUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        // Set save flag to mark this file as needing to be kept
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        // Set file status to NONE so it'll be downloaded again
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    // Either branch changes the record, so the list needs a redraw
                                    // whether the file was found or not.
                                    didUpdate = true;
                                }

                                cacheState = cacheItem.state;
                                // Queued downloads start only when downloads are allowed, and never for
                                // live streams or non-downloadable items.
                                if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // Example: the player is on row 2 of this playlist while row 5
                                    // still carries PLAYING from an earlier track, so row 5 is set
                                    // to STOPPED. If the player holds another playlist, every
                                    // PLAYING or STREAMING row here is stopped.
                                    if (!isPlaylist || !isPlayingItem) {
                                        // Item is marked "playing", but isn't the "current" item
                                        // in the playlist, so set to "stopped"
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        didUpdate = true;
                                    }
                                }
                            }
                            // The row the player is on takes its state from the player's live
                            // status, whether or not the cache service tracks it. A stopped player
                            // writes nothing here, so the row keeps whatever state it already had.
                            if (isPlaylist && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        didUpdate = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        didUpdate = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    didUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // audioService is null
                    int n = activity.playlist.size();
                    // Without a player only the saved flags and DOWNLOADED records are checked
                    // against disk. Queued downloads are not started, and playing states are left
                    // as they are until a player connects.
                    for (int i = 0; (i < n) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    if (!activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        // Local file doesn't exist. Clear saved flag
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        didUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        // Set save flag to mark this file as needing to be kept
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        // Set file status to NONE so it'll be downloaded again
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    didUpdate = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Boxed so that onPostExecute, which receives an Object, can unbox it.
            return new Boolean(didUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // Runs on the main thread after doInBackground. A cancelled task gets onCancelled
            // instead, so a run that was replaced never redraws the list.
            boolean updated = ((Boolean) o).booleanValue();
            // The adapter is notified only when something actually changed, and only while the
            // list view still exists.
            if (!isCancelled() && updated && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Registered with the local broadcast manager in onStart for five player actions. Every
     * broadcast is dropped unless the player is working on this activity's playlist, so a player
     * busy with another screen's list cannot change this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlaylistActive()) {
                if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action)) {
                    String value = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);
                    // valueOf throws IllegalArgumentException if the STATE extra is not the name
                    // of a PlaybackState constant, and NullPointerException if the extra is
                    // missing.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
                    switch (state) {
                        case Playing:
                            // refreshPlaybackUi also restarts the one-second position polling, so
                            // the time display keeps moving once playback begins.
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Stopped:
                            // On Stop the seek bar and time go back to zero and the blinking ends,
                            // which leaves the time view visible.
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            String oldTitle = statusText;
                            // The title is only blanked when it shows something other than the
                            // no-track text, so a screen that reads "no track" keeps that text.
                            if ((oldTitle != null) && !oldTitle.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            // While paused the current time blinks through blinkTimer; Playing,
                            // Stopped and Preparing all end the blinking again.
                            startBlinking();
                            break;
                        case Preparing:
                            // Preparing shows the new track's text at once and resets the position
                            // before the first POSITION_CHANGED arrives. Passing true shows Pause
                            // while the track loads.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        default:
                            break;
                    }

                    // After any state change every row is redrawn, so the row icons follow the new
                    // player state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // seekBar is only looked up in resetProgress, so until a Stopped broadcast
                        // or a reset has found it, position updates move only the time text.
                        int seekPos = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        int seekPos = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);

                        setCurrentTime(TimeFormatter.format(seekPos));
                    }
                } else if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text falls back to the no-track string.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        // Once the player has stopped and the title already reads something other
                        // than no-track, an incoming text is replaced by an empty string, so an
                        // update that arrives after Stop leaves the title blank.
                        if ((audioService != null)
                                && (audioService.getState() == AudioService.PlaybackState.Stopped)
                                && ((statusText != null) && !statusText.equals(getString(R.string.no_track)))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing to do
                } else if ("com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action)) {
                    // The error text replaces the title. A broadcast without a message leaves the
                    // title as it was.
                    String msg = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    /**
     * Handles the replies to the LOAD, EXPAND and SAVE requests sent to
     * Radio257929_PlaylistManager. The playlist itself is taken from the manager's static current
     * playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app975260.Radio257929.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it compares the player's list with
                // the activity's previous playlist. A player that holds no playlist at all also
                // counts as a match.
                boolean isPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                // Repeat is forced to OFF on every loaded playlist, while shuffle comes from
                // currentShuffleMode, which reads the saved preference first.
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = currentShuffleMode();

                // A null result leaves the current playlist, the adapter and the player untouched.
                Playlist loadedPlaylist = Radio257929_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The player gets the new playlist, with its current track carried over,
                    // before updateAdapter runs. updateAdapter's auto-play check compares this
                    // playlist with the player's playlist.
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    // If the cache service is not bound yet, cacheConnection starts a sync itself
                    // once it connects.
                    if (audioCacheBound) {
                        startCacheSync();
                    }
                    // Writes the playlist back through the manager with the repeat and shuffle
                    // modes just applied.
                    savePlaylist();

                    if (isPlaylist) {
                        // Make sure audioService uses updated playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // A player paused on this playlist gets its blinking time display back after
                    // the reload.
                    if ((audioService != null) && isPlaylistActive()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev665279.app975260.Radio257929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the list is built again from the
                // resource arrays. That reply arrives here as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev665279.app975260.Radio257929.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as in the loaded case, made before this.playlist is replaced.
                boolean isPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                repeatMode = Playlist.RepeatMode.OFF;

                shuffleMode = currentShuffleMode();

                // Nothing is saved here; expandPlaylist already asked the manager to save after
                // expanding through the SAVE_AFTER_EXPANDING extra.
                Playlist expandedPlaylist = Radio257929_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateAdapter();

                    if (isPlaylist) {
                        // Make sure audioService uses updated playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh spinner stops whether or not an expanded playlist came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev665279.app975260.Radio257929.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev665279.app975260.Radio257929.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf, which throws on an unknown name. Only
                // ERROR_EXPANDING has an effect: it stops the spinner that expandPlaylist started.
                String statusString = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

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
     * Builds the share text for one item. A title gets its non-empty album, artist and year added
     * in brackets, separated by commas. Example: title "Song" with album "Live" and artist "Band"
     * gives "Song (Live, Band)", and a remote item then has a space and its URI added. Without a
     * title, the URI alone is used. The result is passed through the listening_to format string.
     */
    private String buildListeningText(AudioItem item) {
        String trackName = "";

        if (item != null) {
            String str = item.title;
            if ((str == null) || (str.length() <= 0)) {
                str = item.uri;
                if ((str != null) && (str.length() > 0)) {
                    trackName = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasAlbum || hasArtist || hasYear) {
                    str += " (";
                    if (hasAlbum) {
                        str += album;
                        if (hasArtist) {
                            str += ", " + artist;
                        }
                        if (hasYear) {
                            str += ", " + year;
                        }
                    } else if (hasArtist) {
                        str += artist;
                        if (hasYear) {
                            str += ", " + year;
                        }
                    } else {
                        // Year only (no album or artist)
                        str += year;
                    }
                    str += ")";
                }
                trackName = str;
                if (item.isRemote()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Before Android M, changing system settings needs no runtime grant, so the method returns
     * true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257929_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Lowercases "Radio", so it returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays. The empty builder
     * placed in the manager first carries the path, id and modes the result should have. The reply
     * comes back as PLAYLIST_EXPANDED or ERROR, and both of them stop the spinner started at the
     * end of this method.
     */
    private void expandPlaylist() {
        Intent service = new Intent("com.mivorio.dev665279.app975260.Radio257929.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257929_PlaylistManager.class);

        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.path = "Radio257929/radio_playlist_975260_665279_257929";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The path and id match the non-expandable build in onCreate, so both kinds of build count
        // as the same playlist for isSameAs.
        expander.id = this.getClass().getName();
        Radio257929_PlaylistManager.setCurrentPlaylist(expander.build());

        service.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257929_track_files);
        service.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257929_track_titles);
        service.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257929_track_descriptions);
        service.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257929_track_types);
        service.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257929_playlist.json");
        // Tells the manager to save after expanding, which is why the PLAYLIST_EXPANDED branch of
        // the receiver does not call savePlaylist.
        service.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(service);

        // If the options menu does not exist yet, this only sets a flag that onCreateOptionsMenu
        // picks up later.
        startRefreshAnimation();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The helper decides reachability from this activity and the "material" key it is given.
        return (parentChecker.isReachable(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The manager receives the age limit in milliseconds and answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED. onCreate passes one day, which is 24 × 60 × 60 × 1000 = 86,400,000 ms,
     * or 0 while track info is shown or being fetched. onRestart passes the same one day.
     */
    private void requestPlaylistLoad(long maxAgeMillisecs) {
        Intent service = new Intent("com.mivorio.dev665279.app975260.Radio257929.PlaylistManager.action.LOAD", null, this, Radio257929_PlaylistManager.class);

        service.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257929_playlist.json");
        service.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(service);
    }

    /**
     * Called after a load, from onStop for expandable playlists, and before download-and-play for
     * fixed ones. The PLAYLIST_SAVED reply needs no handling.
     */
    private void savePlaylist() {
        Intent service = new Intent("com.mivorio.dev665279.app975260.Radio257929.PlaylistManager.action.SAVE", null, this, Radio257929_PlaylistManager.class);

        service.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257929_playlist.json");

        // The playlist is handed to the manager through a static rather than the Intent
        Radio257929_PlaylistManager.setCurrentPlaylist(playlist);

        startService(service);
    }

    /**
     * True only when the player exists, this activity has a playlist, and the player's playlist
     * isSameAs this one. Every player broadcast and the prev and next buttons depend on this
     * check.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    // Shows Pause while this playlist is playing, Play otherwise
    private void updatePlayPauseButtons(boolean playing) {
        // A player that is playing another playlist still shows Play here, because `playing` is
        // true only when this playlist is the active one.
        playing = (playing && isPlaylistActive());
        // The views are looked up lazily, so that calls made before or after the layout is
        // inflated do not fail.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The first call creates the adapter and later calls hand it the new playlist. The method then
     * scrolls to the list index stored by savePlaybackState and uses up a pending auto-play
     * request, at most one per call.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257929));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the previously stored index
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // The index defaults to 0, so a first launch starts at the top of the list.
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        boolean isPlaylist;

        if ((playlist != null) && (audioService != null)) {
            // A track index from the launching intent takes priority over the general auto-play.
            // Both only start playback when the player is stopped, or is paused on another
            // playlist, so a track that is already running is not interrupted. Resetting
            // autoPlayTrack to -1 makes it fire once.
            if (autoPlayTrack >= 0) {
                isPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !isPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                isPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !isPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending there is nothing to clear, so the method returns early.
                return;
            }
            // Cleared even when playback was not started, so auto-play is tried only once. If the
            // player was not bound yet, neither flag is touched here and playerConnection handles
            // them on connect.
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file, separate from getPreferences, which holds the list index and
     * player state for this activity alone.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev665279.app975260.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of precedence: the saved PLAYLIST_MODE preference, then the playlist's mode, then the
     * player's mode, and SEQUENTIAL when none is available. A saved name that is not a ShuffleMode
     * constant makes valueOf throw.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = null;
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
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

    /**
     * A color of -1 means no swatch color, so the text color is taken from the toolbar theme; if
     * that theme attribute is missing, textColor keeps its earlier value. The highlight becomes
     * the theme's accent color and falls back to the text color. The play, pause and stop icons
     * are tinted with SRC_IN, so only their shapes take the color.
     */
    private void applyToolbarColors(int color) {
        int theme;

        if (color == -1) {
            theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                // use color from primary palette:
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            textColor = color;
        }

        highlightColor = textColor;
        theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (theme != 0) {
            highlightColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), textColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView buttonText = (TextView)findViewById(R.id.track_title);
        if (buttonText != null) {
            buttonText.setTextColor(textColor);
        }
        buttonText = (TextView)findViewById(R.id.time_current);
        if (buttonText != null) {
            buttonText.setTextColor(textColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stores the first fully visible row, the playback state and the current track index in this
     * activity's preferences. It runs from onPause and before a refresh. commit writes
     * synchronously, so the values are on disk before the activity can be stopped.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns RecyclerView.NO_POSITION when no row
            // is fully visible, for example with an empty list. 0 is stored instead so
            // scrollToPosition gets a valid index.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            // Store current list position and playback state
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // Commit the edits, but don't return until
                    // they're finished being written to SharedPreferences
                    editor.commit();
                }
            }
        }
    }

    /**
     * Stores the request code and index first, because the rationale dialog and
     * onRequestPermissionsResult act on them later. When the storage permission is already
     * granted, setAs runs at once and the pending values are cleared. Otherwise the system request
     * carries the same code of 1, 2 or 3, which onRequestPermissionsResult switches on.
     */
    private void setMediaWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode still holds this call's requestCode
                                        // unless another request has replaced it while the dialog
                                        // was open.
                                        ActivityCompat.requestPermissions(Radio257929.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Any button other than OK clears the pending request, so
                                        // a later permission result cannot act on an old index.
                                        pendingRequestCode = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 (the menu groups) map to the ringtone, notification and
            // alarm types.
            switch (requestCode) {
                case 1:
                    setAs(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAs(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAs(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the `which` value it
     * receives.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The OK button opens the system screen for this app's write-settings access. The result
     * returns to onActivityResult with request code 50, which checks canWriteSettings again and
     * carries on with the pending values.
     */
    private void requestWriteSettings(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev665279.app975260"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * The checks run in order: external storage mounted, playlist present, index valid, not a live
     * stream, and a phone present for ringtones. Each failure shows a long toast. When they all
     * pass, the item, the playlist folder and the media type go to SetRingtoneService, whose
     * replies come back as local broadcasts to SetRingtoneReceiver.
     */
    private void setAs(int trackIndex, int mediaType) {
        if (android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;

                // An index out of range leaves item null, which leads to the could-not-get-item
                // toast.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Can't set a live stream as ringtone, notification, or alarm sound
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getMediaTypeName(mediaType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Ringtones are refused on devices without telephony.
                        if (!hasPhone() && (mediaType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE", mediaType);

                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getMediaTypeName throws IllegalArgumentException for any type other than ringtone,
            // notification or alarm. Every call here passes one of those three.
            String msg = getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(mediaType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A single Toast is reused, so quick repeated messages replace each other's text instead of
     * queueing up. Null or empty text shows nothing.
     */
    private void showToast(String s) {
        if ((s != null) && (s.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * The mode is written to the local playlist and to the player's playlist, which may be the
     * same object. It is then stored under PLAYLIST_MODE, which currentShuffleMode reads first, so
     * the choice holds across reloads.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = mode;
        }
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * Goes through the player's setRepeatMode, then sets the local field and stores REPEAT_MODE in
     * the preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * When no TelephonyManager is available the device is treated as having a phone. Only
     * PHONE_TYPE_NONE counts as no phone.
     */
    private boolean hasPhone() {
        boolean hasPhone = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            hasPhone = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasPhone;
    }

    private String getMediaTypeName(int mediaType) {
        int resId;

        switch (mediaType) {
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
                throw new IllegalArgumentException("Invalid type: " + mediaType);
        }

        return getString(resId);
    }

    /**
     * Before onCreateOptionsMenu has run, refreshItem is null. The flag then asks the menu to
     * start the spinner once it has been created.
     */
    private void startRefreshAnimation() {
        boolean needProgress = true;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            needProgress = false;
        }

        startProgressWhenReady = needProgress;
    }

    /**
     * Clearing the flag stops a later menu creation from restarting a spinner that has already
     * finished.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Also the only place that looks up the seek bar, so the other position updates only move it
     * after a reset has found it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Forces the time view visible, because the blinking may have left it INVISIBLE. Nothing
     * happens before the time view has been looked up.
     */
    private void stopBlinking() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resolves the name to a path through the cache service and checks that the file exists. It is
     * false when there is no service or the name is null or empty.
     */
    private boolean isCacheFileAvailable(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    // Checks the cache records of the playlist's items against the files on disk, in place of a
    // check that is still running
    private void startCacheSync() {
        // Only one sync runs at a time. The old task's loop checks isCancelled, and as a cancelled
        // task it never reaches onPostExecute.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        // doInBackground runs off the main thread, and the result comes back to onPostExecute on
        // the main thread.
        cacheSyncTask.execute();
    }

    // Hands the loaded playlist to the player, keeping its current track when it is the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing until both the player and the new playlist exist. If the player holds no
        // playlist, it is simply given the new one.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                // When the player's playlist matches the activity's present playlist, the track
                // search is skipped. When it is a different playlist altogether, the method
                // returns and the player keeps its own list.
                if (!current.matches(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackIndex = current.getCurrentIndex();
                    // Example: the player's list has current index -1 while it plays item X, and
                    // the new list holds X at row 5, so indexOf gives 5. If no item compares
                    // equal, indexOfUri finds the row by X's URI instead.
                    if ((trackIndex == -1) || !AudioItem.areSame(current.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new playlist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Carry the player's state over to the new playlist
                newPlaylist.playbackState = audioService.getState();
            }
            // The player switches to the new object, so later changes made through this activity's
            // playlist reach the player too.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The info tasks call back through TrackInfoCallback, so the work is posted to the main-thread
     * handler. It removes the progress dialog, fills the trackInfo fields and shows dialog 2,
     * which onPrepareDialog fills in from those fields. The task and item are cleared first, so
     * onSaveInstanceState does not save a request that has already finished.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        final Radio257929 activity = this;

        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 activity.removeDialog(3);

                                 String shoutcast = "";

                                 // Listener statistics are only built for live streams with real
                                 // info. StreamInfo.empty() is compared by reference, so only that
                                 // exact placeholder object counts as no info.
                                 if (info != null && info != StreamInfo.empty() && item.type.isLiveStream()) {
                                     String spacer = System.getProperty("line.separator");
                                     // Example: title "Station" and song "Tune" give "Station",
                                     // two line separators, then "Tune". An empty song title
                                     // leaves just the item's title.
                                     trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + spacer + spacer + info.getSongTitle() : item.title;
                                     shoutcast += getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                                     shoutcast += spacer;
                                     shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                                     shoutcast += spacer;
                                     shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
                                     shoutcast += spacer;
                                     shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
                                     shoutcast += spacer;
                                     shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                                 } else {
                                     trackInfoTitle = item.title;
                                 }

                                 trackInfoShoutcast = shoutcast;
                                 // Artist, album and year come from a file's tags; a stream's
                                 // info leaves them empty, so onPrepareDialog hides them.
                                 trackInfoArtist = info != null ? info.artist : "";
                                 trackInfoAlbum = info != null ? info.album : "";
                                 trackInfoYear = info != null ? info.year : "";
                                 trackInfoDescription = item.description;

                                 // New info always starts scrolled to the top; only a restored
                                 // dialog keeps its earlier scroll position.
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 activity.showDialog(2);

                                 isNewBadHtml(item.uri);
                             }
                         }
            );
        }
    }

    /**
     * The text is stored in statusText even when the view cannot be found, so it survives into
     * onSaveInstanceState and the Stopped and now-playing checks.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) Radio257929.this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Lazy lookup; once found, the view is kept until onStop clears trackTitleView and seekBar.
     * currentTimeView is left set.
     */
    private void setCurrentTime(String formattedString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) Radio257929.this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formattedString);
        }
    }

    /**
     * Sets the playlist index before anything else, then takes the item from the adapter. Nothing
     * is started when there is no adapter, no item or no player. The play intent carries the track
     * index.
     */
    private void playTrack(int trackIndex) {
        AudioItem item = null;
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // recyclerView is assigned in onCreate and never cleared, so it is available here.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);

        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the view reference makes refreshPlaybackUi fetch the now-playing text
                // again, because it only sets the title when trackTitleView is null.
                trackTitleView = null;
                if (!playerBound) {
                    serviceStartRequested = true;
                    // Binding with the play intent sets serviceStartRequested, so onStart does not
                    // bind a second time while this connection is pending.
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * True for a non-null URL other than the last one whose info fetch failed. It decides whether
     * a stream's info is requested again.
     */
    private boolean isNewBadHtml(String url) {
        return ((url != null) && !url.equals(lastBadHtml));
    }

    /**
     * Only acts while the player holds this playlist. A position of -1 is shown as "0:00".
     * removeCallbacks comes before postDelayed, so repeated calls keep just one one-second polling
     * chain running.
     */
    private void refreshPlaybackUi() {
        if ((audioService != null) && isPlaylistActive()) {
            if(audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int playbackPos = audioService.getPosition();
                String timeString = (playbackPos != -1) ? TimeFormatter.format(playbackPos)
                        : "0:00";
                setCurrentTime(timeString);
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group id for the action and its item id for the track index, and
     * onContextItemSelected reads both back. The track info entry is only added when the item
     * exists. The ringtone, notification and alarm flags start out false, and shareAllowed starts
     * out true.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhone()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettings. If the permission is still missing, the
        // pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingIndex != -1)) {
                    // Carries on into the storage-permission step with the request code and index
                    // that were stored before the settings screen opened.
                    setMediaWithPermission(pendingRequestCode, pendingIndex);
                }
            } else {
                pendingRequestCode = -1;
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
     * Play sends the player this playlist and its current index, or 0 without a playlist. Pause
     * and stop go to the player whatever playlist it holds. Prev and next only move the local
     * selection, and redraw, when the player is not on this playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch(view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int i = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", i);
                        intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlaylistActive()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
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
                    if (isPlaylistActive()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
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
                    // Any mode other than SEQUENTIAL switches to SEQUENTIAL, and SEQUENTIAL
                    // switches to SHUFFLE. The toast confirms the new state.
                    Playlist.ShuffleMode mode = currentShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // The repeat mode cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a
                    // playlist it starts from OFF, so the first tap selects ONE_TRACK.
                    Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The group id selects the action and the item id is the track index set when the menu was
     * built. Group 6 opens the info flow, groups 1 to 3 the permission chain for sounds, group 4
     * sharing, and groups 11 to 19 the cache and playback actions. Anything that falls through the
     * switch ends at the final return true and counts as consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Entries without a track index are left to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    trackInfoItem = selected;
                    // Shows progress dialog 3. Its onPrepareDialog step starts the fetch for
                    // trackInfoItem.
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // With the flag off, the entry falls through to the final return true, so a
                // disabled action is still consumed.
                if (ringtoneAllowed) {
                    // Writing system settings is checked first, then the storage permission inside
                    // setMediaWithPermission, so both grants are in place before setAs runs.
                    if (canWriteSettings()) {
                        setMediaWithPermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setMediaWithPermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setMediaWithPermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                    return true;
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String text = buildListeningText(selected);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if ((selected != null) && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // The play and load PendingIntents each get their own request code from
                        // RequestCodes.next. PendingIntents with the same code and equal intents
                        // would be merged into one.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        // The play intent is built up front and wrapped in a PendingIntent, so the
                        // cache service can start playback of this track in this playlist once the
                        // download finishes.
                        Intent playIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX", Radio257929_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", title);
                        }
                        // A fixed list is saved here, as the load intent reads its file.
                        if (!playlistExpandable) {
                            savePlaylist();
                        }
                        // A nested PendingIntent lets the playback path reload this playlist from
                        // its saved file.
                        Intent loadIntent = Radio257929_PlaylistManager.createLoadIntent(this, "Radio257929_playlist.json");
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // A null PendingIntent shows the audio-service error toast, and the menu
                        // entry still counts as handled.
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent with the same URI and autoplay data starts it.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(selected.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:
                // Download only
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if ((selected != null) && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // A bound cache service downloads directly. Otherwise a DOWNLOAD intent
                        // with AUTOPLAY false starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(selected.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; without one the entry falls through to
                // the final return true.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                        return true;
                    }
                }
                break;
            // Both groups simply play the chosen track.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause only applies when the chosen row is the current track of the playlist the
                // player holds.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                // Same condition as pause, here with the stop action.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 18:
                // Resets the stored progress of the chosen row to 0. When that row is the player's
                // current track, the player's position is reset too. True is returned early only
                // once the adapter has been redrawn.
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selected.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", selected.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                // Group ids above 4 that are not listed go to the superclass. Any other group ends
                // at the final return true.
                if (groupId > 4) {
                    return super.onContextItemSelected(item);
                }
                break;
        }
        return true;
    }

    /**
     * The order matters: the controls are inflated before the buttons are looked up, the
     * RecyclerView and layout manager exist before updateAdapter can run, and the saved state is
     * restored before the playlist load reads showingTrackInfo.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257929_activity_title);
        ViewStub stub;
        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The ViewStub turns into the layout when we call inflate()
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps the id it has in its own layout file.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        // Assigned once here and never cleared. Several methods use it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Looked up once; later recreations keep the value.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }
        boolean restoreTrackInfo = false;

        if (savedInstanceState != null) {
            // restoreTrackInfo is true when the dialog was open or a fetch was in progress. Either
            // case makes the playlist load use a maximum age of 0.
            restoreTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoreTrackInfo;
            // The key must stay identical to the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoreTrackInfo = true;
            }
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Auto-play only happens on a fresh launch, with no saved state, that did not come from a
        // notification. The launching intent may also name a track through AutoPlayTrack, which
        // defaults to -1 for none.
        boolean autoplayNotCanceled = (savedInstanceState == null);
        boolean fromNotification = false;

        if (intent != null) {
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            // Don't cancel playing music if coming from a notification
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoplayNotCanceled = (autoplayNotCanceled && !fromNotification);
        autoPlayPending = autoplayNotCanceled;

        // Skip this if the Playlist Manager is already loading a playlist
        if (!Radio257929_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist is loaded asynchronously by the manager, and the refresh
            // action is enabled for it. A fixed one is built from the resource arrays right here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257929_track_types, R.array.Radio257929_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load a saved version of the playlist, no older than a day
                // unless track info is being shown or fetched
                long maxAgeMilliseconds = 24L * 60L * 60L * 1000L;
                if (showingTrackInfo || restoreTrackInfo) {
                    maxAgeMilliseconds = 0;
                }
                requestPlaylistLoad(maxAgeMilliseconds);
            } else {
                Playlist.PlaylistBuilder expander;

                // The path and id must match those used in expandPlaylist, so both builds
                // count as the same playlist.
                expander = new Playlist.PlaylistBuilder(this);
                expander.path = "Radio257929/radio_playlist_975260_665279_257929";
                Playlist.PlaylistBuilder tracks = expander.fromResources(this,
                        R.array.Radio257929_track_files,
                        R.array.Radio257929_track_titles,
                        R.array.Radio257929_track_descriptions,
                        R.array.Radio257929_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = currentShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = this.getClass().getName();
                // A fixed playlist is shown at once. If the player is not bound yet, updateAdapter
                // changes no auto-play flag and playerConnection finishes that step.
                playlist = tracks.build();
                updateAdapter();
            }
        } else {
            // With saved state, playlistExpandable and needRefreshAction were already restored
            // above and are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257929_track_types, R.array.Radio257929_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A manager that is still expanding keeps the spinner running on the recreated screen.
            if (Radio257929_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Let the user modify the volume of whatever they're playing
        // even if the audioService is stopped
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(
                this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        // "window" is the value of Context.WINDOW_SERVICE.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();

        if (display != null) {
            initialRotation = display.getRotation();
        }

        // -1 means theme colors until onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows the track info, and its view is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState. Dialog 3 is the progress indicator shown while info is being fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                             @Override
                             public final void onClick(DialogInterface dialogInterface, int i) {
                                 // Closing the dialog clears the flag, so a recreated activity
                                 // does not bring the dialog back.
                                 Radio257929.this.showingTrackInfo = false;
                             }
                         }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                             @Override
                             public final void onCancel(DialogInterface dialogInterface) {
                                 Radio257929.this.showingTrackInfo = false;
                             }
                         });
                return builder.create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the running fetch and forgets its
                        // item, so no info dialog follows.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);

                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is shown as an action when showShareAction is set and removed otherwise. The refresh
     * entry exists only when needRefreshAction is set, that is, for expandable playlists. A
     * spinner requested before the menu existed is started now that refreshItem is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater;
        boolean didInflate;
        inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        didInflate = super.onCreateOptionsMenu(inflater, menu, false);

        return didInflate;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(
                this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch. The player reference is dropped here, while the binding
     * itself was already released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * The repeat entries need a playlist. The shuffle entries leave `handled` false, so after
     * changing the mode they are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // Stores the visible row first, so updateAdapter can scroll back to it after the
                // expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                // Prefers the player's now-playing text, plus the URI for a remote item. Next
                // comes the playlist's current item through buildListeningText, and last the app
                // name, so the shared text is never empty.
                String trackName = "";
                if ((audioService != null) && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (trackName.length() > 0) {
                            trackName += " ";
                        }
                        trackName += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    trackName = buildListeningText(playlist.getCurrentItem());
                }
                if (trackName.length() == 0) {
                    trackName = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackName);
                startActivity(intent);
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Runs on every pause, so the list position is saved before the activity can be stopped or
        // destroyed.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled in from the trackInfo fields, and each of its five sections is hidden
     * when its text is empty. Dialog 3 starts the fetch: live streams use StreamInfoTask unless
     * their URI failed before, assets use MetadataTask on an asset descriptor, and other items use
     * RemoteInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Nothing is filled in when no info is pending or the dialog view has not been
            // created.
            if (!showingTrackInfo || (trackInfoView == null)) {
                return;
            }

            TextView content = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (content != null) {
                String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                        trackInfoTitle :
                        getString(R.string.track_has_no_title);
                content.setText(title);
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Artist, album and year only come from file tags, so for streams these sections are
            // normally hidden.
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll position is restored in a post, so that it is applied after
                        // the restored text has been laid out.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Radio257929.this.trackInfoScrollY);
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
        else if (id == 3) {
            // A null item, for example after a restore with no saved request, falls through to the
            // error dialog at the end.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public final void onError(String error) {
                                // Errors take the same path as missing info: the dialog is closed
                                // and the URI is remembered as failing.
                                onInfoReady(null);
                            }

                            @Override
                            public final void onInfoReady(StreamInfo info) {
                                // Callbacks may arrive off the main thread, so closing the dialog
                                // is posted to the handler.
                                if (info == null) {
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                trackInfoTask = null;
                                                trackInfoItem = null;

                                                removeDialog(3);

                                                // Don't ask this stream for its info again this session
                                                Radio257929.this.lastBadHtml = item.uri;
                                            }
                                        });
                                    }
                                } else {
                                    Radio257929.this.trackInfoItem = null;
                                    Radio257929.this.trackInfoTask = null;

                                    Radio257929.this.showTrackInfo(item, info);
                                }
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // A stream whose fetch failed earlier skips the request and shows just its
                    // title and description.
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                trackInfoItem = item;
                TrackInfoCallback callback = new TrackInfoCallback() {
                    @Override
                    public final void onError(String error) {
                        onInfoReady(null);
                    }

                    @Override
                    public final void onInfoReady(StreamInfo info) {
                        if (info == null) {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        trackInfoTask = null;
                                        trackInfoItem = null;

                                        removeDialog(3);

                                        Radio257929.this.lastBadHtml = item.uri;
                                    }
                                });
                            }
                        } else {
                            Radio257929.this.trackInfoItem = null;
                            Radio257929.this.trackInfoTask = null;

                            Radio257929.this.showTrackInfo(item, info);
                        }
                    }
                };
                if (item.isAsset()) {
                    MetadataTask task = new MetadataTask(callback);
                    trackInfoTask = task;
                    try {
                        String path = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Example: folder "Radio" and URI "a.mp3" give the asset path
                        // "Radio/a.mp3". An empty or null folder leaves the URI as it is.
                        if ((folder != null) && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        // openFd throws IOException for a missing asset and for one that is stored
                        // compressed.
                        AssetFileDescriptor fd = getAssets().openFd(path);
                        task.execute(new AssetFileDescriptor[]{fd});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        trackInfoTask = null;
                        trackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);

                                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Radio257929.this);
                                    // The track title fills the format slot of the
                                    // unable-to-get-information message.
                                    String message = String.format(getString(R.string.unable_to_get_information_for_track), item.title);
                                    builder.setTitle("Track Info").setMessage(message).setPositiveButton(getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are fetched remotely by URI.
                RemoteInfoTask task = new RemoteInfoTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);

                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Radio257929.this);
                        builder.setTitle("Track Info").setMessage(getString(R.string.unable_to_get_current_track_information)).setPositiveButton(getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from setMediaWithPermission. A grant calls setAs with the stored index,
     * and every other code goes to the superclass. The pending values are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAs(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAs(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAs(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are re-synced. A manager status of EXPANDED expands again, and
        // SAVED reloads the file with a one-day limit: 1000 × 60 × 60 × 24 = 86,400,000 ms.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio257929_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(1000 * 60 * 60 * 24);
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
        // Marks that the instance is being kept across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending info item is only written while a fetch is running, and onCreate treats its
        // presence as a request to fetch again.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read only while the info dialog is open; otherwise the stored
        // value is written without the view being consulted.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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

    /**
     * Binds the player with the START action unless it is already bound or a bind is pending from
     * playTrack. The cache service and the three receivers are set up here, and their counterparts
     * are released in onStop. The closing refresh usually finds no player yet, so playerConnection
     * refreshes the UI again once it connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type for this screen comes from the stored preferences each time the activity
        // starts.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!playerBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.mivorio.dev665279.app975260.audio.action.START", null, this, AudioService.class);

            // Player type 3 is the same value this activity sets on audioService and puts in its
            // play intents.
            intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The null checks keep each receiver from being registered twice; onStop unregisters them
        // and sets them back to null.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.ERROR");

            filter.addCategory("android.intent.category.DEFAULT");

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");

            filter.addCategory("android.intent.category.DEFAULT");

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.Radio257929.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257929.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257929.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257929.PlaylistManager.broadcast.ERROR");

            filter.addCategory("android.intent.category.DEFAULT");

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The manager is not asked to save while it is already saving or expanding.
        if (playlistExpandable && !Radio257929_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            // Resetting the request flag lets the next onStart bind again.
            serviceStartRequested = false;
        }
        if (audioCacheBound) {
            unbindService(cacheConnection);
            audioCacheBound = false;
        }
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

        // Stops the one-second polling chain posted on the time view.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }

        // The cached views are dropped, so they are looked up again; the title is then refetched
        // from the player on the next refresh.
        trackTitleView = null;
        seekBar = null;

        stopBlinking();
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int darkMutedColor, int lightVibrantColor) {
        // -1 means the swatch had no dark muted color, and the controls keep their background.
        if (darkMutedColor != -1) {
            toolbarColor = darkMutedColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(lightVibrantColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Replaced in onStart by the player type stored in the preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set in onCreate for a fresh launch that is not from a notification. It is used up by
     * updateAdapter or playerConnection, whichever runs with both the playlist and the player
     * available.
     */
    private boolean autoPlayPending;
    /**
     * All three use -1 for "none": no track to auto-play, and no pending permission request or
     * index.
     */
    private int autoPlayTrack = -1, pendingIndex = -1, pendingRequestCode = -1;
    private int initialRotation = -1;
    /**
     * On connect the player's playlist is adopted when it isSameAs this one and is not empty, so
     * both share one object and the adapter shows it. Otherwise the player is given this playlist.
     * After that, one pending auto-play request is used up.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is taken from the binder's reference. The code after this checks
            // audioService before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            playerBound = true;
            refreshPlaybackUi();
            if ((audioService != null) && isPlaylistActive()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Auto-play may start only when the player is stopped, or is paused on another
                // playlist.
                boolean mayAutoPlay = (audioService.isStopped())
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    // Both flags are cleared, so a track named by the launching intent does not
                    // also trigger the general auto-play of track 0.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            playerBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is switched to its shared file and asked to load this screen's
            // cache file, and only then does the sync check the records against disk.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            audioCacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio257929_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            // cacheClient is cleared together with the bound flag; audioCacheService keeps its
            // reference.
            cacheClient = null;
        }
    };
    // Toggles the current time display while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick shows or hides the time view and then flips blinkVisible, so the view
                // alternates between visible and invisible.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Reads the player's position once per second and reposts itself while the player is playing,
     * on the seek bar when it exists and on the time view otherwise. The chain ends as soon as the
     * player is not playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * trackInfoScrollY keeps the info dialog's scroll position across recreation. appNameId is -1
     * until onCreate looks it up.
     */
    int trackInfoScrollY, appNameId = -1;
    private int toolbarColor;
    /**
     * Filled in by showTrackInfo, read by onPrepareDialog, and saved and restored through the
     * instance state.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Non-null while an info request is pending. It is saved as a parcelable, so a recreated
     * activity can fetch again.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task, if any. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last item whose info fetch failed. It is written from handler posts and compared
     * by isNewBadHtml.
     */
    volatile String lastBadHtml;
    private Toast toast = null;
    private View trackInfoView;
    /**
     * startProgressWhenReady and needRefreshAction control the refresh spinner and menu entry, and
     * playlistExpandable selects manager loading. Both are saved in the instance state.
     */
    private boolean shareAllowed = true, startProgressWhenReady, needRefreshAction, retainingInstance, showShareAction = true, playlistExpandable;
    boolean showingTrackInfo;
    private TextView trackTitleView, currentTimeView;
    private ImageButton playButton, pauseButton, stopButton;
    private MenuItem refreshItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private String statusText;
    private Playlist playlist;
    private CacheLoader cacheClient;
    private SeekBar seekBar;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private Radio257929.CacheSyncTask cacheSyncTask;
    private AudioService audioService;
    private int textColor = Color.WHITE - 0x20000000, highlightColor = Color.WHITE - 0x20000000;
    private boolean playerBound = false;
    private boolean serviceStartRequested = false;
    /**
     * All start false, so the ringtone, notification and alarm entries only appear once something
     * enables them.
     */
    private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false;

    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    private boolean blinkVisible = false;
    /**
     * Created with the thread that constructs the activity, so posted runnables run on the main
     * thread.
     */
    private final Handler handler = new Handler();
}
