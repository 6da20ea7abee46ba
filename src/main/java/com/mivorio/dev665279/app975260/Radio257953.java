/*
 * Shows a radio playlist in a list, with play, pause and stop controls. It binds to an audio
 * playback service and an audio cache service, and listens for local broadcasts from those
 * services and from a playlist manager service. onCreate either builds the playlist directly from
 * four resource arrays or asks the manager service to load or expand it. PlaylistManagerReceiver
 * then installs the manager's result into currentPlaylist, shares it with the playback service and
 * redraws the list. onStart binds the services and registers the receivers, and onStop saves,
 * cancels, unbinds and unregisters them in turn. A long-press menu on a track offers track info,
 * ringtone, notification or alarm sound through a permission chain, sharing, and cache download,
 * delete and playback actions.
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio257953 extends MivorioActivity
        implements View.OnClickListener,
                PlaylistAdapter.ItemClickListener,
                PlaylistAdapter.TrackMenuListener {

    private static boolean defaultEnabled = true;

    /**
     * Resource id of the app name, used in the fallback share text. The value -1 means not yet
     * resolved, and onCreate resolves it only while it is still -1.
     */
    int appNameId = -1;

    /**
     * The pending ringtone action: 1 is ringtone, 2 is notification sound, 3 is alarm sound and -1
     * is none. The same value is also the permission request code, so onRequestPermissionsResult
     * can map the code back to a ringtone type. pendingTrackIndex holds the track it applies to.
     * Each exit of the permission chain puts both fields back to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Background pass that checks each playlist item's cache record against the files on disk and
     * against the playback service's state. doInBackground returns a Boolean telling whether any
     * record changed, and onPostExecute redraws the list only in that case. startCacheSync starts
     * a pass after cancelling the one before, and onStop cancels the running pass.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final Object
        doInBackground(Object[] params) {
            Playlist playlist = currentPlaylist;
            // Set to true by each record change, so a pass that changes nothing causes no redraw.
            boolean updated = false;
            if (playlist != null && audioCacheService != null) {
                // Read once per pass. Queued items only start downloading when the network state
                // allows downloads at the time the pass starts.
                boolean canDownload = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    // The current-track checks below only apply when the service holds this
                    // playlist. Otherwise every item is compared against AudioItem.empty().
                    boolean isPlaylistActive = currentPlaylist.isSameAs(audioService.getPlaylist());
                    AudioItem activeTrack = isPlaylistActive ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count; ++i) {
                        // Checking for cancellation before each item lets cancel(true) from
                        // startCacheSync or onStop end the pass between items.
                        if (isCancelled()) break;
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            boolean isCurrentTrack = audioItem.isSameAs(activeTrack);
                            String trackFile = audioItem.uri;
                            // Only tracked uris have a cache record to reconcile. An untracked
                            // item goes straight to the playback-state check below.
                            if (audioCacheService.isTracked(trackFile)) {
                                CacheItem cacheItem = audioCacheService.getItem(trackFile);
                                // A saved record keeps its saved flag only while its file still
                                // exists. A downloaded record is promoted to saved under that same
                                // condition; otherwise it drops back to NONE.
                                if (cacheItem.saved) {
                                    if (!isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setItemSaved(trackFile, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setItemSaved(trackFile, true);
                                    } else {
                                        audioCacheService.setItemStatus(trackFile, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                // A queued, downloadable non-stream item starts downloading. A
                                // record still marked PLAYING or STREAMING is set to STOPPED
                                // unless it belongs to the service's current track in this
                                // playlist, which clears playing markers left behind by earlier
                                // tracks.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistActive || !isCurrentTrack)) {
                                    audioCacheService.setItemStatus(trackFile, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other service state leaves
                            // the record as it is. This runs for untracked items too.
                            if (isPlaylistActive && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemStatus(trackFile, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setItemStatus(trackFile, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setItemStatus(trackFile, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no playback service bound, only the file checks run. No downloads start
                    // and no playback state is written.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) break;
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String trackFile = audioItem.uri;
                            if (audioCacheService.isTracked(trackFile)) {
                                CacheItem cacheItem = audioCacheService.getItem(trackFile);
                                if (cacheItem.saved) {
                                    if (!isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setItemSaved(trackFile, false);
                                        updated = true;
                                    }
                                } else {
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        if (isCachedFileAvailable(cacheItem.fileName)) {
                                            audioCacheService.setItemSaved(trackFile, true);
                                        } else {
                                            audioCacheService.setItemStatus(trackFile, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because AsyncTask passes the result on as Object. onPostExecute casts it back.
            return new Boolean(updated);
        }

        /**
         * Left empty: a cancelled pass reaches onCancelled instead of onPostExecute, so its result
         * never causes a redraw.
         */
        @Override
        protected final void
        onCancelled() {
        }

        @Override
        protected final void
        onPostExecute(Object result) {
            Boolean updated = (Boolean)result;
            // Redraws only when the pass was not cancelled and changed something. A missing list
            // or adapter is skipped.
            if (!isCancelled() && updated.booleanValue()) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Text of the track info dialog (id 2). showTrackInfo fills these fields, onPrepareDialog puts
     * them into the view, and onSaveInstanceState and onCreate carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * gettingTrackInfo is the item whose info is being looked up while progress dialog 3 is shown,
     * and trackInfoTask is that lookup. Both are cleared when a result arrives, when the lookup
     * fails to start, or when the progress dialog is cancelled.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;

    /**
     * Reached from the lookup callbacks. Its work is posted to the handler, which closes the
     * progress dialog, fills the dialog fields and opens dialog 2 on the handler's thread.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo info) {
        // Clearing these first marks the lookup as finished, so a cancel of the progress dialog in
        // the meantime finds no task to stop.
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void
                run() {
                    // removeDialog discards the progress dialog, so the next showDialog(3) builds
                    // a fresh one.
                    removeDialog(3);
                    StringBuilder sb = new StringBuilder();
                    // Compared by reference with StreamInfo.empty(). Null, the empty info and a
                    // non-stream item's tags give a title-only dialog with empty stream text.
                    if (info == null || info == StreamInfo.empty() || !audioItem.type.isLiveStream()) {
                        Radio257953.this.trackInfoTitle = audioItem.title;
                    } else {
                        // Stream example: title "T" with song "S" gives "T", two line separators,
                        // then "S". The stream text lists status, current and unique listeners,
                        // peak, maximum and bitrate, one per line, with no trailing separator.
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            Radio257953.this.trackInfoTitle = audioItem.title + newline + newline + info.getSongTitle();
                        } else {
                            Radio257953.this.trackInfoTitle = audioItem.title;
                        }
                        // A status of 0 shows the offline text. Any other value shows online.
                        sb.append(getString(info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online));
                        sb.append(newline);

                        sb.append(getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners) }));
                        sb.append(newline);

                        sb.append(getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(info.peakListeners) }));
                        sb.append(newline);

                        sb.append(getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(info.maxListeners) }));
                        sb.append(newline);

                        sb.append(getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(info.bitrate) }));
                    }
                    Radio257953.this.trackInfoShoutcast = sb.toString();
                    // Artist, album and year come from the info; blank ones (as a stream's are)
                    // make onPrepareDialog hide those sections.
                    // The scroll position is reset so the new info opens at the top.
                    Radio257953.this.trackInfoArtist = info != null ? info.artist : "";
                    Radio257953.this.trackInfoAlbum = info != null ? info.album : "";
                    Radio257953.this.trackInfoYear = info != null ? info.year : "";
                    Radio257953.this.trackInfoDescription = audioItem.description;
                    Radio257953.this.trackInfoScrollY = 0;
                    // showingTrackInfo lets onPrepareDialog fill the view, and lets
                    // onSaveInstanceState keep the dialog's scroll position.
                    Radio257953.this.showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Uri of the last live stream whose info lookup gave no result. It is written by a runnable
     * posted after the lookup, and it is saved under "LastBad7Html" so it survives recreation.
     */
    volatile String lastBadHtml;

    /**
     * Returns true only for a non-null uri that differs from lastBadHtml. A null uri gives false,
     * and so does the uri of the last failed stream.
     */
    boolean isNewHtml(String audioUrl) {
        boolean result = false;
        if (audioUrl != null) {
            if (!audioUrl.equals(lastBadHtml)) result = true;
        }
        return result;
    }

    /**
     * True when the manager service builds the playlist by expansion rather than the activity
     * building it from resources. This decides whether onCreate loads or builds the list, whether
     * onStop and onRestart save or reload it, and it is kept in instance state.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. The first of
     * onServiceConnected or refreshList to find both the playlist and the service ready may start
     * track 0, and then clears it.
     */
    private boolean autoStart;

    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshItem is the refresh menu item, null before the menu exists or when refresh is
     * removed. startProgressWhenReady remembers a progress request made before the menu existed.
     * needRefreshAction decides whether the menu keeps refresh at all.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is shown. It is cleared by the dialog's OK and cancel
     * handlers.
     */
    boolean showingTrackInfo;
    private Playlist currentPlaylist;
    private CacheLoader activeLoader;

    private int toolbarColor;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * These flags decide which long-press entries onCreateTrackMenu adds and which
     * onContextItemSelected acts on. timeBlink is the current phase of the paused-time blink.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private boolean timeBlink = false;

    private int displayRotation = -1;

    /**
     * The mode is written to both this activity's playlist and the service's playlist, which may
     * be a separate object. It is then stored under PLAYLIST_MODE, where getShuffleMode reads it
     * back first. A null or empty status shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String status) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
        }
        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after this sees the
                // new value.
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Goes through the service's setter rather than its playlist field. It is stored under
     * REPEAT_MODE, although playlists installed by PlaylistManagerReceiver and onCreate start with
     * OFF. A null or empty status shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void
        onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void
        onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager service's replies: LOADED and EXPANDED install a playlist, NOT_LOADED
     * falls back to expansion, and ERROR with ERROR_EXPANDING stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void
        onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = false;
            if ("com.mivorio.dev665279.app975260.Radio257953.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before currentPlaylist is replaced, so it compares the service's list
                // with the old one. The service is only given the new list if it held none or held
                // this playlist.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist))) {
                    updateService = true;
                }
                // A loaded list always starts with repeat OFF and with the stored shuffle mode,
                // whatever the saved file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes its result through this static holder, not through the
                // intent. A null holder leaves everything unchanged.
                Playlist playlist = Radio257953_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // Syncing before refreshList lets the service's current track carry over into
                    // the new list before the rows are drawn.
                    syncWithServicePlaylist(currentPlaylist);
                    refreshList();
                    // Re-checks the cache states of the new items, but only once the cache service
                    // is bound.
                    if (cacheBound) {
                        startCacheSync();
                    }
                    // Writes the installed list back through the manager, with the reset repeat
                    // and shuffle modes.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                    refreshControls();
                    // A paused track of this playlist makes the elapsed time blink again after the
                    // list is swapped.
                    if (audioService != null && isThisPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // When no saved list could be loaded, the playlist is rebuilt from the resource arrays
            // instead.
            if ("com.mivorio.dev665279.app975260.Radio257953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same installation as LOADED, without the cache sync, the save or the control
            // refresh. Saving is left to the manager, since expandPlaylist asks for a save after
            // expansion.
            if ("com.mivorio.dev665279.app975260.Radio257953.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Radio257953_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(currentPlaylist);
                    refreshList();
                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                }
                // Ends the progress that expandPlaylist started on the refresh item, whether or
                // not a playlist came back.
                hideRefreshAction();
                return;
            }
            if (!"com.mivorio.dev665279.app975260.Radio257953.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev665279.app975260.Radio257953.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws IllegalArgumentException for a name it does not
                // know. A missing extra skips the switch.
                String status = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Reacts to the playback service's broadcasts only while the service holds this activity's
     * playlist. Broadcasts about any other playlist return at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void
        onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isThisPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title, the pause button and a zeroed time. Stopped
                // zeroes progress and shows play. Playing restarts polling. Paused shows play and
                // blinks the time. For every state the list is redrawn afterwards.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        resetBlink();
                        // After a stop, a shown title is cleared unless it already reads no_track.
                        // A null statusText leaves the title as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshControls();
                        updateControls(true);
                        resetBlink();
                        break;
                    case Paused:
                        updateControls(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek bar and the time label take the same value. Without a seek bar only
                    // the label is updated.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                int seekPosition = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(seekPosition));
                return;
            }
            if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows no_track. Non-empty text is blanked while the
                // service is stopped and the title does not already read no_track, so a stopped
                // player shows no stale title.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // TRACK_CHANGED matches the filter but takes no action here. ERROR shows its message
            // in the title line when one is present.
            if (!"com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * The same listener is given to both buttons, and callers tell them apart by the button code
     * it receives. Back or a touch outside the dialog goes to cancelListener.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(text).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * Second step of the ringtone chain, after WRITE_SETTINGS: it checks WRITE_EXTERNAL_STORAGE.
     * The request type and index are stored first, because the permission result only returns the
     * request code.
     */
    private void requestRingtonePermission(final int ringtoneRequest, final int trackIndex) {
        pendingRequestType = ringtoneRequest;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, a confirm dialog runs first. OK sends the system request
            // with pendingRequestType as the code, and Cancel or back clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String saveFilePermissionRequest = getString(R.string.file_save_permission_request);
                showConfirmDialog(saveFilePermissionRequest, new DialogInterface.OnClickListener() {
                    @Override
                    public final void
                    onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio257953.this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestType);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void
                    onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, ringtoneRequest);
            }
        } else {
            // Already granted: acts at once and clears the pending pair. A type other than 1 to 3
            // does nothing but the clearing.
            switch (ringtoneRequest) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The checks run in this order: external storage mounted, a playlist, a valid index, not a
     * live stream, and telephony when the type is ringtone. The first check that fails shows a
     * long toast and returns. Otherwise SetRingtoneService is started with the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                AudioItem audioItem;
                if (currentPlaylist.isValidIndex(trackIndex)) {
                    audioItem = currentPlaylist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone radio. Notification and alarm sounds
                    // pass without one.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other value throws
     * IllegalArgumentException, and the callers in this class only pass those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Request codes 1 to 3 come from requestRingtonePermission. A grant in the first result runs
     * setRingtone with the stored index. A denial or an empty result, as from an interrupted
     * request, does nothing. The pending pair is cleared for every code, including those passed to
     * super.
     */
    @Override
    public void
    onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the manager service to load the saved JSON list, passing the maximum age in
     * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void
    loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257953.PlaylistManager.action.LOAD", null, this, Radio257953_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257953_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void
    expandPlaylist() {

        // The intent uses the application context, unlike loadPlaylist and savePlaylist.
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257953.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257953_PlaylistManager.class);

        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        // Must equal the name used in onCreate so isSameAs treats the expanded list as the
        // same playlist.
        expander.path = "Radio257953/radio_playlist_975260_665279_257953";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name serves as the playlist id, as in onCreate. The download-and-play action
        // sends it as PLAYLIST_ID.
        expander.id = getClass().getName();

        // The manager reads this empty, named playlist from its static holder and fills it from
        // the four arrays below, then saves it, since SAVE_AFTER_EXPANDING is set.
        Radio257953_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257953_track_files);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257953_track_titles);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257953_track_descriptions);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257953_track_types);

        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257953_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows progress on the refresh item, or defers it until the menu exists. The EXPANDED
        // broadcast or an ERROR_EXPANDING status hides it.
        updateRefreshAction();
    }

    /**
     * Created with the activity, so posted runnables run on the thread that created it. Lookup
     * callbacks use it to touch dialogs and fields.
     */
    private final Handler handler = new Handler();

    @Override
    public final void
    onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry stores the action in its group id and the track index in its item id, as
     * onContextItemSelected expects. The info entry is added only for a non-null item. The
     * ringtone entry also needs telephony, and every entry needs a valid index.
     */
    @Override
    public final void
    onCreateTrackMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem audioItem = currentPlaylist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Otherwise phone type NONE means
        // no phone radio.
        if (tm == null) return true;
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static String
    getEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The item id carries the track index and the group id carries the action; see
     * onCreateTrackMenu.
     */
    @Override
    public boolean
    onContextItemSelected(MenuItem item) {
        int listIndex = item.getItemId();
        // A -1 item id skips the switch and goes straight to super.
        if (listIndex != -1) {
            switch (item.getGroupId()) {
                // Opens progress dialog 3. onPrepareDialog then starts the lookup for
                // gettingTrackInfo.
                case 6:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(listIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            gettingTrackInfo = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Ringtone chain: without WRITE_SETTINGS the settings screen comes first, and
                // onActivityResult resumes the chain. With it, the storage permission step
                // follows, and setRingtone runs last.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, listIndex);
                        } else {
                            requestWriteSettingsPermission(1, listIndex);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, listIndex);
                        } else {
                            requestWriteSettingsPermission(2, listIndex);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, listIndex);
                        } else {
                            requestWriteSettingsPermission(3, listIndex);
                        }
                        return true;
                    }
                    break;
                // Shares the track's listening_to text as plain text through ACTION_SEND. A
                // missing item or playlist shows a toast, and the case then reports true from the
                // end of the method.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(listIndex);
                            if (audioItem != null) {
                                String listeningTo = getNowPlayingText(audioItem);
                                if (listeningTo.length() == 0) {
                                    String appName = AppInfo.getAppName(this, appNameId);
                                    listeningTo = getString(R.string.listening_to, new Object[] { appName });
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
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
                // Download then play: a PendingIntent to PLAY this index, carrying a second
                // PendingIntent that reloads this playlist from its file, goes to the cache
                // service, which can fire it once the file is cached. Separate RequestCodes.next()
                // values keep the two PendingIntents from matching each other.
                case 11:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(listIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist playlist = currentPlaylist;
                            String title = audioItem.title;
                            Intent autoPlayIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", listIndex);
                            autoPlayIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                autoPlayIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID", playlist.id);
                            }
                            autoPlayIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX", Radio257953_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoPlayIntent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", title);
                            }
                            // A fixed list is saved here, as the load intent reads its file.
                            if (!playlistExpandable) {
                                savePlaylist();
                            }
                            Intent playlistLoadIntent = Radio257953_PlaylistManager.createLoadIntent(this, "Radio257953_playlist.json");
                            PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0);
                            autoPlayIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);
                            PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                            if (autoPlayPendingIntent != null) {
                                // A bound cache service takes the request directly. Otherwise a
                                // DOWNLOAD intent starts the service with the same uri and
                                // autoplay data.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItem.uri, false, true, autoPlayPendingIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                            return true;
                        }
                    }
                    break;
                // Plain download, with no autoplay. Live streams and items that cannot be
                // downloaded fall through to report true.
                case 12:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(listIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                                return true;
                            }
                            Intent intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                // Cancelling needs the bound cache service. There is no intent fallback here.
                case 13:
                    if (currentPlaylist != null && audioCacheService != null) {
                        AudioItem audioItem = currentPlaylist.getItem(listIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(listIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service holds this playlist and the index is
                // its current track. Autoplay is turned off before the action is sent.
                case 16:
                    if (audioService != null && currentPlaylist != null) {
                        Playlist playlist = audioService.getPlaylist();
                        boolean isThisPlaylistPlaying = currentPlaylist.isSameAs(playlist);
                        if (isThisPlaylistPlaying && currentPlaylist.isCurrentIndex(listIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && currentPlaylist != null) {
                        Playlist playlist = audioService.getPlaylist();
                        boolean isThisPlaylistPlaying = currentPlaylist.isSameAs(playlist);
                        if (isThisPlaylistPlaying && currentPlaylist.isCurrentIndex(listIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                // Rewind: the current track of a playing list gets its service position reset and
                // its cached progress set to 0. Any other track only has its cached progress set
                // to 0. Either change redraws the list.
                case 18: {
                    boolean updated = false;
                    if (audioService != null && currentPlaylist != null) {
                        Playlist playlist = audioService.getPlaylist();
                        boolean isThisPlaylistPlaying = currentPlaylist.isSameAs(playlist);
                        if (isThisPlaylistPlaying && currentPlaylist.isCurrentIndex(listIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(currentPlaylist.getUri(listIndex), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(currentPlaylist.getUri(listIndex), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file through the bound service, or through a DELETE intent
                // that starts the service.
                case 19:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(listIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            }
                            Intent intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Groups 1 to 19 that reach the end of the switch report true. Only unknown groups go
            // to super.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Polls the service position once a second while playing, rescheduling on the seek bar, or on
     * the time label when there is no seek bar. A position of -1 shows "0:00". Once playback stops
     * the runnable does not repost itself. refreshControls starts it, and onStop removes it from
     * the time label.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void
        run() {
            if (audioService != null) {
                int seekPosition;
                if (seekBar != null) {
                    seekPosition = audioService.getPosition();
                    if (seekPosition != (-1)) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                } else {
                    seekPosition = audioService.getPosition();
                    if (seekPosition != (-1)) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    // Toggles the elapsed-time label on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void
        run() {
            // Each tick flips the label between visible and invisible. resetBlink stops the timer
            // and shows the label again.
            if (timeCurrentView != null) {
                if (timeBlink) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlink = !timeBlink;
            }
        }
    });

    @Override
    public boolean
    onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is shown, it appears as an action with the share icon. Otherwise the item
        // is removed from the menu.
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refresh stays only for an expandable list. Any progress request made before the menu
        // existed is applied now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) updateRefreshAction();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);

    }

    /**
     * Shows progress by expanding the refresh action view. Before the menu exists, it only records
     * the request for onCreateOptionsMenu.
     */
    private void updateRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress and drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public boolean
    onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            // Saves the scroll position first, so refreshList scrolls back after the expanded list
            // arrives.
            case R.id.refresh: {
                saveListIndex();
                expandPlaylist();
                processed = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.share: {
                // While the service is active, the text is listening_to with its now-playing text
                // (unless that reads no_track), plus the uri of a remote current item. Otherwise
                // it is this playlist's current item. When nothing is found it falls back to the
                // app name.
                String nowPlaying = "";
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, new Object[] { trackTitle });
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) nowPlaying += " ";
                        nowPlaying += audioItem.uri;
                    }
                } else {
                    if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != (-1)) {
                        nowPlaying = getNowPlayingText(currentPlaylist.getCurrentItem());
                    }
                }
                if (nowPlaying.length() == 0) {
                    String appName = AppInfo.getAppName(this, appNameId);
                    nowPlaying = getString(R.string.listening_to, new Object[] { appName });
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                processed = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            // The shuffle entries leave processed false, so super also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.repeat_mode_off:
                // The repeat entries are handled only with a playlist. Without one they go to
                // super.
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
        }
        if (!processed) {
            return super.onOptionsItemSelected(item) ? true : false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * One shared helper for every instance. isParentReachable asks it about the "material" parent.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257953_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void
    onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257953_activity_title);

        // The controls layout is inflated into the stub. If inflation gives no view, the stub is
        // hidden.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated controls keep the id given in their own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsLayout = controlsStub.inflate();
            if (controlsLayout == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // The buttons are found by id here and again lazily in updateControls. This activity
        // handles their clicks in onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // True when the info dialog was shown or a lookup was pending when state was saved. A load
        // then gets a maximum age of 0.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            // Keys must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restores the title line from the saved text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent initialIntent = getIntent();
        boolean fromNotification = false;
        // The auto-play extras are read only on a first creation. AutoPlayTrack defaults to -1,
        // meaning none.
        if (initialIntent != null && savedInstanceState == null) {
            pendingAutoPlayTrack = initialIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = initialIntent.getBooleanExtra("fromNotification", false);
        }

        autoStart = savedInstanceState == null && fromNotification == false;
        // When the manager is not busy, the list is either loaded through the manager or built
        // here. When it is busy, the activity waits for its broadcast and only restores the
        // progress indicator.
        if (!Radio257953_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257953_track_types, R.array.Radio257953_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A maximum age of 0 is used while track info is being restored. Otherwise the
                // list uses the longer age.
                loadPlaylist(restoringTrackInfo || showingTrackInfo ? 0L : 86400000L);
            } else {
                // A fixed list is built here from the same four arrays and path that
                // expandPlaylist uses, so isSameAs treats both as one playlist.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.path = "Radio257953/radio_playlist_975260_665279_257953";
                Playlist.PlaylistBuilder resourceExpander = expander.fromResources(this,
                                R.array.Radio257953_track_files,
                                R.array.Radio257953_track_titles,
                                R.array.Radio257953_track_descriptions,
                                R.array.Radio257953_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = this.getClass().getName();
                currentPlaylist = resourceExpander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a first creation while the manager is busy, the flags are still computed from
                // the resources.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio257953_track_types, R.array.Radio257953_track_files);
            }
            if (Radio257953_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Makes the volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyTheme take its colours from the toolbar theme.
        applyTheme(-1);
    }

    @Override
    protected Dialog
    onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Dialog 2 is the track info view, kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach it. OK or cancel clears showingTrackInfo.
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void
                            onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void
                            onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            }
            case 3:
                // Dialog 3 is an indeterminate progress dialog. Cancelling it stops a running
                // lookup and removes the dialog, so the next showDialog(3) builds a new one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void
                    onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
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
    public void
    onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean
    onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and the playback state each time the activity leaves the
        // foreground.
        saveListIndex();
        retainingInstance = false;
    }

    /**
     * Reuses one Toast and only swaps its text, so quick repeated changes replace one message
     * instead of queuing several. Null or empty text shows nothing.
     */
    void showToast(String text) {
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

    /**
     * On Android M and later, writing system settings needs a separate grant. Older releases
     * always report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * First step of the ringtone chain. OK opens the system WRITE_SETTINGS screen for this package
     * with request code 50, and onActivityResult continues from there. Cancel or back clears the
     * pending pair.
     */
    private void requestWriteSettingsPermission(final int ringtoneRequest, final int trackIndex) {
        pendingRequestType = ringtoneRequest;
        pendingTrackIndex = trackIndex;
        String requestWriteSettingsPermission = getString(R.string.write_settings_permission_request);
        showConfirmDialog(requestWriteSettingsPermission, new DialogInterface.OnClickListener() {
            @Override
            public final void
            onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent startWriteSettingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        startWriteSettingsIntent.setData(Uri.parse("package:com.mivorio.dev665279.app975260"));
                        startActivityForResult(startWriteSettingsIntent, 50);
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void
            onCancel(DialogInterface dialogInterface) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void applyTheme(int swatchTextColor) {
        // -1 means take the text colour from the toolbar theme. If that theme attribute resolves
        // to 0, textColor keeps its current value.
        if (swatchTextColor == (-1)) {
            int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                swatchTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                textColor = swatchTextColor;
            }
        } else
            textColor = swatchTextColor;
        accentColor = textColor;
        int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), textColor);
        }

        // The play, pause and stop icons are tinted, and the title and time text are coloured,
        // with the same text colour.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(textColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(textColor);

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public Object
    onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void
    onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when a lookup is running, and onCreate treats its
        // presence as a track info restore.
        if (gettingTrackInfo != null) outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is shown. Otherwise the
        // last known value is saved.
        if (showingTrackInfo && trackInfoView != null) {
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

    @Override
    protected void
    onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bind while the first is still waiting for
        // onServiceConnected. The bind sends the START action with player type 3.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev665279.app975260.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and sets the field back to null, so start and stop stay paired.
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
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.Radio257953.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257953.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257953.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257953.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshControls();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void
    onStop() {
        super.onStop();

        // An expandable list is saved on the way out unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio257953_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stops a running cache pass, since the cache service is unbound just below.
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

        // Stops the position polling posted on the time label.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }

        // The cached view references are dropped, so setTrackTitle and resetProgress look the
        // views up again.
        trackTitleView = null;

        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void
    onToolbarSwatchReady(int swatchBgColor, int swatchTextColor) {
        // A background colour of -1 means no swatch, and the control panel keeps its colour. The
        // text colour is passed to applyTheme either way.
        if (swatchBgColor != (-1)) {
            toolbarColor = swatchBgColor;
            LinearLayout controlPanel = (LinearLayout)findViewById(R.id.music_controls);
            if (controlPanel != null) {
                controlPanel.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(swatchTextColor);
    }

    /**
     * serviceBound is true between onServiceConnected and unbinding. serviceBinding is true from
     * the bind request until unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Obtains the service through the reference held by the ServiceBinder, then refreshes
            // the controls and resumes the blink for a paused track of this playlist.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            refreshControls();
            if (audioService != null) {
                if (isThisPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                // A service with no playlist or an empty one is given this playlist without
                // autoplay. A service already holding the same playlist keeps its object, which
                // this activity and the adapter then adopt, so the current index and state are
                // shared.
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (currentPlaylist.isSameAs(playlist)) {
                        currentPlaylist = playlist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playlist);
                    }
                }
                // Auto-play happens only when the service is stopped, or paused on another
                // playlist. A pending track from the intent takes priority over track 0, and both
                // flags are cleared once the service and playlist are ready.
                boolean canAutoStart = audioService.isStopped()
                        || (audioService.isPaused() && !currentPlaylist.isSameAs(audioService.getPlaylist()));
                if (pendingAutoPlayTrack >= 0) {
                    if (canAutoStart) {
                        playTrack(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                    autoStart = false;
                } else if (autoStart) {
                    if (canAutoStart) {
                        playTrack(0);
                    }
                    autoStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private boolean cacheBound;

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            // Selects the cache file, then asks for this activity's cache data, then starts a sync
            // pass, in that order.
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio257953_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // activeLoader is cleared along with the binding.
            activeLoader = null;
        }
    };

    /**
     * Stops the blink and makes the time label visible. Nothing happens without the time label.
     */
    private void resetBlink() {
        if (blinkTimer != null) {
            if (timeCurrentView != null) {
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Looks up the seek bar when it is missing, zeroes it, and shows "0:00".
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    // Checks the cache records of the playlist's items against the files on disk, in place of a
    // check that is still running
    private void startCacheSync() {
        // The older pass is cancelled, so it stops at its next item check and its result is
        // dropped.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.execute();
    }

    /**
     * False without the cache service or for a null or empty name. Otherwise it checks that the
     * file exists at the service's cache path.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Puts the playback service's current track into a new copy of the same playlist. It uses the
     * service's own index if that still points at the service's current item, otherwise it
     * searches by item and then by uri. It then copies the playback state and hands the list to
     * the service. If the service holds a different playlist, it returns early without handing
     * anything over.
     */
    private void syncWithServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service index is 2 but item 2 is no longer its current item, so
                    // the current item is searched for in the new list, first as an item and then
                    // by its uri. -1 leaves the index unchanged.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = playlist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected void
    onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // Request code 50 is the WRITE_SETTINGS screen. If the grant is now present and a
            // request is pending, the storage permission step follows. Otherwise the pending pair
            // is cleared.
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void
    onRestart() {
        super.onRestart();
        // Only an expandable list is refreshed on return: an EXPANDED status expands again, and a
        // SAVED status loads with the longer age. Other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio257953_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops a running lookup so its callback does not touch the closing activity. The service
        // reference is dropped and the blink timer is stopped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    protected void
    onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Each section (artist, album, year, stream text, description) shows its heading,
                // divider and text when its field is non-empty. When it is empty, all three are
                // hidden. An empty title shows track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistTitle != null) artistTitle.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistTitle != null) artistTitle.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumTitle = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumTitle != null) albumTitle.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumTitle != null) albumTitle.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearTitle = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearTitle != null) yearTitle.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearTitle != null) yearTitle.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastTitle != null) shoutcastTitle.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastTitle != null) shoutcastTitle.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionTitle != null) descriptionTitle.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the description text has
                                // been laid out. It is only restored when a description is shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionTitle != null) descriptionTitle.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Lookup by kind: a live stream uses StreamInfoTask unless its last lookup failed,
                // an asset uses MetadataTask on its file descriptor, and any other item uses
                // RemoteInfoTask. Each task reports to a callback that either shows the info
                // dialog or closes the progress dialog.
                final AudioItem audioItem = gettingTrackInfo;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A live stream whose last lookup failed is not queried again. Its info
                        // dialog opens at once with an empty StreamInfo, showing only the title and
                        // description.
                        if (isNewHtml(audioItem.uri)) {
                            gettingTrackInfo = audioItem;
                            TrackInfoCallback htmlPageListener = new TrackInfoCallback() {
                                @Override
                                public final void
                                onError(String error) {
                                    onInfoReady(null);
                                }

                                @Override
                                public final void
                                onInfoReady(StreamInfo result) {
                                    // instanceof is false for null, so onError, which passes null,
                                    // and a null result both take the failure branch. A live
                                    // stream's failure also records its uri in lastBadHtml.
                                    if (result instanceof StreamInfo) {
                                        showTrackInfo(audioItem, result);
                                    } else {
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public final void
                                                run() {
                                                    removeDialog(3);
                                                    lastBadHtml = audioItem.uri;
                                                }
                                            });
                                        }
                                    }
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(htmlPageListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{ audioItem.uri });
                        } else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        gettingTrackInfo = audioItem;
                        TrackInfoCallback htmlPageListener = new TrackInfoCallback() {
                            @Override
                            public final void
                            onError(String error) {
                                onInfoReady(null);
                            }

                            @Override
                            public final void
                            onInfoReady(StreamInfo result) {
                                if (result instanceof StreamInfo) {
                                    showTrackInfo(audioItem, result);
                                } else {
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public final void
                                            run() {
                                                removeDialog(3);
                                            }
                                        });
                                    }
                                }
                            }
                        };
                        if (audioItem.isAsset()) {
                            MetadataTask assetInfoTask = new MetadataTask(htmlPageListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String assetPath = audioItem.uri;
                                String assetFolder = currentPlaylist != null ? currentPlaylist.folder : null;
                                // Example: folder "f" and uri "a.mp3" open "f/a.mp3". A null or
                                // empty folder opens the uri on its own.
                                String assetFilename = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + assetPath : assetPath;
                                assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFilename) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void
                                        run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(htmlPageListener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[] { audioItem.uri });
                        }
                        break;
                    }
                } else {
                    // With no item pending, for example after recreation, the progress dialog is
                    // closed instead of starting a lookup.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void
                            run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void
    onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void
    onResume() {
        super.onResume();
    }

    /**
     * Example: title "T", album "A", artist "B", year "S" gives "T (A, B, S)"; only an
     * artist gives "T (B)". A remote item gets " " and its uri appended. With no title the uri
     * alone is used. The result is always wrapped in the listening_to text, with "" for a null
     * item.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0 ? true : false;
                boolean hasArtist = artist != null && artist.length() > 0 ? true : false;
                boolean hasYear = year != null && year.length() > 0 ? true : false;
                nowPlaying = audioItem.title;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            nowPlaying += year;
                        }
                    }
                    nowPlaying += ")";
                }
                // The uri is appended after a space only for remote items, so local and asset
                // paths are not shared.
                if (audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) nowPlaying += " ";
                    nowPlaying += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                nowPlaying = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, new Object[] { nowPlaying });
    }

    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Both stay null until their service connects. onDestroy drops audioService, and
     * onServiceDisconnected of the cache connection leaves audioCacheService as it is.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private PlayerType playerType = PlayerType.STREAM;

    @Override
    protected void
    setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Holds the shuffle and repeat modes, in a named preferences file rather than this activity's
     * own preferences.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev665279.app975260.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Whether the audio service currently holds this activity's playlist.
     */
    private boolean isThisPlaylistPlaying() {
        return audioService != null && currentPlaylist != null &&
                currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The playlist is put in the manager's static holder before the service starts, because the
     * SAVE action reads it from there. The PLAYLIST_SAVED reply needs no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257953.PlaylistManager.action.SAVE", null, this, Radio257953_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257953_playlist.json");
        Radio257953_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Stores the first completely visible row (0 when none is) for refreshList to scroll back to,
     * together with the playlist's playback state and current index.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Finds the buttons lazily, then shows pause and hides play when the state is true and this
     * playlist is playing. Otherwise it shows play and hides pause.
     */
    private void
    updateControls(boolean state) {
        // If this playlist is playing, hide the play button, show the pause
        // button and conversely.
        state = state && isThisPlaylistPlaying();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (state) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (state) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The text last given to setTrackTitle, even when the view was missing. It is saved as
     * StatusText and compared with no_track when deciding whether to blank the title.
     */
    private String statusText;

    private void
    refreshControls() {
        // Acts only while the service holds this playlist. An active service sets the title (only
        // before the title view has been looked up), sets the time and starts polling while
        // playing. An inactive one shows "0:00".
        if (audioService != null && isThisPlaylistPlaying()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }
                boolean playing = audioService.isPlaying();
                if (playing && timeCurrentView != null) {
                    // Removing before posting keeps repeated calls from queuing several pollers at
                    // once.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Sets the current index, hands this playlist to the service and sends PLAY with the index.
     * The item is read through the adapter, so without an adapter, an item or a service nothing is
     * sent.
     */
    private void
    playTrack(int trackIndex) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropping the view makes the next refreshControls write the new title.
            trackTitleView = null;

            // When not yet bound, the same play intent is used to bind. Otherwise the controls
            // refresh at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    private void
    setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void
    setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    public void
    onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays this playlist's current index, or 0 without a playlist, and sends
                    // player type 3 explicitly.
                    int trackIndex = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go through the service while it plays this list. Otherwise
                // they only move this list's index and redraw, and without a playlist they show a
                // toast.
                if (isThisPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isThisPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist
                // or mode counts as OFF.
                Playlist.RepeatMode repeatMode = currentPlaylist != null && currentPlaylist.repeatMode != null ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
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
                }
            }
        }
    }

    /**
     * The stored PLAYLIST_MODE wins, and valueOf throws IllegalArgumentException for an unknown
     * stored name. Without one, this playlist's mode is returned as it is, then the service's
     * mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                return currentPlaylist.shuffleMode;
            }
            if (audioService != null)
                return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void
    refreshList() {
        if (recyclerView == null) return;
        // The adapter is created the first time with the row layout, and later only swapped to the
        // new playlist. It then scrolls to the row saved by saveListIndex.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_radio257953));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(currentPlaylist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Uses the same auto-play rule as onServiceConnected. Whichever of the two runs first with
        // both the playlist and the service ready plays the track and clears the flags.
        if (currentPlaylist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean result = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !result)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
                autoStart = false;
            } else if (autoStart) {
                boolean result = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !result)) {
                    playTrack(0);
                }
                autoStart = false;
            }
        }
    }

    private Toast toast = null;
    private int textColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Track to play once the playlist and the service are ready, taken from the AutoPlayTrack
     * extra. -1 means none.
     */
    private int pendingAutoPlayTrack = -1;

}
