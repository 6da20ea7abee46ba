/*
 * Runs one screen that lists a fixed or expandable track playlist and drives playback through a
 * bound AudioService, while a bound AudioCacheService tracks downloads.
 * Radio257915_PlaylistManager loads, expands and saves the playlist in the background and hands
 * each result back through a static current-playlist slot plus a local broadcast. onStart binds
 * both services and registers the receivers; onStop saves, cancels work, unbinds and unregisters,
 * so every service pointer can be null between those calls. The shared playlist field is compared
 * with the service's playlist by isPlaybackActive, and most UI updates are skipped unless the two
 * are the same list. Track rows feed a context menu whose group id picks the action and whose item
 * id carries the row position; track details go through a progress dialog (3) and an info dialog
 * (2).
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
 * The activity is its own listener for the transport buttons, row taps and row context menus, so
 * onClick, onItemClick and onCreateTrackMenu all receive events from views created here or by
 * PlaylistAdapter.
 */
public class Radio257915 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
    {
    public Radio257915()
        {
        }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {}
        }

    /**
     * Turns AudioService broadcasts into UI changes: state changes toggle play and pause buttons,
     * reset the clock and start or stop the blinking time; position changes move the seek bar;
     * text changes and errors replace the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            final String action = intent.getAction();
            // Every broadcast is dropped unless the service is bound and its playlist isSameAs
            // this screen's playlist, so events about a list another screen started do not touch
            // these controls.
            if (isPlaybackActive() == false)
                {
                return;
                }
            if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action) == true)
                {
                final String stateName = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);

                // The extra holds an enum constant name; a missing extra or an unknown name makes
                // valueOf throw, which would escape onReceive.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                    {
                    // Preparing shows the pause button at once and puts the clock back to 0:00
                    // with the blinking stopped, so a new track never starts from the old track's
                    // position display.
                    case Preparing:
                        if (audioService != null)
                            {
                            setTrackTitle(audioService.getNowPlayingText());
                            }
                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null)
                            {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                            }
                        if (seekBar != null)
                            {
                            seekBar.setProgress(0);
                            }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // seekBar is cleared in onStop, so it is looked up again here before being
                        // reset; if the layout has no seek bar the reset is skipped.
                        if (seekBar == null)
                            {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                        if (seekBar != null)
                            {
                            seekBar.setProgress(0);
                            }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null)
                            {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                            }
                        // The title is cleared on stop unless it already shows the no-track text,
                        // so that text survives a stop while a finished track's name does not.
                        if (statusText != null)
                            {
                            if (statusText.equals(Radio257915.this.getString(R.string.no_track)) == false)
                                {
                                setTrackTitle("");
                                }
                            }
                        break;
                    case Playing:
                        {
                        // updatePlaybackUi also restarts the once-a-second position updater, which
                        // keeps the clock moving between POSITION_CHANGED broadcasts.
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null)
                            {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                            }
                        } break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        // A paused player makes the current time blink through the BlinkTimer; the
                        // other states stop it and force the time visible again.
                        if (blinker != null)
                            {
                            blinker.start();
                            }
                        break;
                    default:
                        break;
                    }

                // The list is redrawn after every state change so row icons can follow the new
                // play state; recyclerView is set in onCreate and is not checked for null here.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    {
                    adapter.notifyDataSetChanged();
                    }
                return;
                }

            // Both branches format the same SEEK_POSITION extra (default 0); only the seek bar
            // update depends on a seek bar being present.
            if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action) == true)
                {
                if (seekBar != null)
                    {
                    final int position = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                    }
                else
                    {
                    final int position = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                    }
                return;
                }

            if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true)
                {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");
                // A null or empty text becomes the no-track string. A non-empty text that arrives
                // after the service has stopped is blanked instead, unless the title already shows
                // no-track, so a stopped player does not show the last song.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    {
                    nowPlayingText = getString(R.string.no_track);
                    }
                else
                    {
                    //  Don't show previous song's data when stopping
                    if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped)
                        {
                        if (statusText != null)
                            {
                            if (statusText.equals(Radio257915.this.getString(R.string.no_track)) == false)
                                {
                                nowPlayingText = "";
                                }
                            }
                        }
                    }
                setTrackTitle(nowPlayingText);

                return;
                }

            if ("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(action) == true)
                {
                return;
                }

            // An error message takes over the title line; a broadcast without the message extra
            // leaves the title unchanged.
            if ("com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action) == true)
                {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    {
                    setTrackTitle(errorMessage);
                    }
                }
            }
        }

    public class SetRingtoneReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            final String action = intent.getAction();
            if ("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET".equals(action) == true)
                {
                }
            else if ("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR".equals(action) == true)
                {
                }
            }
        }

    /**
     * Handles Radio257915_PlaylistManager results. LOADED and EXPANDED read the new list from the
     * manager's static current playlist rather than from the intent, NOT_LOADED falls back to
     * expanding from resources, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            final String action = intent.getAction();
            if ("com.mivorio.dev665279.app975260.Radio257915.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) == true)
                {
                // Worked out before the playlist field is replaced, so it compares the service
                // with the old list: true when the service has no playlist or is holding the same
                // list, meaning the service should move to the new instance.
                final boolean fromCurrentPlaylist = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSameAs(playlist));
                // Repeat is reset to OFF for every loaded list, while shuffle follows the saved
                // preference through getShuffleMode.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist playlist = Radio257915_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                    {
                    Radio257915.this.playlist = playlist;
                    Radio257915.this.playlist.repeatMode = repeatMode;
                    Radio257915.this.playlist.shuffleMode = shuffleMode;
                    // The service is synced before the adapter is updated, so the service's
                    // current track index is carried into the new list before rows are drawn and
                    // autoplay checks run in updateAdapter.
                    syncServicePlaylist(Radio257915.this.playlist);
                    updateAdapter();
                    // Cache states are reconciled only when the cache service is bound; if it
                    // binds later, cacheConnection starts the same sync itself.
                    if (cacheBound)
                        {
                        startCacheSync();
                        }
                    // savePlaylist republishes this list as the manager's current playlist and
                    // asks for a SAVE, so the loaded copy with the new shuffle and repeat modes is
                    // written back to the JSON file.
                    savePlaylist();
                    if (fromCurrentPlaylist)
                        {
                        // Set again here because syncServicePlaylist returns early when the
                        // service holds a list that neither matches nor isSameAs the new one.
                        audioService.setPlaylist(Radio257915.this.playlist);
                        audioService.playerType = 3;
                        }
                    updatePlaybackUi();
                    // A list that arrives while the service is paused on it resumes the blinking
                    // clock, the same check done when the service binds.
                    if (audioService != null
                        && isPlaybackActive()
                        && audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                        if (blinker != null)
                            {
                            blinker.start();
                            }
                        }
                    }
                }
            else if ("com.mivorio.dev665279.app975260.Radio257915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) == true)
                {
                // When no saved playlist could be loaded, the list is rebuilt by expanding the
                // resource arrays; its result comes back as PLAYLIST_EXPANDED.
                refreshPlaylist();
                }
            else if ("com.mivorio.dev665279.app975260.Radio257915.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) == true)
                {
                // Same handover as PLAYLIST_LOADED but without a cache sync or save, since
                // refreshPlaylist asks the manager to save after expanding.
                final boolean fromCurrentPlaylist =
                    audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist playlist = Radio257915_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                    {
                    Radio257915.this.playlist = playlist;
                    Radio257915.this.playlist.repeatMode = repeatMode;
                    Radio257915.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio257915.this.playlist);
                    updateAdapter();
                    if (fromCurrentPlaylist)
                        {
                        audioService.setPlaylist(Radio257915.this.playlist);
                        audioService.playerType = 3;
                        }
                    }
                // The spinner stops even when the manager's current playlist is null, so a
                // finished expansion never leaves the refresh action running.
                stopRefreshAnimation();
                }
            else if ("com.mivorio.dev665279.app975260.Radio257915.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) == true)
                {
                }
            else if ("com.mivorio.dev665279.app975260.Radio257915.PlaylistManager.broadcast.ERROR".equals(action) == true)
                {
                final String statusName = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
                if (statusName != null)
                    {
                    // STATUS holds a PlaylistStatus name; only ERROR_EXPANDING has an effect,
                    // stopping the spinner that refreshPlaylist started.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                        {
                        case ERROR_SAVING:break;
                        case ERROR_LOADING:break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                        }
                    }
                }
            }
        }

    /**
     * Builds the share line for one item: title, then a parenthesised list of the non-empty
     * artist, album and year, then the URI for remote items. With no title only the URI is used.
     * The text goes into the listening_to format. Example: title "Song", artist "A", album empty,
     * year "1999", remote URI u gives "Song (A, 1999) u".
     */
    private String buildShareText(final AudioItem item)
        {
        String text = "";
        if (item != null)
            {
            String title = item.title;
            if (title != null && title.length() > 0)
                {
                String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                    {
                    title += " (";
                    if (hasArtist)
                        {
                        title += artist;
                        if (hasAlbum)
                            {
                            title += ", " + album;
                            }
                        if (hasYear)
                            {
                            title += ", " + year;
                            }
                        }
                    else if (hasAlbum)
                        {
                        title += album;
                        if (hasYear)
                            {
                            title += ", " + year;
                            }
                        }
                    else if (hasYear)
                        {
                        title += year;
                        }
                    title += ")";
                    }
                if (item.isRemote() == true)
                    {
                    if (title.length() > 0)
                        {
                        title += " ";
                        }
                    title += item.uri;
                    }

                text = title;
                }
            else
                {
                final String url = item.uri;
                if (url != null && url.length() > 0)
                    {
                    text = item.uri;
                    }
                }
            }

        return getString(R.string.listening_to, text);
        }

    /**
     * The type and track are stored first so that the write-storage permission callbacks can
     * finish the request later. The type also serves as the permission request code, which
     * onRequestPermissionsResult maps back to a ringtone type.
     */
    private void setRingtoneWithPermission(final int type, final int track)
        {
        permissionRequestType = type;
        permissionRequestTrack = track;
        final int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED)
            {
            // Menu types 1, 2 and 3 map to the RingtoneManager types that getRingtoneTypeName
            // and setRingtone accept.
            switch (type)
                {
                case 1:
                    setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
                }
            // Cleared after the direct path so that a later permission result has no pending
            // request to act on.
            permissionRequestType = -1;
            permissionRequestTrack = -1;
            }
        else
            {
            // With a rationale due, a confirm dialog asks first; OK requests the permission using
            // the stored type as request code, while Cancel, another button or dismissal clears
            // the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                final String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                    new DialogInterface.OnClickListener()
                        {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                            {
                            switch (i)
                                {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Radio257915.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestType = -1;
                                    permissionRequestTrack = -1;
                                    break;
                                }
                            }
                        },
                    new DialogInterface.OnCancelListener()
                        {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                            {
                            permissionRequestType = -1;
                            permissionRequestTrack = -1;
                            }
                        });
                }
            else
                {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
                }
            }
        }

    /**
     * Asks the manager service to load the saved JSON playlist if it is no older than
     * maxAgeMillis. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by
     * PlaylistManagerReceiver. onCreate passes 86,400,000 ms (1000·60·60·24, one day) or 0.
     */
    private void loadPlaylist(final long maxAgeMillis)
        {
        final Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257915.PlaylistManager.action.LOAD", null, Radio257915.this, Radio257915_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257915_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
        }

    /**
     * Stays -1 until onCreate resolves it through AppInfo.getAppNameId.
     */
    int appNameId = -1;

    /**
     * -1 in both fields means no ringtone request is waiting for a permission or settings result;
     * set by setRingtoneWithPermission and requestWriteSettingsPermission, cleared once a result
     * is handled or refused.
     */
    private int permissionRequestType = -1;
    private int permissionRequestTrack = -1;
    private PlayerType playbackSource = PlayerType.STREAM;

    private Toast toast = null;

    private int toolbarSwatch;
    private int textColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * bound follows the service connection, while bindStarted is set as soon as bindService is
     * called so that onStart and playTrack do not bind twice before the connection arrives; onStop
     * clears both.
     */
    private boolean bound = false;
    private boolean bindStarted = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;

    /**
     * Track-info dialog state. It is saved in onSaveInstanceState, restored in onCreate and drawn
     * by onPrepareDialog(2), so the dialog survives a configuration change with its text and
     * scroll position.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose details are being fetched; non-null while the progress dialog (3) is up, and
     * restored from state so the fetch can resume.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL checked by hasNewHtml; a live stream whose URL equals it skips the stream-info fetch.
     * Marked volatile because it is read from callbacks as well as the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Feature switches for the track context menu: each enables one menu group in
     * onCreateTrackMenu and is checked again in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * True when the resource arrays describe a playlist the manager must expand. It chooses
     * between loading through the manager and building the list in place, and decides whether
     * onStop and onRestart save or reload.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service are ready. Set only on a
     * fresh launch that did not come from a notification, and cleared after the first check
     * whether or not a track was started.
     */
    private boolean autoPlayPending;

    private static boolean debugEnabled = true;
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    private MenuItem refreshMenuItem;
    /**
     * Records a request to spin the refresh action made before the options menu existed;
     * onCreateOptionsMenu replays it, and it is saved across configuration changes.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the menu; true for expandable playlists.
     */
    private boolean needRefreshAction;
    private Playlist playlist;

    private CacheLoader cacheRequest;

    /**
     * Negative positions are ignored, so a tap that has no row position starts nothing.
     */
    @Override
    public final void onItemClick(final int position)
        {
        if (position < 0)
            {
            return;
            }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        }

    /**
     * Checks the cache service's record for each playlist item against the files on disk and the
     * player state, off the UI thread. It returns whether any record changed, and onPostExecute
     * redraws the list only then. The caller sets the radio field before execute.
     */
    final class CacheSyncTask extends AsyncTask
        {
        Radio257915 radio;

        @Override
        protected final Object doInBackground(final Object[] params)
            {
            final Playlist currentPlaylist = radio.playlist;
            boolean changes = false;
            // Nothing is checked without a playlist and a bound cache service, and the task then
            // reports no change.
            if (currentPlaylist != null && radio.audioCacheService != null)
                {
                // Queued downloads are started only when NetworkState currently allows
                // downloading.
                final boolean autoDownload = NetworkState.isDownloadAllowed();
                if (radio.audioService != null)
                    {
                    final boolean fromCurrentPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When the service is on another list, an empty item stands in so that no row
                    // here matches the service's current track.
                    final AudioItem currentItem = fromCurrentPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = radio.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                        {
                        final AudioItem item = radio.playlist.getItem(i);
                        if (item != null)
                            {
                            final String uriString = item.uri;
                            final boolean trackIsCurrentlyPlaying = item.isSameAs(currentItem);
                            // Only URIs the cache service already tracks get their saved flag and
                            // state reconciled; the playing-state marks further down are applied
                            // to untracked current items too.
                            if (radio.audioCacheService.isTracked(uriString))
                                {
                                final CacheItem cacheItem = radio.audioCacheService.getItem(uriString);
                                if (cacheItem.saved)
                                    {
                                    // A record marked saved loses the flag when its file is
                                    // gone.
                                    if (!radio.isCachedFileAvailable(cacheItem.fileName))
                                        {
                                        radio.audioCacheService.setItemSaved(uriString, false);
                                        changes = true;
                                        }
                                    }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                    if (radio.isCachedFileAvailable(cacheItem.fileName))
                                        {
                                        radio.audioCacheService.setItemSaved(uriString, true);
                                        }
                                    else
                                        {
                                        radio.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                                        }
                                    changes = true;
                                    }

                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // Example: with downloads allowed, a QUEUED downloadable non-live
                                // item starts downloading here; a live stream stays queued.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                                    {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        {
                                        radio.audioCacheService.downloadFile(item.uri);
                                        }
                                    }
                                else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!fromCurrentPlaylist || !trackIsCurrentlyPlaying))
                                    {
                                    radio.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.STOPPED);
                                    changes = true;
                                    }
                                }
                            // The track the service is on gets STREAMING or PLAYING when playing
                            // and PAUSED when paused; in other player states its record is left as
                            // it is.
                            if (fromCurrentPlaylist == true
                                && trackIsCurrentlyPlaying == true)
                                {
                                if (radio.audioService.isPlaying() == true)
                                    {
                                    if (radio.audioService.isStreaming() == true)
                                        {
                                        radio.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.STREAMING);
                                        changes = true;
                                        }
                                    else
                                        {
                                        radio.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.PLAYING);
                                        changes = true;
                                        }
                                    }
                                else if (radio.audioService.isPaused() == true)
                                    {
                                    radio.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.PAUSED);
                                    changes = true;
                                    }
                                }
                            }
                        }
                    }
                else
                    {
                    // Without the audio service only the saved flag and the DOWNLOADED state
                    // are reconciled. Playing marks are left alone.
                    final int trackCount = radio.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                        {
                        final AudioItem item = radio.playlist.getItem(i);
                        if (item != null)
                            {
                            final String uriString = item.uri;
                            if (radio.audioCacheService.isTracked(uriString))
                                {
                                final CacheItem cacheItem = radio.audioCacheService.getItem(uriString);
                                // A saved record with its file still present needs nothing and
                                // skips the change flag; in every other tracked case something was
                                // written and changes is set.
                                if (cacheItem.saved)
                                    {
                                    if (radio.isCachedFileAvailable(cacheItem.fileName))
                                        {
                                        continue;
                                        }
                                    radio.audioCacheService.setItemSaved(uriString, false);
                                    }
                                else
                                    {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        {
                                        continue;
                                        }
                                    if (radio.isCachedFileAvailable(cacheItem.fileName))
                                        {
                                        radio.audioCacheService.setItemSaved(uriString, true);
                                        }
                                    else
                                        {
                                        radio.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                                        }
                                    }
                                changes = true;
                                }
                            }
                        }
                    }
                }
            return new Boolean(changes);
            }

        @Override
        protected final void onCancelled()
            {}

        /**
         * Results of a cancelled run are dropped, so a run replaced by startCacheSync or stopped
         * in onStop does not redraw the list.
         */
        @Override
        protected final void onPostExecute(final Object result)
            {
            final Boolean changes = (Boolean) result;
            if (isCancelled() == false)
                {
                if (changes == true)
                    {
                    if (radio.recyclerView != null)
                        {
                        final RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                        if (adapter != null)
                            {
                            adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        }

    /**
     * At most one sync runs at a time: startCacheSync cancels this before starting a new one, and
     * onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;

    private SeekBar seekBar;
    private TextView currentTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Handles the transport controls and the shuffle and repeat indicators. Play, pause and stop
     * need a bound service; previous and next fall back to moving the local selection when the
     * service is not playing this list.
     */
    @Override
    public void onClick(final View view)
        {
        if (view == null)
            {
            return;
            }
        final int id = view.getId();
        if (id == R.id.play)
            {
            if (audioService != null)
                {
                // The service is pointed at this playlist before the play intent, and the intent
                // carries the playlist's current index, or 0 without a playlist, so play resumes
                // the selected row.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                final Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio257915.this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex(): 0);
                playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                }
            }
        else if (id == R.id.pause)
            {
            if (audioService != null)
                {
                final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio257915.this, audioService.getClass());
                startService(pauseIntent);
                }
            }
        else if (id == R.id.stop)
            {
            if (audioService != null)
                {
                final Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio257915.this, audioService.getClass());
                startService(stopIntent);
                }
            }
        else if (id == R.id.prev)
            {
            // While the service plays this list, previous is sent to the service; otherwise only
            // the playlist's selection moves back and the rows are redrawn, and with no playlist a
            // toast reports it.
            if (isPlaybackActive())
                {
                final Intent previousIntent = new Intent(audioService.getPreviousAction(), null, Radio257915.this, audioService.getClass());
                startService(previousIntent);
                }
            else
                {
                if (playlist != null)
                    {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        {
                        adapter.notifyDataSetChanged();
                        }
                    }
                else
                    {
                    Toast.makeText(Radio257915.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
        else if (id == R.id.next)
            {
            if (isPlaybackActive())
                {
                final Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio257915.this, audioService.getClass());
                startService(nextIntent);
                }
            else
                {
                if (playlist != null)
                    {
                    // Same as previous, advancing with the MANUAL reason so the playlist can tell
                    // a button press from an automatic advance.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        {
                        adapter.notifyDataSetChanged();
                        }
                    }
                else
                    {
                    Toast.makeText(Radio257915.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
        else if (id == R.id.indicator_shuffle)
            {
            // Reads the mode through getShuffleMode, so the saved preference decides which way the
            // toggle goes.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                // Turn shuffle on
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
            else
                {
                // Turn shuffle off
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
        else if (id == R.id.indicator_repeat)
            {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
            // null mode counts as OFF, so the first press then turns on ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
                {
                case OFF:
                    // Turn repeat on
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    // Repeat all items
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    // Turn repeat off
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }

    // Refreshes the playback position once a second while playing
    private Runnable progressUpdater = new Runnable()
        {
        @Override
        public void run()
            {
            // A position of -1 shows 0:00. The runnable reschedules itself a second later only
            // while the service reports playing, so a pause or stop ends the loop. It posts on the
            // seek bar if there is one, otherwise on the time view.
            if (audioService != null)
                {
                if (seekBar != null)
                    {
                    final int position = audioService.getPosition();
                    if (position != -1)
                        {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                        }
                    else
                        {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                        }
                    if (audioService.isPlaying())
                        {
                        seekBar.postDelayed(Radio257915.this.progressUpdater, 1000L);
                        }
                    return;
                    }
                final int position = audioService.getPosition();
                if (position != -1)
                    {
                    setCurrentTime(TimeFormatter.format(position));
                    }
                else
                    {
                    setCurrentTime("0:00");
                    }
                if (audioService.isPlaying())
                    {
                    currentTimeView.postDelayed(Radio257915.this.progressUpdater, 1000L);
                    }
                }
            }
        };

    /**
     * Each tick flips the time view between visible and invisible. blinkVisible starts false, so
     * the first tick hides it; every stop site forces the view visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
        {
        @Override
        public void run()
            {
            if (currentTimeView != null)
                {
                if (blinkVisible)
                    {
                    currentTimeView.setVisibility(View.VISIBLE);
                    }
                else
                    {
                    currentTimeView.setVisibility(View.INVISIBLE);
                    }
                blinkVisible = !blinkVisible;
                }
            }
        });

    private boolean blinkVisible = false;

    /**
     * Binding delivers the service through ServiceBinder.serviceRef. The activity then refreshes
     * the controls, reconciles whose playlist object wins, and runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
        {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service)
            {
            final ServiceBinder binder = (ServiceBinder) service;
            // get service
            audioService = (AudioService) binder.serviceRef.get();
            bound = true;

            updatePlaybackUi();

            if (audioService != null
                && isPlaybackActive()
                && audioService.getState() == AudioService.PlaybackState.Paused)
                {
                if (blinker != null)
                    {
                    blinker.start();
                    }
                }

            // If the service already holds a non-empty list that isSameAs this one, its instance
            // replaces the local one so that the service's current index and state show in the
            // rows. If it holds nothing or an empty list, this list is handed over with autoplay
            // off. A different non-empty list is left playing.
            if (Radio257915.this.playlist != null && audioService != null)
                {
                final Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0)
                    {
                    if (Radio257915.this.playlist.isSameAs(playlist) == true)
                        {
                        Radio257915.this.playlist = playlist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                        if (pa != null)
                            {
                            pa.setPlaylist(playlist);
                            }
                        }
                    }
                else
                    {
                    audioService.setPlaylist(Radio257915.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    }
                final boolean fromCurrentPlaylist = Radio257915.this.playlist.isSameAs(audioService.getPlaylist());
                // The service counts as idle when stopped, or when paused on another list.
                // Example: paused on this list it is busy, so no autoplay starts.
                final boolean serviceIdle = audioService.isStopped() == true
                    || (audioService.isPaused() == true && fromCurrentPlaylist == false);
                // An AutoPlayTrack extra from the launch intent wins over the plain autoplay
                // request; both are cleared after one check, so a busy service means the request
                // is dropped rather than retried. updateAdapter runs the same check, so whichever
                // of binding or playlist arrival comes second starts the track.
                if (autoPlayTrack >= 0)
                    {
                    if (serviceIdle)
                        {
                        playTrack(autoPlayTrack);
                        }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    }
                else if (autoPlayPending == true)
                    {
                    if (serviceIdle)
                        {
                        playTrack(0);
                        }
                    autoPlayPending = false;
                    }
                }
            }

        @Override
        public void onServiceDisconnected(final ComponentName name)
            {
            bound = false;
            }
        };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * The cache service is told to switch to the shared cache file and load this screen's cache
     * data before the first sync, so the sync compares against loaded records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
        {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service)
            {
            final ServiceBinder myBinder = (ServiceBinder) service;
            // get service
            audioCacheService = (AudioCacheService) myBinder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio257915_cache.dat");
            startCacheSync();
            }

        @Override
        public void onServiceDisconnected(final ComponentName name)
            {
            cacheBound = false;
            // Both the bound flag and the pending cache request are dropped on an unexpected
            // disconnect; onStart binds again when cacheBound is false.
            cacheRequest = null;
            }
        };

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int ringtoneType)
        {
        final int id;
        switch (ringtoneType)
            {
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
     * The time view is looked up on first use; without one in the layout the text is dropped.
     */
    private void setCurrentTime(final String time)
        {
        if (currentTimeView == null)
            {
            currentTimeView = (TextView) findViewById(R.id.time_current);
            }
        if (currentTimeView != null)
            {
            currentTimeView.setText(time);
            }
        }

    /**
     * statusText keeps the last title even when no title view exists; it is saved across
     * configuration changes and compared with the no-track string elsewhere.
     */
    private void setTrackTitle(final String text)
        {
        statusText = text;
        if (trackTitleView == null)
            {
            trackTitleView = (TextView) findViewById(R.id.track_title);
            }
        if (trackTitleView != null)
            {
            trackTitleView.setText(text);
            }
        }

    /**
     * Builds an empty playlist carrying only path, shuffle, repeat and this class name as id,
     * publishes it as the manager's current playlist, then asks the manager to expand it from the
     * four resource arrays and save the result. The finished list comes back as PLAYLIST_EXPANDED
     * and the refresh action spins meanwhile.
     */
    private void refreshPlaylist()
        {
        final Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257915.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio257915_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio257915/radio_playlist_975260_665279_257915";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        final Playlist playlist = builder.build();
        Radio257915_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257915_track_files);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257915_track_titles);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257915_track_descriptions);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257915_track_types);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257915_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
        }

    /**
     * Creates the PlaylistAdapter on first use and afterwards only swaps its playlist. Then
     * scrolls to the saved listIndex and runs the same autoplay check as the service connection.
     */
    private void updateAdapter()
        {
        if (recyclerView == null)
            {
            return;
            }
        if (recyclerView.getAdapter() == null)
            {
            final PlaylistAdapter adapter = new PlaylistAdapter(
                Radio257915.this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_radio257915);
            recyclerView.setAdapter(adapter);
            }
        else
            {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                {
                adapter.setPlaylist(playlist);
                }
            }

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
            {
            // listIndex is the row position saved by savePlaylistState in the activity's own
            // preferences, defaulting to row 0.
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                {
                layoutManager.scrollToPosition(listIndex);
                }
            }

        if (playlist != null && audioService != null)
            {
            // Autoplay runs only when both playlist and service exist; otherwise the request stays
            // pending for the service connection to handle.
            if (autoPlayTrack >= 0 )
                {
                boolean fromCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() == true
                    || (audioService.isPaused() == true && fromCurrentPlaylist == false))
                    {
                    playTrack(autoPlayTrack);
                    }
                autoPlayTrack = -1;
                autoPlayPending = false;
                }
            else if (autoPlayPending == true)
                {
                boolean fromCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() == true
                    || (audioService.isPaused() == true && fromCurrentPlaylist == false))
                    {
                    playTrack(0);
                    }
                autoPlayPending = false;
                }
            }
        }

    /**
     * Shuffle and repeat modes live in this named preferences file, separate from getPreferences,
     * which holds the list position and current track.
     */
    private SharedPreferences getPrefs()
        {
        return getSharedPreferences("com.mivorio.dev665279.app975260.AudioActivity", Context.MODE_PRIVATE);
        }

    /**
     * Looks in order at the saved PLAYLIST_MODE name, the current playlist's mode, the service's
     * mode, then falls back to SEQUENTIAL. A saved name that matches no constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
        {
        Playlist.ShuffleMode mode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null)
            {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
            }
        if (mode == null)
            {
            if (playlist != null)
                {
                return playlist.shuffleMode;
                }
            if (audioService != null)
                {
                return audioService.getShuffleMode();
                }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        return mode;
        }

    private void savePlaylistState()
        {
        if (layoutManager != null)
            {
            final SharedPreferences prefs;
            // When no row is fully visible the position is -1, and 0 is stored instead so that
            // scrollToPosition receives a valid index.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                {
                listIndex = 0;
                }
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
                {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                    {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                        {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                        }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                    }
                }
            }
        }

    private int displayRotation = -1;

    /**
     * The gate used across the UI: true only when the service is bound and holds a playlist that
     * isSameAs this screen's list.
     */
    private boolean isPlaybackActive()
        {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        }

    /**
     * A null or empty file name counts as not cached; otherwise the cache service turns the name
     * into a path that is checked on disk.
     */
    private boolean isCachedFileAvailable(final String fileName)
        {
        return audioCacheService != null
            && fileName != null
            && fileName.length() > 0
            && new File(audioCacheService.getCachePath(fileName)).exists();
        }

    /**
     * Checks the cache records of the playlist's items against the files on disk, in place of a
     * check that is still running.
     */
    private void startCacheSync()
        {
        if (cacheSyncTask != null)
            {
            cacheSyncTask.cancel(true);
            }
        cacheSyncTask = new CacheSyncTask();
        // The task reads the activity through this field in the background, so it must be set
        // before execute.
        cacheSyncTask.radio = this;
        cacheSyncTask.execute();
        }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so true is
     * returned.
     */
    private boolean canWriteSettings()
        {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
            return Settings.System.canWrite(this);
            }
        return true;
        }

    private void requestWriteSettingsPermission(final int type, final int track)
        {
        // 50: ACTION_MANAGE_WRITE_SETTINGS
        permissionRequestType = type;
        permissionRequestTrack = track;

        // OK opens the system write-settings screen for this package with request code 50;
        // onActivityResult then retries setRingtoneWithPermission with the stored type and track.
        // Cancel or dismissal clears them.
        final String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
            new DialogInterface.OnClickListener()
                {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                    {
                    switch (i)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev665279.app975260"));
                            startActivityForResult(intent, 50);
                        } break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestType = -1;
                            permissionRequestTrack = -1;
                            break;
                        }
                    }
                },
            new DialogInterface.OnCancelListener()
                {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                    {
                    permissionRequestType = -1;
                    permissionRequestTrack = -1;
                    }
                });
        }

    /**
     * The manager saves its static current playlist, so this screen's list is published there
     * before the SAVE request is started.
     */
    private void savePlaylist()
        {
        final Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257915.PlaylistManager.action.SAVE", null, this, Radio257915_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257915_playlist.json");
        Radio257915_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
        }

    /**
     * Sets up the controls and the list, restores saved state, decides how the playlist is
     * obtained, and applies the toolbar colours. The playlist is built in place when fixed, or
     * requested from the manager when expandable and the manager is idle.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);


        setToolbarTitle(R.string.Radio257915_activity_title);

        final ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null)
            {
            // The stub is filled with the radio controls layout; NO_ID keeps the id the inflated
            // root has in that layout, and a failed inflation hides the stub.
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(View.NO_ID);
            final View audioControls = vs.inflate();
            if (audioControls == null)
                {
                vs.setVisibility(View.GONE);
                }
            }

        if (playButton == null)
            {
            playButton = (ImageButton) findViewById(R.id.play);
            }
        if (playButton != null)
            {
            playButton.setOnClickListener(this);
            }

        if (pauseButton == null)
            {
            pauseButton = (ImageButton) findViewById(R.id.pause);
            }
        if (pauseButton != null)
            {
            pauseButton.setOnClickListener(this);
            }

        if (stopButton == null)
            {
            stopButton = (ImageButton) findViewById(R.id.stop);
            }
        if (stopButton != null)
            {
            stopButton.setOnClickListener(this);
            }

        // The layout must supply the recycler view; later code calls getAdapter on it without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
            {
            appNameId = AppInfo.getAppNameId(this);
            }
        // True when the restored state was showing or fetching track info; it makes the playlist
        // load ask for max age 0 instead of one day.
        boolean trackInfoPending = false;
        if (savedInstanceState != null)
            {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            // The keys read here must match those written in onSaveInstanceState, including the
            // exact spelling of LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                {
                trackInfoPending = true;
                }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                {
                setTrackTitle(statusText);
                }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }

        final Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
            {
            // The AutoPlayTrack extra is honoured only on a fresh start, so recreating the
            // activity after rotation does not restart the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
            }
        // Example: a first launch from the launcher sets autoplay pending; rotation (saved state)
        // or a notification tap leaves it off.
        autoPlayPending = !(savedInstanceState != null || fromNotification == true);

        // While the manager is idle, an expandable list is loaded from its saved file and the
        // refresh action is offered; a fixed list is built straight from the resource arrays and
        // shown at once.
        if (Radio257915_PlaylistManager.isLoadingOrExpanding(this) == false)
            {
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Radio257915_track_types, R.array.Radio257915_track_files);
            if (playlistExpandable)
                {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 1000 * 60 * 60 * 24 : 0);
                }
            else
                {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio257915/radio_playlist_975260_665279_257915";
                final Playlist.PlaylistBuilder tracks = builder.fromResources(
                    this,
                    R.array.Radio257915_track_files,
                    R.array.Radio257915_track_titles,
                    R.array.Radio257915_track_descriptions,
                    R.array.Radio257915_track_types);

                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = this.getClass().getName();

                playlist = tracks.build();

                updateAdapter();
                }
            }
        else
            {
            if (savedInstanceState == null)
                {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257915_track_types, R.array.Radio257915_track_files);
                needRefreshAction = playlistExpandable;
                }

            if (Radio257915_PlaylistManager.isExpanding(Radio257915.this))
                {
                // Expanding playlist
                startRefreshAnimation();
                }
            }
        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            {
            displayRotation = display.getRotation();
            }
        // -1 asks applyToolbarTheme to take the text colour from the toolbar theme until a swatch
        // arrives through onToolbarSwatchReady.
        applyToolbarTheme(-1);
        }

    /**
     * Shows the share action on the bar when enabled, keeps the refresh action only for expandable
     * playlists, and replays a spinner request made before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
        {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction == true)
            {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null)
                {
                // Show the item on the bar
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                    {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
            }
        else
            {
            menu.removeItem(R.id.share);
            }

        if (needRefreshAction == true)
            {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                {
                startRefreshAnimation();
                }
            }
        else
            {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
            }

        return super.onCreateOptionsMenu(inflater, menu, false);
        }

    /**
     * Collapses the refresh action view and clears the pending flag so that a later menu creation
     * does not start the spinner again.
     */
    private void stopRefreshAnimation()
        {
        if (refreshMenuItem != null)
            {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
        startProgressWhenReady = false;
        }

    /**
     * Example: refreshPlaylist called from onCreate runs before the menu exists, so the request is
     * stored; onCreateOptionsMenu finds startProgressWhenReady true and expands the action then.
     */
    private void startRefreshAnimation()
        {
        final boolean storeRequest;
        if (refreshMenuItem != null)
            {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            storeRequest = false;
            }
        else
            {
            storeRequest = true;
            }
        startProgressWhenReady = storeRequest;
        }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
        {
        boolean changed = false;

        final int id = item.getItemId();
        switch (id)
            {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                changed = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so that updateAdapter restores it once the
                // expanded list arrives.
                savePlaylistState();
                refreshPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                changed = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    changed = true;
                    }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    changed = true;
                    }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    changed = true;
                    }
                break;
            // Share text comes first from the service's now-playing text, skipping the no-track
            // string, plus the URI of a remote current item. Without a service track it comes from
            // the playlist's selected item through buildShareText, and the app name is the last
            // fallback.
            case R.id.share:
                {
                String message = "";
                if (audioService != null && audioService.hasTrack())
                    {
                    final String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0)
                        {
                        if (nowPlaying.equals(getString(R.string.no_track)) == false)
                            {
                            message = getString(R.string.listening_to, nowPlaying);
                            }
                        }
                    final AudioItem ai = audioService.getCurrentItem();
                    if (ai != null)
                        {
                        final boolean hasHttpUrl = ai.isRemote();
                        if (hasHttpUrl)
                            {
                            if (message.length() > 0)
                                {
                                message += " ";
                                }
                            message += ai.uri;
                            }
                        }
                    }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                    message = buildShareText(playlist.getCurrentItem());
                    }
                if (message.length() == 0)
                    {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                    }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                changed = true;
                } break;
            // The shuffle items leave changed false, so the base class also receives them after
            // the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null)
                    {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio257915.this, audioService.getClass());
                    startService(stopIntent);
                    }
                changed = true;
                break;
            default:
                break;
            }

        if (changed == false)
            {
            changed = super.onOptionsItemSelected(item);
            }

        return changed;
        }

    /**
     * Selects the row in the playlist even without a service; with a service and an adapter item
     * it hands over the list with autoplay off and starts playback at that index.
     */
    private void playTrack(final int position)
        {
        if (playlist != null)
            {
            playlist.setCurrentIndex(position);
            }
        final PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem ai = pa != null ? pa.getItem(position) : null;
        if (ai != null && audioService != null)
            {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent playIntent = new Intent(
                audioService.getPlayAction(), null, Radio257915.this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Clearing the title view makes updatePlaybackUi fetch it again and write the new
            // now-playing text.
            trackTitleView = null;
            // If not yet bound, the play intent doubles as the bind intent, so the connection's
            // onServiceConnected refreshes the UI once it arrives.
            if (bound == false)
                {
                bindStarted = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                }
            else
                {
                updatePlaybackUi();
                }
            }
        }

    /**
     * ringtoneType is a RingtoneManager type. It needs mounted external storage, a playlist, a
     * valid index and a non-stream item, and TYPE_RINGTONE also needs a phone. Each failure
     * shows a toast. Success hands the item and the playlist folder to SetRingtoneService.
     */
    private void setRingtone(final int position, final int ringtoneType)
        {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
            {
            if (playlist != null)
                {
                final AudioItem ai = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (ai != null)
                    {
                    if (ai.type.isLiveStream())
                        {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        }
                    else
                        {
                        if (hasPhone() == false
                            && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                            {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            }
                        else
                            {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", ai);
                            intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                            }
                        }
                    }
                else
                    {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
            else
                {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        else
            {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            }
        }

    /**
     * The item id carries the track position set in onCreateTrackMenu, and the group id
     * selects the action. A group that breaks out of the switch still returns true.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
        {
        final int trackNumber = item.getItemId();
        if (trackNumber == -1)
            {
            return super.onContextItemSelected(item);
            }
        final int groupId = item.getGroupId();
        switch (groupId)
            {
            // Group 6 stores the item and opens the progress dialog; onPrepareDialog(3) then
            // starts the fetch that fills the info dialog.
            case 6:
                {
                if (playlist != null)
                    {
                    final AudioItem itemForInfo = playlist.getItem(trackNumber);
                    if (itemForInfo != null)
                        {
                        itemForInfo.type.isLiveStream();
                        pendingTrackItem = itemForInfo;
                        showDialog(3);
                        }
                    }
                } break;
            // Groups 1 to 3 first make sure system settings can be written, then check the storage
            // permission. The group number is carried as the type that setRingtoneWithPermission
            // maps to a RingtoneManager type.
            case 1:
                if (ringtoneEnabled == true)
                    {
                    if (canWriteSettings())
                        {
                        setRingtoneWithPermission(1, trackNumber);
                        }
                    else
                        {
                        requestWriteSettingsPermission(1, trackNumber);
                        }
                    return true;
                    }
                break;
            case 2:
                if (notificationSoundEnabled == true)
                    {
                    if (canWriteSettings())
                        {
                        setRingtoneWithPermission(2, trackNumber);
                        }
                    else
                        {
                        requestWriteSettingsPermission(2, trackNumber);
                        }
                    return true;
                    }
                break;
            case 3:
                if (alarmSoundEnabled == true)
                    {
                    if (canWriteSettings())
                        {
                        setRingtoneWithPermission(3, trackNumber);
                        }
                    else
                        {
                        requestWriteSettingsPermission(3, trackNumber);
                        }
                    return true;
                    }
                break;
            case 4:
                {
                if (shareEnabled == true)
                    {
                    Intent shareIntent = null;
                    if (playlist != null)
                        {
                        final AudioItem itemToShare = playlist.getItem(trackNumber);
                        if (itemToShare != null)
                            {
                            String message = buildShareText(itemToShare);
                            if (message.length() == 0)
                                {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                        else
                            {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                    else
                        {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    if (shareIntent != null)
                        {
                        startActivity(shareIntent);
                        return true;
                        }
                    }
                } break;
            // Group 11 downloads the track and plays it when done. The play request travels as a
            // PendingIntent, with a second one for reloading the saved playlist. Each gets its own
            // RequestCodes request code, since PendingIntents whose intents differ only in extras
            // would otherwise resolve to the same one.
            case 11:
                {
                if (playlist == null)
                    {
                    break;
                    }
                final AudioItem ai = playlist.getItem(trackNumber);
                if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream())
                    {
                    final int requestCode = RequestCodes.next();
                    final Playlist currentPlaylist = playlist;
                    final String title = ai.title;
                    final Intent playIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.PLAY",
                        null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", trackNumber);
                    playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null)
                        {
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                    playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio257915_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                        {
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", title);
                        }
                    // A fixed list is saved here, as the load intent reads its file.
                    if (!playlistExpandable)
                        {
                        savePlaylist();
                        }
                    final Intent loadIntent = Radio257915_PlaylistManager.createLoadIntent(this, "Radio257915_playlist.json");
                    playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    final PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (pi != null)
                        {
                        // A bound cache service queues the download with the play request
                        // directly; otherwise a DOWNLOAD intent with AUTOPLAY carries the same
                        // PendingIntent for the service to fire when the file is stored.
                        if (audioCacheService != null)
                            {
                            audioCacheService.enqueueDownload(ai.uri, false, true, pi);
                            }
                        else
                            {
                            final Intent downloadIntent =
                                new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", ai.uri);
                            downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", true);
                            // Add name of action to perform after storing passed URI
                            downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT", pi);
                            startService(downloadIntent);
                            }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        }
                    else
                        {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    return true;
                    }
                } break;
            // Group 12 queues a download without autoplay, through the bound cache service if
            // there is one, otherwise through a DOWNLOAD intent.
            case 12:
                {
                if (playlist == null)
                    {
                    break;
                    }
                final AudioItem itemToQueue = playlist.getItem(trackNumber);
                if (itemToQueue != null && itemToQueue.isDownloadable() && !itemToQueue.type.isLiveStream())
                    {
                    if (audioCacheService != null)
                        {
                        audioCacheService.downloadFile(itemToQueue.uri);
                        }
                    else
                        {
                        final Intent downloadIntent =
                            new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", itemToQueue.uri);
                        downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        }
                    return true;
                    }
                } break;
            // Cancelling needs a bound cache service; without one the menu choice has no effect.
            case 13:
                {
                if (playlist != null && audioCacheService != null)
                    {
                    final AudioItem itemToCancel = playlist.getItem(trackNumber);
                    if (itemToCancel != null)
                        {
                        audioCacheService.cancelDownload(itemToCancel.uri);
                        return true;
                        }
                    }
                } break;
            case 14:
            case 15:
                playTrack(trackNumber);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop (groups 16 and 17) act only when the row is the current track of the
            // list the service is holding.
            case 16:
                if (audioService != null)
                    {
                    if (playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackNumber) == true)
                        {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null, Radio257915.this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                        }
                    }
                break;
            case 17:
                if (audioService != null)
                    {
                    if (playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackNumber) == true)
                        {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, Radio257915.this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                        }
                    }
                break;
            // Group 18 rewinds a track's saved progress to 0. For the service's current track the
            // player position is also reset; otherwise only a bound cache service can record the
            // change. True is returned early only after the list is redrawn.
            case 18:
                if (audioService != null)
                    {
                    if (playlist != null)
                        {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackNumber) == true)
                            {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null)
                                {
                                audioCacheService.setItemProgress(playlist.getUri(trackNumber), 0);
                                }
                            changed = true;
                            }
                        else
                            {
                            if (audioCacheService != null)
                                {
                                audioCacheService.setItemProgress(playlist.getUri(trackNumber), 0);
                                changed = true;
                                }
                            }
                        if (changed == true)
                            {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                {
                                adapter.notifyDataSetChanged();
                                return true;
                                }
                            }
                        }
                    }
                break;
            case 19:
                {
                if (playlist == null)
                    {
                    break;
                    }
                // Group 19 deletes the cached file for the row, through the bound cache service or
                // else a DELETE intent.
                final AudioItem itemToRemove = playlist.getItem(trackNumber);
                if (itemToRemove != null)
                    {
                    if (audioCacheService != null)
                        {
                        audioCacheService.deleteCachedFile(itemToRemove.uri);
                        return true;
                        }
                    else
                        {
                        final Intent deleteIntent =
                            new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", itemToRemove.uri);
                        startService(deleteIntent);
                        }
                    return true;
                    }
                } break;
            default:
                return super.onContextItemSelected(item);
            }
            return true;
        }

    /**
     * Builds the long-press menu for a row: the item id carries the position and the group id the
     * action. Invalid positions get no menu, a null item gets the generic title and no info entry,
     * and the ringtone entry also needs a phone.
     */
    @Override
    public final void onCreateTrackMenu(final ContextMenu menu, final int position)
        {
        if (Radio257915.this.playlist == null || !Radio257915.this.playlist.isValidIndex(position))
            {
            return;
            }
        final AudioItem ai = Radio257915.this.playlist.getItem(position);
        if (ai == null)
            {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
        else
            {
            menu.setHeaderTitle(ai.title);

            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }

        if (Radio257915.this.ringtoneEnabled == true
            && hasPhone())
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);

        if (Radio257915.this.notificationSoundEnabled == true)
            {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
        if (Radio257915.this.alarmSoundEnabled == true)
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        if (Radio257915.this.shareEnabled == true)
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }

    /**
     * The pause button shows, and play hides, only when playing is true and the service is on this
     * list. Example: while the service plays another screen's list, play stays visible here.
     */
    private void updatePlayPauseButtons(final boolean playing)
        {
        final boolean playbackActive = playing && isPlaybackActive();
        if (playButton == null)
            {
            playButton = (ImageButton) findViewById(R.id.play);
            }
        if (playButton != null)
            {
            if (playbackActive)
                {
                playButton.setVisibility(View.GONE);
                }
            else
                {
                playButton.setVisibility(View.VISIBLE);
                }
            }

        if (pauseButton == null)
            {
            pauseButton = (ImageButton) findViewById(R.id.pause);
            }
        if (pauseButton != null)
            {
            if (playbackActive)
                {
                pauseButton.setVisibility(View.VISIBLE);
                }
            else
                {
                pauseButton.setVisibility(View.GONE);
                }
            }
        }

    /**
     * Refreshes title, clock and buttons from the service when it is on this list. The title is
     * fetched only when the title view was cleared by playTrack or onStop.
     */
    private void updatePlaybackUi()
        {
        if (audioService == null)
            {
            return;
            }
        if (isPlaybackActive() == false)
            {
            return;
            }
        if (audioService.hasTrack() == true)
            {
            if (trackTitleView == null)
                {
                setTrackTitle(audioService.getNowPlayingText());
                }

            final int position = audioService.getPosition();
            if (position != -1)
                {
                setCurrentTime(TimeFormatter.format(position));
                }
            else
                {
                setCurrentTime("0:00");
                }
            if (audioService.isPlaying())
                {
                if (currentTimeView != null)
                    {
                    // Removing the pending updater first keeps repeated calls from running two
                    // once-a-second loops.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        else
            {
            setCurrentTime("0:00");
            }

        updatePlayPauseButtons(audioService.isPlaying());
        }

    /**
     * A device without a TelephonyManager is counted as having a phone; only PHONE_TYPE_NONE
     * counts as no phone.
     */
    private boolean hasPhone()
        {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

    /**
     * Reads the player type preference, binds the audio and cache services if needed, registers
     * the three local receivers once, and refreshes the controls from whatever state is already
     * known.
     */
    @Override
    protected void onStart()
        {
        super.onStart();
        this.playbackSource = PodcastPreferences.getPlayerType(this);

        if (bound == false
            && bindStarted == false)
            {
            bindStarted = true; // so we won't call if more than once
            final Intent serviceIntent =
                new Intent("com.mivorio.dev665279.app975260.audio.action.START", null, Radio257915.this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
            // Binding with START and player type 3 lets the service start for this screen; its
            // connection callback sets bound.
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        if (!cacheBound)
            {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            }
        if (audioServiceReceiver == null)
            {
            final IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.mivorio.dev665279.app975260.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                {
                localBroadcastManager.registerReceiver(audioServiceReceiver, receiverFilter);
                }
            }

        if (setRingtoneReceiver == null)
            {
            final IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
            receiverFilter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, receiverFilter);
                }
            }

        if (playlistManagerReceiver == null)
            {
            final IntentFilter receiverFilter = new IntentFilter(
                "com.mivorio.dev665279.app975260.Radio257915.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiverFilter.addAction("com.mivorio.dev665279.app975260.Radio257915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction("com.mivorio.dev665279.app975260.Radio257915.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction("com.mivorio.dev665279.app975260.Radio257915.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilter.addAction("com.mivorio.dev665279.app975260.Radio257915.PlaylistManager.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, receiverFilter);
                }
            }

        updatePlaybackUi();
        }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
        {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
        }

    @Override
    protected void onResume()
        {
        super.onResume();
        }

    /**
     * The list position and current track are saved on each pause so updateAdapter can scroll back
     * to them.
     */
    @Override
    protected void onPause()
        {
        super.onPause();
        savePlaylistState();
        configChanging = false;
        }

    /**
     * Only expandable playlists react: a last status of EXPANDED re-expands from resources, and
     * SAVED reloads the file if it is no older than 86,400,000 ms (one day). Other statuses change
     * nothing.
     */
    @Override
    protected void onRestart()
        {
        super.onRestart();
        if (playlistExpandable)
            {
            AdManager.refresh();
            final PlaylistStatus status = Radio257915_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                {
                refreshPlaylist();
                return;
                }
            if (status == PlaylistStatus.SAVED)
                {
                loadPlaylist(86400000L);
                }
            }
        }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
        {
        super.onRestoreInstanceState(savedInstanceState);
        }

    private String statusText;

    /**
     * Stores the track-info dialog contents, refresh flags, expandability and the title text under
     * the keys onCreate reads. The scroll offset is taken from the live dialog only while it is
     * showing.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState)
        {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
            {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
            }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo
            && trackInfoView != null)
            {
            final View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
                {
                trackInfoScrollY = sv.getScrollY();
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
     * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
     * cancels the cache sync, unbinds both services, unregisters the receivers and stops the clock
     * animations. The cleared fields let the next onStart bind and register again.
     */
    @Override
    protected void onStop()
        {
        super.onStop();

        if (playlistExpandable == true)
            {
            boolean playlistManagerActive = Radio257915_PlaylistManager.isSavingOrExpanding(this);
            if (playlistManagerActive != true)
                {
                savePlaylist();
                }
            }

        if (cacheSyncTask != null)
            {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
            }
        if (bound)
            {
            unbindService(playerConnection);
            bound = false;
            // bindStarted is cleared with bound so that the next onStart issues a new bind.
            bindStarted = false;
            }
        if (cacheBound)
            {
            unbindService(cacheConnection);
            cacheBound = false;
            }

        if (audioServiceReceiver != null)
            {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
            }

        if (setRingtoneReceiver != null)
            {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
            }

        if (playlistManagerReceiver != null)
            {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
            }

        if (blinker != null)
            {
            blinker.stop();
            if (currentTimeView != null)
                {
                currentTimeView.setVisibility(View.VISIBLE);
                }
            }
        if (currentTimeView != null)
            {
            currentTimeView.removeCallbacks(progressUpdater);
            }
        // The title view and seek bar are dropped and looked up again on next use.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        }

    @Override
    protected boolean getHandleCustomWindowColor()
        {
        return false;
        }

    /**
     * -1 means no swatch colour; the controls background is tinted only when a colour is given.
     */
    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int primaryTextColor)
        {
        if (primaryColor != -1)
            {
            toolbarSwatch = primaryColor;

            final LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null)
                {
                ll.setBackgroundColor(toolbarSwatch);
                }
            }

        applyToolbarTheme(primaryTextColor);
        }

    /**
     * A text colour of -1 means take it from the toolbar theme attribute, if one resolves; the
     * accent colour is derived from the same theme. The text colour then tints the play, pause and
     * stop icons and both text views.
     */
    private void applyToolbarTheme(final int primaryTextColor)
        {
        if (primaryTextColor == -1)
            {
            final int ttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (ttr != 0)
                {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, ttr));
                }
            }
        else
            {
            textColor = primaryTextColor;
            }

        accentColor = textColor;
        final int ttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (ttr != 0)
            {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, ttr), textColor);
            }

        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
            }

        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
            }

        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            {
            titleView.setTextColor(textColor);
            }

        final TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            {
            timeView.setTextColor(textColor);
            }

        final ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
            {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
            }
        }

    @Override
    protected void onUserLeaveHint()
        {
        }

    @Override
    public void onDelayedAdLoad()
        {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
        {
        return super.onPrepareOptionsMenu(menu);
        }

    /**
     * Builds "radio_event" from the lower-cased type name.
     */
    private static String getAnalyticsEvent()
        {
        return "Radio".toLowerCase() + "_event";
        }

    @Override
    public String[] getParentClassNamesArray()
        {
        return getResources().getStringArray(R.array.activity_000_classes);
        }

    @Override
    protected void setContentView()
        {
        setContentView(R.layout.audio_main);
        }

    @Override
    protected String getActivityTypeForAnalytics()
        {
        return "Radio";
        }

    @Override
    protected String getActivityTitleForAnalytics()
        {
        return getString(R.string.Radio257915_activity_title);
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
    protected boolean isParentReachable()
        {
        return Radio257915.activityHelper.isReachable(this, "material");
        }

    /**
     * Request code 50 comes back from the write-settings screen. If writing is now allowed and a
     * request is pending it resumes the ringtone flow, otherwise the pending request is dropped;
     * every result is still passed to the base class.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
        {
        switch (requestCode)
            {
            case 50:
                if (canWriteSettings())
                    {
                    if (permissionRequestType != -1
                        && permissionRequestTrack != -1)
                        {
                        setRingtoneWithPermission(permissionRequestType, permissionRequestTrack);
                        }
                    }
                else
                    {
                    permissionRequestType = -1;
                    permissionRequestTrack = -1;
                    }
                break;
            }
        super.onActivityResult(requestCode, resultCode, data);
        }

    /**
     * Request codes 1 to 3 are the ringtone types used by setRingtoneWithPermission, and the
     * stored track gives the row. An empty result array, as when the request is interrupted, does
     * nothing. The pending request is cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults)
        {
        switch (requestCode)
            {
            case 1:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                    }
                break;
            case 2:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                    }
                break;
            case 3:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                    }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        permissionRequestType = -1;
        permissionRequestTrack = -1;
        }

    /**
     * May run from a background callback, so the dialog work is posted to the UI handler. It
     * closes the progress dialog, fills the fields from the item and any stream info, and opens
     * dialog 2.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo trackInfo)
        {
        trackInfoTask = null;
        pendingTrackItem = null;

        final Handler handler = uiHandler;
        if (handler != null)
            {
            final Runnable postAction = new Runnable()
                {
                @Override
                public void run()
                    {
                    removeDialog(3);
                    // The empty marker is compared by identity with StreamInfo.empty(), so only
                    // that exact object or null counts as no information.
                    if (trackInfo == null || trackInfo == StreamInfo.empty())
                        {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                        }
                    else
                        {
                        // With info, the stream text follows the title after a blank line. The
                        // stream section lists status, listeners as current and unique, peak,
                        // maximum and bitrate, one per line.
                        final String newLine = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0)
                            {
                            trackInfoTitle = audioItem.title + newLine + newLine + trackInfo.getSongTitle();
                            }
                        else
                            {
                            trackInfoTitle = audioItem.title;
                            }
                        trackInfoShoutcast = getString(
                            trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + newLine + getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                            trackInfo.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners,
                            trackInfo.peakListeners) + newLine + getString(R.string.metadata_max_listeners,
                            trackInfo.maxListeners) + newLine + getString(R.string.metadata_bitrate,
                            trackInfo.bitrate);
                        }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(audioItem.uri);
                    }
                };
            handler.post(postAction);
            }
    }

    /**
     * Created while the activity is constructed, so posts run on that thread's looper; callbacks
     * use it to reach the dialogs.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Dialog 2 fills its sections from the saved fields. Dialog 3 starts the fetch for
     * pendingTrackItem: stream info for live streams, tag reading for assets and remote files.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
        {
        super.onPrepareDialog(id, dialog);
        switch (id)
            {
            case 2:
                {
                // Each section's heading, line and text are shown only when its field is
                // non-empty; the title falls back to the no-title string.
                if (!showingTrackInfo
                    || trackInfoView == null)
                    {
                    break;
                    }
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                    {
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                    if (headingView != null)
                        {
                        headingView.setVisibility(View.VISIBLE);
                        }
                    if (lineView != null)
                        {
                        lineView.setVisibility(View.VISIBLE);
                        }
                    if (tv != null)
                        {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                        }
                    }
                else
                    {
                    if (headingView != null)
                        {
                        headingView.setVisibility(View.GONE);
                        }
                    if (lineView != null)
                        {
                        lineView.setVisibility(View.GONE);
                        }
                    if (tv != null)
                        {
                        tv.setVisibility(View.GONE);
                        }
                    }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                    if (headingView != null)
                        {
                        headingView.setVisibility(View.VISIBLE);
                        }
                    if (lineView != null)
                        {
                        lineView.setVisibility(View.VISIBLE);
                        }
                    if (tv != null)
                        {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                        }
                    }
                else
                    {
                    if (headingView != null)
                        {
                        headingView.setVisibility(View.GONE);
                        }
                    if (lineView != null)
                        {
                        lineView.setVisibility(View.GONE);
                        }
                    if (tv != null)
                        {
                        tv.setVisibility(View.GONE);
                        }
                    }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                    if (headingView != null)
                        {
                        headingView.setVisibility(View.VISIBLE);
                        }
                    if (lineView != null)
                        {
                        lineView.setVisibility(View.VISIBLE);
                        }
                    if (tv != null)
                        {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                        }
                    }
                else
                    {
                    if (headingView != null)
                        {
                        headingView.setVisibility(View.GONE);
                        }
                    if (lineView != null)
                        {
                        lineView.setVisibility(View.GONE);
                        }
                    if (tv != null)
                        {
                        tv.setVisibility(View.GONE);
                        }
                    }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                    if (headingView != null)
                        {
                        headingView.setVisibility(View.VISIBLE);
                        }
                    if (lineView != null)
                        {
                        lineView.setVisibility(View.VISIBLE);
                        }
                    if (tv != null)
                        {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                        }
                    }
                else
                    {
                    if (headingView != null)
                        {
                        headingView.setVisibility(View.GONE);
                        }
                    if (lineView != null)
                        {
                        lineView.setVisibility(View.GONE);
                        }
                    if (tv != null)
                        {
                        tv.setVisibility(View.GONE);
                        }
                    }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                    if (headingView != null)
                        {
                        headingView.setVisibility(View.VISIBLE);
                        }
                    if (lineView != null)
                        {
                        lineView.setVisibility(View.VISIBLE);
                        }
                    if (tv != null)
                        {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null)
                            {
                            // Scrolling is posted so that it runs after the new text is laid out;
                            // an earlier scroll could be cut short by the old content height.
                            sv.post(new Runnable()
                                {
                                @Override
                                public void run()
                                    {
                                    sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                else
                    {
                    if (headingView != null)
                        {
                        headingView.setVisibility(View.GONE);
                        }
                    if (lineView != null)
                        {
                        lineView.setVisibility(View.GONE);
                        }
                    if (tv != null)
                        {
                        tv.setVisibility(View.GONE);
                        }
                    }
            }
            break;
            case 3:
                {
                final AudioItem audioItem = pendingTrackItem;
                // With no pending item the progress dialog has nothing to wait for, so its removal
                // is posted, since the dialog is still being prepared.
                if (audioItem == null)
                    {
                    final Handler handler = uiHandler;
                    if (handler != null)
                        {
                        handler.post(new Runnable()
                            {
                            @Override
                            public void run()
                                {
                                removeDialog(3);
                                }
                            });
                        }
                    return;
                    }

                if (audioItem.type.isLiveStream())
                    {
                    // A live stream whose URL equals lastBadHtml skips the stream-info request and
                    // shows the item's own data.
                    if (hasNewHtml(audioItem.uri))
                        {
                        pendingTrackItem = audioItem;
                        final TrackInfoCallback streamListener = new TrackInfoCallback()
                            {
                            @Override
                            public void onInfoReady(final StreamInfo trackInfo)
                                {
                                showTrackInfo(audioItem, trackInfo);
                                }

                            @Override
                            public void onError(final String error)
                                {
                                showTrackInfo(audioItem, StreamInfo.empty());
                                }
                            };
                        final StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { audioItem.uri });
                        return;
                        }
                    showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                    }

                pendingTrackItem = audioItem;
                final TrackInfoCallback tagListener = new TrackInfoCallback()
                    {
                    @Override
                    public void onInfoReady(final StreamInfo tags)
                        {
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        final Handler handler = uiHandler;
                        if (handler != null)
                            {
                            handler.post(new Runnable()
                                {
                                @Override
                                public void run()
                                    {
                                    removeDialog(3);
                                    // A null result from the error path falls back to the item's
                                    // own title, album, artist and year; an empty tag title also
                                    // falls back to the item's title.
                                    trackInfoTitle = tags != null && tags.title.length() > 0 ? tags.title : audioItem.title;
                                    trackInfoAlbum = tags != null ? tags.album : audioItem.album;
                                    trackInfoArtist = tags != null ? tags.artist : audioItem.artist;
                                    trackInfoYear = tags != null ? tags.year : audioItem.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                    }
                                });
                            }
                        }

                    @Override
                    public void onError(final String error)
                        {
                        onInfoReady(null);
                        }
                    };
                if (audioItem.isAsset())
                    {
                    final MetadataTask assetTask = new MetadataTask(tagListener);
                    trackInfoTask = assetTask;
                    try
                        {
                        String assetPath = audioItem.uri;

                        // Asset paths are relative to the playlist folder when it is set. Example:
                        // folder "radio" and uri "a.mp3" open "radio/a.mp3".
                        final String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && "".equals(folder) == false)
                            {
                            assetPath = folder + "/" + assetPath;
                            }
                        final AssetFileDescriptor afd = getAssets().openFd(assetPath);
                        assetTask.execute(new AssetFileDescriptor[] { afd });
                        }
                    catch (final IOException e)
                        {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        final Handler handler = uiHandler;
                        if (handler != null)
                            {
                            handler.post(new Runnable()
                                {
                                @Override
                                public void run()
                                    {
                                    removeDialog(3);
                                    showTrackInfo(audioItem, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    return;
                    }
                final RemoteInfoTask remoteTask = new RemoteInfoTask(tagListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[] { audioItem.uri });
                } break;
            default:
                break;
            }
        }

    @Override
    protected Dialog onCreateDialog(final int id)
        {
        switch (id)
            {
            // The inflated view is kept in a field because onPrepareDialog and onSaveInstanceState
            // read from it; OK or cancel clears showingTrackInfo so it is not restored.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which)
                                {
                                showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                            @Override
                            public void onCancel(final DialogInterface dialog)
                                {
                                showingTrackInfo = false;
                                }
                            })
                        .create();
            case 3:
                final ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the running fetch and removes the dialog, so the next
                // showDialog(3) builds and prepares it afresh for the new item.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                        {
                        if (trackInfoTask != null)
                            {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                            }
                        }
                    });
                return pd;
            default:
                return super.onCreateDialog(id);
            }
        }

    /**
     * A running fetch is cancelled so that its callback does not open dialogs after the activity
     * is gone.
     */
    @Override
    protected void onDestroy()
        {
        if (trackInfoTask != null)
            {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            }
        pendingTrackItem = null;


        audioService = null;
        super.onDestroy();
        }

    /**
     * One listener serves both OK and Cancel and tells them apart by button id; a dismissal goes
     * to the cancel listener.
     */
    private void showConfirmDialog(final String message,
        final DialogInterface.OnClickListener onClickListener,
        final DialogInterface.OnCancelListener onCancelListener)
        {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
        }

    /**
     * Null or empty messages are ignored; one Toast is kept and its text replaced, so repeated
     * taps update a single toast.
     */
    private void showToast(final String message)
        {
        if (message != null && message.length() > 0)
            {
            if (toast == null)
                {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
            if (toast != null)
                {
                toast.setText(message);
                toast.show();
                }
            }
        }

    /**
     * Applies the mode to the service and the local playlist, then saves its name under
     * REPEAT_MODE; the optional message is shown as a toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode,
        final String message)
        {
        if (audioService != null)
            {
            audioService.setRepeatMode(repeatMode);
            }
        if (playlist != null)
            {
            playlist.repeatMode = repeatMode;
            }
        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
            {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
                {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
                }
            }
        if (message != null && message.length() > 0)
            {
            showToast(message);
            }
        }

    /**
     * The mode is set on both the local list and the service's list object, since the two may be
     * different instances, and saved under PLAYLIST_MODE, which getShuffleMode reads first.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode,
        final String message)
        {
        if (playlist != null)
            {
            playlist.shuffleMode = shuffleMode;
            }
        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            {
            servicePlaylist.shuffleMode = shuffleMode;
            }
        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
            {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
                {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
                }
            }
        if (message != null && message.length() > 0)
            {
            showToast(message);
            }
        }

    /**
     * Row index from the launch intent to play once ready; -1 means none.
     */
    private int autoPlayTrack = -1;

    // Hands a freshly loaded playlist to the audio service, keeping the playing track selected
    private void syncServicePlaylist(final Playlist newPlaylist)
        {
        // Without a bound service or a new list nothing happens. If the service has no list, the
        // new one is simply handed over.
        if (audioService != null && newPlaylist != null)
            {
            final Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
                {
                Playlist.ensureInitialized();
                // Callers have already stored the new list in the playlist field, so this compares
                // the service's list with the new one. A list that is not even isSameAs the new
                // one is left in the service untouched.
                if (!currentPlaylist.matches(playlist))
                    {
                    if (!currentPlaylist.isSameAs(newPlaylist))
                        {
                        return;
                        }
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise that item is searched for in the new list by identity, then
                    // by URI. Example: the playing URI moved from row 4 to row 6 after expansion,
                    // so row 6 becomes current.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem()))
                        {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                            {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                                }
                            }
                        else
                            {
                            index = -1;
                            }
                        }
                    if (newPlaylist.isValidIndex(index))
                        {
                        newPlaylist.setCurrentIndex(index);
                        }
                    }
                // The new list takes over the service's playback state so the rows show the same
                // play state as before.
                newPlaylist.playbackState = audioService.getState();
                }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
            }
        }

    @Override
    public void onBackPressed()
        {
        super.onBackPressed();
        }

    /**
     * False for a null URL or one equal to lastBadHtml; onPrepareDialog uses it to decide whether
     * to fetch stream info.
     */
    private boolean hasNewHtml(final String url)
        {
        return url != null && !url.equals(lastBadHtml);
        }
    }
