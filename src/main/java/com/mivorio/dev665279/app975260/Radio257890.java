/*
 * Drives a radio playlist screen: it shows the tracks of one playlist in a RecyclerView, plays
 * them through a bound AudioService, and tracks downloads through a bound AudioCacheService.
 * onCreate either builds the playlist straight from resource arrays or asks
 * Radio257890_PlaylistManager to load or expand it. The manager answers with a local broadcast
 * that replaces the playlist field and the adapter's data. onStart binds both services and
 * registers three local receivers, and onStop unbinds and unregisters them. The player connection
 * reconciles this playlist with the service's and may start a track once both are ready, while
 * AudioServiceReceiver keeps the control bar in step with the player's state broadcasts.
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

public class Radio257890 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one helper serves every instance of this activity; isParentReachable passes it
     * this activity and the "material" key.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Toolbar bar colour from onToolbarSwatchReady; it is stored only when the swatch supplies a
     * value other than -1, and then painted behind the music_controls bar.
     */
    private int barColor;
    /**
     * -1 until onCreate resolves the default through AppInfo; it supplies the app name in
     * share text.
     */
    int appNameId = -1;
    /**
     * Last text handed to setTrackTitle, kept even while the title view is missing. It is saved as
     * "StatusText" and re-applied in onCreate, and the Stopped and NOW_PLAYING_TEXT_CHANGED
     * handling compare it with no_track before blanking the title.
     */
    private String statusText;
    /**
     * Request code of a ringtone action waiting on a permission step: 1 ringtone, 2 notification,
     * 3 alarm, or -1 when nothing waits. It is always set or cleared together with
     * pendingRequestArg, since onRequestPermissionsResult and onActivityResult need both to resume
     * the action.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist row the pending action applies to, or -1. It is a row index, not a ringtone type;
     * the type is chosen again from pendingRequestCode when the action resumes.
     */
    private int pendingRequestArg = -1;
    /**
     * Reloaded from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Replaced by applyThemeColor, which onCreate calls with -1 and onToolbarSwatchReady calls
     * with the swatch text colour; it tints play, pause, stop, the title and the elapsed time.
     */
    private int themeColor = -536870913;
    /**
     * Derived from themeColor through the toolbar theme in applyThemeColor; when no toolbar theme
     * resolves it stays equal to themeColor.
     */
    private int accentColor = -536870913;
    /**
     * Player service from the binder, set in playerConnection and nulled only in onDestroy.
     * onServiceDisconnected and onStop clear serviceBound but keep this reference, so code paths
     * test this field for null rather than serviceBound.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true when the connection arrives; serviceBinding turns true as soon as
     * bindService is issued. onStart binds only when both are false, and onStop clears both after
     * unbinding, so onStart issues at most one bind per start and stop pair.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * True between the cache connection arriving and onStop or a disconnect;
     * PlaylistManagerReceiver starts a cache sync only while it is set.
     */
    private boolean cacheBound;
    /**
     * Context-menu switches. With these initial values and no other assignment in this class, the
     * ringtone, notification and alarm entries are never added to the track menu; only share is
     * offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Read by onCreateOptionsMenu: true keeps the share action and pins it to the toolbar, false
     * removes it from the menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * Visibility the blinker applies on its next tick; it flips after each tick, so successive
     * ticks alternate VISIBLE and INVISIBLE.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor while the activity is built, so it posts to the
     * main thread; showTrackInfo and onPrepareDialog use it to run dialog work from task callbacks
     * and to defer dialog removal.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured near the end of onCreate.
     */
    private int rotation = -1;
    /**
     * Row from the launching intent's "AutoPlayTrack" extra, read only on a fresh start. Whichever
     * of onServiceConnected and updateAdapter first has both a playlist and the service consumes
     * it and resets it to -1, so the row is started at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Looked up once in onCreate; later code reads its adapter directly, which is null before
     * updateAdapter and a PlaylistAdapter afterwards.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Playlist shown on this screen. It is built in onCreate or replaced from
     * Radio257890_PlaylistManager.getLoadedPlaylist on LOADED and EXPANDED broadcasts, and
     * onServiceConnected swaps in the service's own instance when isSameAs matches, so both sides
     * can end up sharing one object.
     */
    private Playlist playlist;
    /**
     * Whether the resource arrays need the manager to expand them; decided through
     * Playlist.isExpandable, saved as "PlaylistIsExpandable", and it gates onRestart's reload and
     * onStop's save.
     */
    private boolean playlistExpandable;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on a fresh launch that did not come from a notification; once a playlist and the service
     * are both present, row 0 is started if the service is free, then the flag is cleared.
     */
    private boolean autoStartPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Connection for AudioService. On connect it refreshes the control bar, then reconciles this
     * screen's playlist with the service's and runs any pending auto-start.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is a ServiceBinder holding a reference to the service; get() can yield
            // null, which is why the later steps test audioService again.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            // A service already paused on this playlist restarts the blinking time label, matching
            // what the Paused broadcast does.
            if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Both must exist; otherwise the pending auto-start waits for updateAdapter, which
            // repeats the same start rule once the playlist arrives.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service already holds a list with items. If it is the same playlist,
                    // this screen adopts the service's instance so cursor and state are shared; a
                    // different playlist is left with the service untouched.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Starting is allowed only if the service is stopped, or paused on a different
                // playlist. Example: paused on this same playlist gives false, so the paused track
                // is left as it is; paused on another list gives true.
                boolean mayStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit row takes priority over the generic auto-start: both flags are
                // cleared and the return skips the row 0 branch even when mayStart was false.
                if (autoPlayTrack >= 0) {
                    if (mayStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStartPending = false;
                    return;
                }
                if (autoStartPending) {
                    if (mayStart) {
                        playTrack(0);
                    }
                    autoStartPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    /**
     * Connection for AudioCacheService. Once connected it points the service at its cache files
     * and starts a sync, since CacheSyncTask finds nothing to check while audioCacheService is
     * null.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio257890_cache.dat");
            // startCacheSync replaces any sync started earlier, so the check now runs against the
            // connected cache service.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // The cache service reference itself is kept; isCachedFilePresent and the context-menu
            // groups test audioCacheService, not cacheBound.
            cacheBound = false;
            cacheLoadTask = null;
        }
    };
    private CacheLoader cacheLoadTask;
    /**
     * At most one sync is kept here: startCacheSync cancels the previous task before replacing it,
     * and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Each receiver field is non-null exactly while registered: onStart creates and registers it,
     * onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Refresh animation wanted. startRefreshAnimation leaves it true only when there was no menu
     * item yet, and onCreateOptionsMenu then starts the animation; it is saved as
     * "StartProgressWhenActionReady".
     */
    private boolean progressActive;
    /**
     * Whether the options menu keeps the refresh item; true for an expandable playlist and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Refresh item while needRefreshAction holds, otherwise null; the animation helpers expand or
     * collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Control views are looked up lazily with findViewById and cached.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Besides caching the view, a null here tells updateNowPlaying to rewrite the title from the
     * service; playTrack and onStop null it to force that rewrite.
     */
    private TextView trackTitleView;
    /**
     * Toggles the time label between VISIBLE and INVISIBLE on each tick. INVISIBLE keeps
     * the view's space, so the control bar does not shift while paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Ticks are skipped until the time view has been found.
            if (currentTimeView != null) {
                TextView textView;
                int i;
                if (blinkVisible) {
                    textView = currentTimeView;
                    i = View.VISIBLE;
                } else {
                    textView = currentTimeView;
                    i = View.INVISIBLE;
                }
                textView.setVisibility(i);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Track-info dialog state. All of it goes into the saved bundle and back in onCreate, so an
     * open info dialog survives recreation with its text and scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. showTrackInfo and a
     * cancelled fetch null it; while non-null it is saved as "GettingTrackInfo", and onCreate
     * treats a restored value as a fetch in progress.
     */
    AudioItem pendingItem;
    /**
     * Running info task, cancelled by the progress dialog's cancel listener and by onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * URI for which isNewHtml answers false; restored from and saved under "LastBad7Html".
     * volatile makes a write from any thread visible to the next read.
     */
    volatile String lastBadHtml;
    /**
     * Updates the seek bar and elapsed time once a second. Each run reposts itself only while the
     * service reports playing, so the ticking stops on its own after pause or stop;
     * updateNowPlaying starts it and onStop removes it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the label then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The repost uses the seek bar when one exists, otherwise the time view below.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and removed
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev665279.app975260.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Answers the storage permission request started by saveAudioWithPermission. Request codes 1,
     * 2 and 3 map to ringtone, notification and alarm types, and a grant resumes setRingtone with
     * the stored row. Example: code 2 granted for row 5 calls setRingtone(5, TYPE_NOTIFICATION). A
     * denial or an empty result array, as with an interrupted request, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int arg;
        int type;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    arg = pendingRequestArg;
                    type = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(arg, type);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    arg = pendingRequestArg;
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(arg, type);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    arg = pendingRequestArg;
                    type = RingtoneManager.TYPE_ALARM;
                    setRingtone(arg, type);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared on every path, including codes handled by super.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
        } else {
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu contextMenu, int selectedRowIndex) {
        if (playlist != null && playlist.isValidIndex(selectedRowIndex)) {
            AudioItem item = playlist.getItem(selectedRowIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Group 6 opens the track-info flow; it is offered only when the row resolves to
                // an item.
                contextMenu.add(6, selectedRowIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone also needs telephony, the same condition setRingtone enforces.
            if (ringtoneAllowed && isPhoneCapable()) {
                contextMenu.add(1, selectedRowIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(2, selectedRowIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(3, selectedRowIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, selectedRowIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared helper whether this activity's parent can be reached under the "material"
     * key.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Candidate parent activity class names, read from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257890_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Builds the share line: the title, then whichever of artist, album and year are present, in
     * that order, inside parentheses. The URI follows when isRemote() allows it. Example:
     * title "Song", artist "A", year "1999" and no album give "Song (A, 1999)". Without a title,
     * only the URI is used. A null item, or one with neither title nor URI, gives an empty
     * argument. The result always goes through listening_to.
     */
    private String buildListeningText(AudioItem audioItem) {
        String details;
        // text stays empty for a null item and is still formatted through listening_to at the end.
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                details = title;
                if (hasArtist || hasAlbum || hasYear) {
                    details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    details = details + ")";
                }
                text = details;
                // A remote item gets its URI appended after a space. Example: "Song (A, 1999)"
                // with a remote URI u becomes "Song (A, 1999) u".
                if (audioItem.isRemote()) {
                    if (details.length() > 0) {
                        details = details + " ";
                    }
                    text = details + audioItem.uri;
                }
            } else {
                // Without a title the URI is used whether or not the item is remote; a null or
                // empty URI leaves text empty.
                String uri = audioItem.uri;
                text = "";
                if (uri != null) {
                    text = "";
                    if (uri.length() > 0) {
                        text = audioItem.uri;
                    }
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks Radio257890_PlaylistManager to load the saved playlist JSON, passing maxAge in
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
     * on NOT_LOADED the receiver falls back to refreshPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257890.PlaylistManager.action.LOAD", null, this, Radio257890_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257890_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Final step of the track-info flow, called from task callbacks or directly. It clears the
     * pending task and item at once, then on the main thread swaps progress dialog 3 for info
     * dialog 2 filled from audioItem and streamInfo.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        pendingTask = null;
        pendingItem = null;
        // The work goes through the handler so the dialog calls run on the main thread whichever
        // thread delivered the result.
        final Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog dismisses the progress dialog and drops its cached instance.
                    removeDialog(3);
                    String shoutcastText;
                    // null, StreamInfo.empty() and a non-stream item all mean no stream details. Only
                    // the title is set, and the server section stays blank, so onPrepareDialog hides it.
                    if (streamInfo == null || streamInfo == StreamInfo.empty() || !audioItem.type.isLiveStream()) {
                        trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    } else {
                        // Sections are joined with the platform line separator; a non-empty song
                        // title is added below the station title after a blank line.
                        String lineSeparator = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Five lines: online or offline from a non-zero or zero status, then
                        // current and unique listeners, peak, maximum and bitrate, each formatted
                        // from its string resource. Example: status 1 with bitrate 128 yields the
                        // online line first and the bitrate value 128 last.
                        shoutcastText = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)}) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(streamInfo.peakListeners)}) + lineSeparator
                                + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(streamInfo.maxListeners)}) + lineSeparator
                                + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(streamInfo.bitrate)});
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year come from a file's tags; a stream or no result leaves
                    // them blank, so those sections are hidden in the dialog.
                    trackInfoArtist = streamInfo != null ? streamInfo.artist : "";
                    trackInfoAlbum = streamInfo != null ? streamInfo.album : "";
                    trackInfoYear = streamInfo != null ? streamInfo.year : "";
                    trackInfoDescription = audioItem.description;
                    // A fresh dialog starts at the top; onSaveInstanceState overwrites this from
                    // the live scroll view only while the dialog is shown.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // view only while it is true.
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the order to this playlist and to the service's playlist separately, since they can
     * be different objects. The enum name is then stored under PLAYLIST_MODE with a synchronous
     * commit. A non-empty message is shown as a toast.
     */
    private void setPlayOrder(Playlist.ShuffleMode shuffleMode, String message) {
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
        SharedPreferences audioPrefs = getAudioPrefs();
        if (audioPrefs != null) {
            SharedPreferences.Editor edit = audioPrefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Like setPlayOrder, but the service receives the mode through setRepeatMode instead of
     * through its playlist object, and the name is stored under REPEAT_MODE. A null or empty
     * message shows no toast, which the options-menu items rely on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        AudioService audioService = this.audioService;
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences audioPrefs = getAudioPrefs();
        if (audioPrefs != null) {
            SharedPreferences.Editor edit = audioPrefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by its which argument; the
     * cancel listener covers a dismissal that presses neither button, such as back, so every exit
     * reaches one of them.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and this screen's
     * playlist is the service's. Example: the service playing another playlist still shows play
     * here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        ImageButton imageButton = playButton;
        if (imageButton != null) {
            if (showPause) {
                imageButton.setVisibility(View.GONE);
            } else {
                imageButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        ImageButton imageButton2 = pauseButton;
        if (imageButton2 != null) {
            if (showPause) {
                imageButton2.setVisibility(View.VISIBLE);
            } else {
                imageButton2.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null URI or one equal to lastBadHtml, true otherwise; onPrepareDialog skips the
     * stream query when it is false.
     */
    private boolean isNewHtml(String url) {
        if (url == null) {
            return false;
        }
        if (url.equals(lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Resolves the cache file name to a path through the cache service and checks the disk. False
     * before the cache service connects and for a null or empty name. Called from CacheSyncTask's
     * background thread.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Checks the cache records of the playlist's items against the files on disk, in place of a
     * check that is still running.
     */
    private void startCacheSync() {
        // cancel(true) also requests an interrupt; the old task's loops stop at their next
        // isCancelled check, and it reaches onCancelled rather than onPostExecute, so no redraw
        // follows.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        // owner must be set before execute, since doInBackground reads the playlist and both
        // services through it.
        this.cacheSyncTask.owner = this;
        this.cacheSyncTask.execute();
    }

    /**
     * Second permission stage for ringtone actions, after write-settings access. The code and row
     * are stored first because a permission request finishes later in onRequestPermissionsResult.
     * With storage access already granted the action runs at once; otherwise a rationale dialog or
     * a direct request follows. Example: code 3, row 5, granted gives setRingtone(5, TYPE_ALARM)
     * and clears the pair.
     */
    private void saveAudioWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRequestArg = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // BUTTON_POSITIVE: request the permission under the recorded
                            // code and keep the pending pair for onRequestPermissionsResult. The
                            // negative button or any other value drops the pair.
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode equals requestCode here, so the result
                                // returns under a code onRequestPermissionsResult maps.
                                ActivityCompat.requestPermissions(Radio257890.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                            default:
                                break;
                        }
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
            } else {
                // No rationale needed: request straight away, keeping the pending pair for the
                // result callback.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * First stage when the app may not modify system settings. On OK the system write-settings
     * screen opens for this package under request code 50, and onActivityResult resumes with
     * saveAudioWithPermission if access was granted; any other exit clears the pending pair.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRequestArg = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                Intent intent;
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI opens the settings page scoped to this app.
                        intent.setData(Uri.parse("package:com.mivorio.dev665279.app975260"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        });
    }

    /**
     * One Toast instance is created on first use and reused, its text replaced on each call; null
     * or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            Toast toast = this.toast;
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * color -1 means take the text colour of the toolbar_theme attribute; if that theme does not
     * resolve, themeColor keeps its earlier value. The accent is derived from the result, and
     * themeColor tints the play, pause and stop icons with SRC_IN plus the title and elapsed-time
     * texts.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        accentColor = themeColor;
        int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), themeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * trackIndex is a playlist row and ringtoneType a ringtone type: 1 ringtone, 2 notification,
     * 4 alarm. A long toast refuses the request when external storage is not mounted, there is no
     * playlist, or the row does not resolve. It is also refused for a live stream, or for a
     * ringtone on a device without telephony. Otherwise SetRingtoneService gets the item, the
     * playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        String str = "mounted";
        String externalStorageState = Environment.getExternalStorageState();
        if (str.equals(externalStorageState)) {
            if (this.playlist != null) {
                // An index outside the playlist is treated like a row with no item, giving the
                // could-not-get-item toast.
                AudioItem audioItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    // Live streams are refused before the telephony check runs.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the time view up on first use; without one in the layout the text is dropped.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        TextView textView = currentTimeView;
        if (textView != null) {
            textView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor, then hands the whole playlist to the service and starts row index.
     * The item is read from the adapter, so a row the adapter cannot resolve plays nothing even
     * though the cursor has already moved. Nothing starts while audioService is null.
     */
    private void playTrack(int index) {
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // A missing adapter leaves audioItem null, so nothing starts.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem audioItem = null;
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(index);
        }
        if (audioItem != null) {
            AudioService audioService = this.audioService;
            if (audioService != null) {
                // The whole playlist goes to the service and the row travels in TRACK_INDEX, so
                // the service starts that row of the list it just received.
                audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                this.audioService.setAutoPlay(false);
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes updateNowPlaying rewrite the title from the
                // service.
                this.trackTitleView = null;
                // When not yet bound, the play intent itself is used to bind and the connection
                // callback then calls updateNowPlaying; when bound, the screen refreshes right
                // away.
                if (!this.serviceBound) {
                    this.serviceBinding = true;
                    bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * statusText is recorded before the view lookup, so the text is kept for saving even if the
     * view is missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        TextView textView = trackTitleView;
        if (textView != null) {
            textView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name, e.g. TYPE_ALARM to alarm_sound; any type
     * other than ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * Builds "radio_event" from the activity type name.
     */
    private static String getEventName() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Radio".toLowerCase());
        stringBuilder.append("_event");
        return stringBuilder.toString();
    }

    /**
     * Rebuilds the playlist from resource arrays through the manager's EXPAND action, with
     * SAVE_AFTER_EXPANDING set. A playlist carrying path, id, shuffle order and repeat OFF is
     * placed with setLoadedPlaylist before the intent is sent. The result arrives as
     * PLAYLIST_EXPANDED, whose handler stops the refresh animation started here.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257890.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257890_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio257890/radio_playlist_975260_665279_257890";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is the playlist id, the same id onCreate gives the resource-built
        // playlist.
        builder.id = getClass().getName();
        Playlist playlist = builder.build();
        Radio257890_PlaylistManager.setLoadedPlaylist(playlist);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257890_track_files);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257890_track_titles);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257890_track_descriptions);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257890_track_types);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257890_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Installs the playlist in the list: the adapter is created on the first call and only fed the
     * new playlist later. It then scrolls to the "listIndex" saved by savePosition and, with a
     * playlist and service both present, runs the pending auto-start with the same start rule as
     * onServiceConnected.
     */
    private void updateAdapter() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257890));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            // getPreferences is this activity's own preferences file, separate from the shared
            // audio preferences of getAudioPrefs.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int i = preferences.getInt("listIndex", 0);
                LinearLayoutManager linearLayoutManager = layoutManager;
                if (linearLayoutManager != null) {
                    linearLayoutManager.scrollToPosition(i);
                }
            }
            if (playlist != null && audioService != null) {
                // autoPlayTrack wins over autoStartPending; the early return below skips the
                // reset, and the flag is already false on that path.
                if (autoPlayTrack >= 0) {
                    boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (!autoStartPending) {
                    return;
                } else {
                    boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                        playTrack(0);
                    }
                }
                autoStartPending = false;
            }
        }
    }

    /**
     * Preferences file shared under the AudioActivity name; it holds PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev665279.app975260.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of precedence: the stored PLAYLIST_MODE, then this playlist's order, then the
     * service's, then SEQUENTIAL. Example: nothing stored and no playlist but a connected service
     * in SHUFFLE gives SHUFFLE. A stored name that is not a ShuffleMode constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        SharedPreferences audioPrefs = getAudioPrefs();
        String storedMode = audioPrefs != null ? audioPrefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (mode == null) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            AudioService audioService = this.audioService;
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row under "listIndex", using 0 when no row is fully visible,
     * plus the playlist's playback state and current index. Nothing is stored until the layout
     * manager exists.
     */
    private void savePosition() {
        LinearLayoutManager linearLayoutManager = layoutManager;
        if (linearLayoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the service and the playlist both exist and isSameAs says they are the same
     * playlist; most control paths ask this before touching the service.
     */
    private boolean isCurrentPlaylistActive() {
        return (this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist())) ? false : true;
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); earlier versions need no runtime grant, so
     * true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is treated as
     * capable.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Expands the refresh item's action view when the menu exists; without it the request is
     * remembered in progressActive and replayed by onCreateOptionsMenu. Example: refreshPlaylist
     * running before the menu is built leaves progressActive true.
     */
    private void startRefreshAnimation() {
        MenuItem menuItem = this.refreshMenuItem;
        boolean pending = true;
        if (menuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(menuItem);
            pending = false;
        }
        progressActive = pending;
    }

    /**
     * Collapses the action view if the item exists and always clears the remembered request.
     */
    private void stopRefreshAnimation() {
        MenuItem menuItem = this.refreshMenuItem;
        if (menuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(menuItem);
        }
        this.progressActive = false;
    }

    /**
     * Refreshes the control bar only while this screen's playlist is the service's. The title is
     * written only when the cached title view is null, and the once-a-second ticker is removed
     * before being reposted so at most one copy is queued on the time view.
     */
    private void updateNowPlaying() {
        if (this.audioService != null && isCurrentPlaylistActive()) {
            if (this.audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && currentTimeView != null) {
                    this.currentTimeView.removeCallbacks(this.progressRunnable);
                    this.currentTimeView.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            // Buttons follow the service in both branches, including when it has no track.
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The current playlist is handed to the manager through its static slot before the SAVE intent
     * goes out; the reply is PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257890.PlaylistManager.action.SAVE", null, this, Radio257890_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257890_playlist.json");
        Radio257890_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    // Moves the service onto the given playlist, keeping the position of the track it is playing.
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                // The receivers set this.playlist to newPlaylist before calling, so a match means
                // the service already holds the new list: the cursor step is skipped and only the
                // state is copied. Otherwise the service must hold a list isSameAs the new one, or
                // it is left alone.
                if (!current.matches(this.playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the service's index if the item there is the one it is playing;
                    // otherwise find that item in the new list, first through indexOf, then by
                    // URI. Example: the playing track moved from row 4 to row 2 gives index 2. No
                    // match leaves -1 and the cursor untouched.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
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
            // Also reached when the service had no playlist, which then receives the new one with
            // no cursor or state change.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    saveAudioWithPermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control bar clicks. Play, pause and stop send the matching action to the bound service;
     * previous and next go to the service only when it plays this playlist, otherwise they just
     * move this playlist's cursor and redraw rows without starting playback. Shuffle and repeat
     * cycle modes with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            String message;
            Intent intent;
            int id = view.getId();
            Playlist.ShuffleMode mode;
            if (id == R.id.play) {
                // Without a bound service the play click does nothing. The current index is sent,
                // or 0 with no playlist.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent2 = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentTrack = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent2.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", currentTrack);
                    intent2.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                    startService(intent2);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isCurrentPlaylistActive guarantees audioService is non-null here.
                if (isCurrentPlaylistActive()) {
                    intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(intent);
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                // Reached only with no playlist.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(intent);
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Toggles from the effective order of getPlayOrder, so a stored preference decides
                // even before the playlist exists.
                if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                setPlayOrder(mode, message);
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with OFF assumed when
                // there is no playlist. Example: ALL_TRACKS becomes OFF with the repeat_is_off
                // toast.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        break;
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        break;
                    default:
                        return;
                }
                setRepeatMode(repeatMode, message);
            }
        }
    }

    /**
     * The item id is the row index set in onCreateTrackMenu, and -1 goes to super. Groups 1
     * to 3 need write-settings access, then storage permission, before setRingtone runs. Branches
     * that break reach the analytics calls at the end; the rest return true directly. Unknown
     * groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            Intent intent;
            AudioItem item;
            // Group ids 1 to 6 match those added in onCreateTrackMenu; groups 11 to 19 cover
            // downloads, cache records and playback of a row.
            switch (menuItem.getGroupId()) {
                case 1:
                    // Example: a ringtone request for row 5 without write-settings access goes to
                    // requestWriteSettings(1, 5); with it, straight to saveAudioWithPermission(1,
                    // 5).
                    if (this.ringtoneAllowed) {
                        if (canWriteSettings()) {
                            saveAudioWithPermission(1, itemId);
                        } else {
                            requestWriteSettings(1, itemId);
                        }
                    }
                    return true;
                case 2:
                    if (this.notificationAllowed) {
                        if (canWriteSettings()) {
                            saveAudioWithPermission(2, itemId);
                        } else {
                            requestWriteSettings(2, itemId);
                        }
                    }
                    return true;
                case 3:
                    if (this.alarmAllowed) {
                        if (canWriteSettings()) {
                            saveAudioWithPermission(3, itemId);
                        } else {
                            requestWriteSettings(3, itemId);
                        }
                    }
                    return true;
                case 4:
                    if (this.shareAllowed) {
                        if (this.playlist != null) {
                            item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String buildListeningText = buildListeningText(item);
                                if (buildListeningText.length() == 0) {
                                    buildListeningText = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appNameId)});
                                }
                                // Plain-text ACTION_SEND lets the user pick any app that accepts
                                // shared text.
                                Intent intent2 = new Intent("android.intent.action.SEND");
                                intent2.setType("text/plain");
                                intent2.putExtra("android.intent.extra.TEXT", buildListeningText);
                                intent = intent2;
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                case 6:
                    if (this.playlist != null) {
                        item = this.playlist.getItem(itemId);
                        if (item != null) {
                            item.type.isLiveStream();
                            // Group 6 only records the item and opens progress dialog 3;
                            // onPrepareDialog for that dialog starts the actual fetch.
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    return true;
                case 11:
                    if (this.playlist != null) {
                        item = this.playlist.getItem(itemId);
                        // Download then play: only for downloadable items that are not live
                        // streams.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Each PendingIntent gets its own code from RequestCodes.next(), since
                            // PendingIntents with equal intents and the same request code would be
                            // one and the same.
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = item.title;
                            intent = new Intent("com.mivorio.dev665279.app975260.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX", Radio257890_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", title);
                            }
                            // The play intent also carries a PendingIntent that reloads the
                            // playlist JSON through the manager.
                            Intent loadIntent = Radio257890_PlaylistManager.createLoadIntent(this, "Radio257890_playlist.json");
                            intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service queues the download with the play intent;
                                // otherwise the same request goes out as a DOWNLOAD intent with
                                // AUTOPLAY true.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.enqueueDownload(item.uri, false, true, playPendingIntent);
                                    break;
                                }
                                intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                                break;
                            }
                            // Reached only when PendingIntent.getService returned null.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;
                case 12:
                    if (this.playlist != null) {
                        item = this.playlist.getItem(itemId);
                        // Download only, with AUTOPLAY false, under the same item checks as group
                        // 11.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(item.uri);
                                return true;
                            }
                            intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                    return true;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (this.playlist != null && this.audioCacheService != null) {
                        item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.uri);
                            return true;
                        }
                    }
                    return true;
                case 14:
                case 15:
                    // Groups 14 and 15 both play the row.
                    playTrack(itemId);
                    break;
                case 16:
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service holds.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                    return true;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                    return true;
                case 18:
                    // Resets stored progress for the row. For the current track in the service's
                    // playlist the player's position is reset as well; rows are redrawn only if
                    // something was reset.
                    if (this.audioService != null && this.playlist != null) {
                        boolean updated = false;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.resetPosition();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                            }
                            updated = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                case 19:
                    // Deletes the cached file, through the bound service or by a DELETE intent to
                    // AudioCacheService.
                    if (this.playlist != null) {
                        item = this.playlist.getItem(itemId);
                        if (item != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent intent3 = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent3.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", item.uri);
                                startService(intent3);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            // Reached from group 11 after a download was requested and from groups 14 and 15.
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Local broadcast manager used by onStart and onStop for the three receivers.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257890_activity_title);
        // The control bar is a ViewStub filled with radio_controls. setInflatedId(View.NO_ID)
        // leaves the inflated root's own id in place.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflate = viewStub.inflate();
            if (inflate == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each control button is looked up once and routed to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        ImageButton imageButton = playButton;
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        imageButton = pauseButton;
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        imageButton = stopButton;
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        RecyclerView recyclerView = playlistView;
        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // so updates skip a relayout of the view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // appNameId is resolved once, for the share fallback text.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }
        boolean gettingTrackInfo;
        // Restores dialog and title state. A restored pendingItem counts as a fetch in progress,
        // which together with showingTrackInfo selects a zero max age for the playlist load below.
        if (bundle != null) {
            gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // progressActive is restored so onCreateOptionsMenu can restart an animation that was
            // running.
            progressActive = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // Only a fresh launch reads AutoPlayTrack; recreation from a bundle uses -1, so a
            // restore does not restart the row.
            autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Auto-start row 0 only on a fresh launch not opened from a notification.
        autoStartPending = bundle == null && !fromNotification;
        // With the manager idle, an expandable playlist is loaded from its saved JSON with a max
        // age of 86400000 ms (24 hours), or 0 when track info is showing or being fetched. A plain
        // playlist is built synchronously from the resource arrays and installed at once.
        if (!Radio257890_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio257890_track_types, R.array.Radio257890_track_files);
            if (this.playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio257890/radio_playlist_975260_665279_257890";
                builder = builder.fromResources(this, R.array.Radio257890_track_files, R.array.Radio257890_track_titles, R.array.Radio257890_track_descriptions, R.array.Radio257890_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlayOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                this.playlist = builder.build();
                updateAdapter();
            }
        } else {
            // The manager is already busy, so its broadcast will deliver the playlist; a fresh
            // start still decides whether the refresh item is needed, and a running expansion
            // shows the animation.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio257890_track_types, R.array.Radio257890_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio257890_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // getSystemService("window") returns the WindowManager.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyThemeColor resolve the colour from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        android.support.v7.app.AlertDialog.Builder builder;
        ProgressDialog progressDialog;
        // Dialog 2 is the track-info dialog, dialog 3 the indeterminate progress shown while info
        // is fetched; other ids go to super.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
                builder = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // OK and cancel both clear showingTrackInfo, so the saved state records
                        // the dialog as closed.
                        showingTrackInfo = false;
                    }
                });
                builder = builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running task and clears the pending item;
                        // removeDialog drops the instance so the next fetch gets a new one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                return dialog;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The refresh item exists only while needRefreshAction is set. Its
     * reference is kept for the refresh animation, and an animation requested before the menu
     * existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // Pins share to the toolbar with the share icon when shareMenuVisible, otherwise removes
        // it.
        if (shareMenuVisible) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (findItem != null) {
                    findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Replays a refresh animation requested before the menu existed.
        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels an info fetch still running and forgets the pending item and service reference.
        TrackInfoTask trackInfoTask = this.pendingTask;
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * handled records whether this method handled the item; false sends it on to super. The
     * shuffle items change the order and still pass on to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        String str;
        Intent intent;
        switch (menuItem.getItemId()) {
            // goto_current_track only shows the no_current_track toast here.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Saves the scroll position before the refresh replaces the list, so updateAdapter
                // can scroll back to it.
                savePosition();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                // Repeat items need a playlist; without one the item goes to super.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                str = "";
                // With a service that has a track, the share text is the now-playing text, unless
                // it is the no_track placeholder, plus the URI of a remote item; otherwise the
                // playlist's current item goes through buildListeningText. Example: now playing
                // "X" from a local file gives listening_to formatted with "X". An empty result
                // falls back to the app name.
                AudioService audioService = this.audioService;
                if (audioService == null || !audioService.hasTrack()) {
                    Playlist playlist = this.playlist;
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        str = buildListeningText(this.playlist.getCurrentItem());
                    }
                } else {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        str = getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (str.length() > 0) {
                            str = str + " ";
                        }
                        str = str + currentItem.uri;
                    }
                }
                String shareText = str;
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appNameId)});
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // A stop item stops the bound service and counts as handled even without one.
            case R.id.stop:
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                    break;
                }
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Position is saved on every pause, so a return restores the scroll.
        savePosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        // Fills dialog 2 from the trackInfo fields; with showingTrackInfo false the view keeps its
        // earlier contents.
        if (id == 2) {
            // Each optional section (heading, divider line, text) is GONE when its value is
            // null or empty and VISIBLE otherwise. A missing title shows track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String str = trackInfoTitle;
                    if (str == null || str.length() <= 0) {
                        str = getString(R.string.track_has_no_title);
                    }
                    textView.setText(str);
                }
                View findViewById = trackInfoView.findViewById(R.id.artist_heading);
                View findViewById2 = trackInfoView.findViewById(R.id.artist_line);
                TextView textView2 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (findViewById != null) {
                        findViewById.setVisibility(View.GONE);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                } else {
                    if (findViewById != null) {
                        findViewById.setVisibility(View.VISIBLE);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                findViewById = trackInfoView.findViewById(R.id.album_heading);
                findViewById2 = trackInfoView.findViewById(R.id.album_line);
                textView2 = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (findViewById != null) {
                        findViewById.setVisibility(View.GONE);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                } else {
                    if (findViewById != null) {
                        findViewById.setVisibility(View.VISIBLE);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(trackInfoAlbum);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                findViewById = trackInfoView.findViewById(R.id.year_heading);
                findViewById2 = trackInfoView.findViewById(R.id.year_line);
                textView2 = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (findViewById != null) {
                        findViewById.setVisibility(View.GONE);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                } else {
                    if (findViewById != null) {
                        findViewById.setVisibility(View.VISIBLE);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(trackInfoYear);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                findViewById = trackInfoView.findViewById(R.id.shoutcast_heading);
                findViewById2 = trackInfoView.findViewById(R.id.shoutcast_line);
                textView2 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (findViewById != null) {
                        findViewById.setVisibility(View.GONE);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                } else {
                    if (findViewById != null) {
                        findViewById.setVisibility(View.VISIBLE);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(trackInfoShoutcast);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                findViewById = trackInfoView.findViewById(R.id.description_heading);
                findViewById2 = trackInfoView.findViewById(R.id.description_line);
                textView2 = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (findViewById != null) {
                        findViewById.setVisibility(View.VISIBLE);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(trackInfoDescription);
                        textView2.setVisibility(View.VISIBLE);
                        // The scroll offset is applied in a posted runnable, so it runs after
                        // onPrepareDialog returns and the dialog has its new text.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (findViewById != null) {
                        findViewById.setVisibility(View.GONE);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingItem. Live streams query the stream server
            // unless isNewHtml refuses the URI, in which case the dialog switches at once with
            // StreamInfo.empty(). Other items read tags: assets through MetadataTask on an asset
            // file descriptor, anything else through RemoteInfoTask. Every outcome ends in
            // showTrackInfo.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackInfoCallback() {
                            @Override
                            public final void onInfoReady(StreamInfo streamInfo) {
                                showTrackInfo(audioItem, streamInfo);
                            }

                            @Override
                            public final void onError(String error) {
                                showTrackInfo(audioItem, StreamInfo.empty());
                            }
                        });
                        pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    pendingItem = audioItem;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public final void onInfoReady(StreamInfo streamInfo) {
                            showTrackInfo(audioItem, streamInfo);
                        }

                        @Override
                        public final void onError(String error) {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    };
                    // An asset path is prefixed with the playlist folder when one is set. Example:
                    // folder "radio" and uri "a.mp3" open "radio/a.mp3".
                    if (audioItem.isAsset()) {
                        MetadataTask metadataTask = new MetadataTask(callback);
                        pendingTask = metadataTask;
                        try {
                            String path = audioItem.uri;
                            String str2 = playlist != null ? playlist.folder : null;
                            if (!(str2 == null || "".equals(str2))) {
                                StringBuilder stringBuilder = new StringBuilder();
                                stringBuilder.append(str2);
                                stringBuilder.append("/");
                                stringBuilder.append(path);
                                path = stringBuilder.toString();
                            }
                            metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            Handler handler = this.handler;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(audioItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        pendingTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // No item to fetch: the progress dialog is removed in a posted runnable, after
                // showDialog has finished with it.
                Handler handler = this.handler;
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        // On return to an expandable playlist, ads refresh, an EXPANDED status triggers a new
        // refresh, a SAVED status reloads the JSON with a 24-hour max age, and other statuses
        // change nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus readStatus = Radio257890_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (readStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept for a configuration change; onPause clears it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // A fetch in progress is saved so onCreate treats it as still pending.
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog shows; otherwise
        // the last stored value is saved.
        if (showingTrackInfo) {
            View findViewById;
            View view = trackInfoView;
            if (view != null) {
                findViewById = view.findViewById(R.id.scrollview);
                if (findViewById != null) {
                    trackInfoScrollY = findViewById.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressActive);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds once: serviceBinding blocks a second bindService while the first is pending, and
     * onStop resets both flags. BIND_AUTO_CREATE creates the service if needed. Each local
     * receiver is registered only while its field is null. onStop unregisters and nulls them, so
     * each start and stop pair registers each receiver once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!(this.serviceBound || this.serviceBinding)) {
            this.serviceBinding = true;
            // The START action carries PLAYER_TYPE 3, the same value this class sets on the
            // service elsewhere.
            Intent intent = new Intent("com.mivorio.dev665279.app975260.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // The cache service binds whenever it is not bound; its connection starts a sync.
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            // Player broadcasts handled by AudioServiceReceiver: state, now-playing text,
            // position, track change and error.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            BroadcastReceiver broadcastReceiver = this.audioServiceReceiver;
            if (broadcastReceiver != null) {
                this.broadcastManager.registerReceiver(broadcastReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            BroadcastReceiver broadcastReceiver = this.setRingtoneReceiver;
            if (broadcastReceiver != null) {
                this.broadcastManager.registerReceiver(broadcastReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev665279.app975260.Radio257890.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev665279.app975260.Radio257890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev665279.app975260.Radio257890.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev665279.app975260.Radio257890.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev665279.app975260.Radio257890.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            BroadcastReceiver broadcastReceiver = this.playlistManagerReceiver;
            if (broadcastReceiver != null) {
                this.broadcastManager.registerReceiver(broadcastReceiver, intentFilter);
            }
        }
        // audioService is kept across onStop, so on a restart this refreshes from it before the
        // new binding connects; on the first start it is still null and this does nothing.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable playlist unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio257890_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync is cancelled before the services it reads are unbound below.
        CacheSyncTask cacheSyncTask = this.cacheSyncTask;
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The blinker stops with the time label forced visible, so a restart does not show it
        // hidden mid-blink, and the ticker is removed.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(this.progressRunnable);
        }
        // Cached title and seek views are dropped so the next start looks them up again and
        // updateNowPlaying rewrites the title.
        this.trackTitleView = null;
        this.seekBar = null;
        // Also clears progressActive.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int barColor, int textColor) {
        // -1 means no bar colour; the text colour is still applied, and applyThemeColor treats its
        // own -1 as a request to use the theme.
        if (barColor != -1) {
            this.barColor = barColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.barColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background check that brings AudioCacheService's records in line with the files on disk and
     * with the player. It returns true when any record changed, and onPostExecute then redraws the
     * rows on the main thread unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio257890 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.owner.playlist;
            boolean changed = false;
            // Nothing to do without a playlist or a connected cache service; the result is then
            // false.
            if (playlist != null && this.owner.audioCacheService != null) {
                // Queued downloads start only when NetworkState allows downloading.
                boolean unmetered = NetworkState.isDownloadAllowed();
                if (this.owner.audioService != null) {
                    boolean isActive = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
                    // currentItem is AudioItem.empty() when the service plays another list;
                    // isCurrent is only acted on together with isActive.
                    AudioItem currentItem = isActive ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.owner.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String str = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (this.owner.audioCacheService.isTracked(str)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getItem(str);
                                // A saved item stays saved only while its file exists.
                                if (cacheItem.saved) {
                                    if (!this.owner.isCachedFilePresent(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setItemSaved(str, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (this.owner.isCachedFilePresent(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setItemSaved(str, true);
                                    } else {
                                        this.owner.audioCacheService.setItemStatus(str, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (unmetered && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.owner.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isActive || !isCurrent)) {
                                    this.owner.audioCacheService.setItemStatus(str, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused; any other player state leaves it
                            // unchanged and uncounted.
                            if (isActive && isCurrent) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState newState;
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        cacheService = this.owner.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = this.owner.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = this.owner.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemStatus(str, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the saved and downloaded records are reconciled;
                    // playback states are left as they are.
                    int count = this.owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String str = item.uri;
                            if (this.owner.audioCacheService.isTracked(str)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getItem(str);
                                if (cacheItem.saved) {
                                    if (this.owner.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.owner.audioCacheService.setItemSaved(str, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (this.owner.isCachedFilePresent(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setItemSaved(str, true);
                                    } else {
                                        this.owner.audioCacheService.setItemStatus(str, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.owner.playlist != null) {
                AudioCacheService cacheService = this.owner.audioCacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // changed is always a Boolean from doInBackground.
            if (!isCancelled() && changed.booleanValue() && this.owner.playlistView != null) {
                RecyclerView.Adapter adapter = this.owner.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Mirrors player broadcasts into the control bar. Every action is ignored unless this screen's
     * playlist is the service's, so a service busy with another list leaves this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistActive()) {
                String str = "com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED";
                String str2;
                String stringExtra;
                if (str.equals(action)) {
                    stringExtra = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; valueOf throws for
                    // anything else.
                    switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                        // Preparing shows pause at once and resets the time to 0:00 with the blink
                        // stopped.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Stopped resets position and buttons, stops the blink and blanks the
                        // title, unless the title already reads no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (!(blinker == null || currentTimeView == null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing runs updateNowPlaying, which also restarts the once-a-second
                        // ticker.
                        case Playing:
                            updateNowPlaying();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows play and starts the blinking time label.
                        case Paused:
                            updatePlayPauseButtons(false);
                            BlinkTimer timer = blinker;
                            if (timer != null) {
                                timer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after any state change so each row can show the new state.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    str2 = "com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED";
                    // SEEK_POSITION defaults to 0 when absent.
                    if (str2.equals(action)) {
                        int intExtra;
                        if (seekBar != null) {
                            stringExtra = "com.mivorio.dev665279.app975260.extra.SEEK_POSITION";
                            intExtra = intent.getIntExtra(stringExtra, 0);
                            seekBar.setProgress(intExtra);
                            setCurrentTime(TimeFormatter.format(intExtra));
                        } else {
                            stringExtra = "com.mivorio.dev665279.app975260.extra.SEEK_POSITION";
                            intExtra = intent.getIntExtra(stringExtra, 0);
                            setCurrentTime(TimeFormatter.format(intExtra));
                        }
                    } else if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        // An empty text shows no_track. A non-empty text while the service is
                        // stopped and the title shows something other than no_track blanks the
                        // title instead.
                        stringExtra = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");
                        if (stringExtra == null || stringExtra.length() == 0) {
                            stringExtra = getString(R.string.no_track);
                        } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            stringExtra = "";
                        }
                        setTrackTitle(stringExtra);
                    } else if (!"com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(action)
                            && "com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action)) {
                        // TRACK_CHANGED needs no work here; an ERROR shows its message in the
                        // title when one is present.
                        str2 = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
                        if (str2 != null) {
                            setTrackTitle(str2);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles answers from Radio257890_PlaylistManager. LOADED and EXPANDED install the playlist
     * the manager holds, NOT_LOADED falls back to expanding from resources, and an ERROR_EXPANDING
     * status stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String str = "com.mivorio.dev665279.app975260.Radio257890.PlaylistManager.broadcast.PLAYLIST_LOADED";
            boolean useServicePlaylist = false;
            if (str.equals(action)) {
                // Whether the service should receive the new playlist is decided before playlist
                // is replaced: true when the service has none or holds the outgoing playlist.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    useServicePlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playOrder = getPlayOrder();
                Playlist loaded = Radio257890_PlaylistManager.getLoadedPlaylist();
                // The loaded playlist always gets repeat OFF and the current shuffle order from
                // getPlayOrder.
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    updateServicePlaylist(playlist);
                    updateAdapter();
                    // LOADED runs a cache sync when the cache service is bound, then saves the
                    // playlist again right after installing it.
                    if (cacheBound) {
                        startCacheSync();
                    }
                    savePlaylist();
                    if (useServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // A service paused on this playlist restarts the blinking time label.
                    if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev665279.app975260.Radio257890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylist();
                return;
            }
            if ("com.mivorio.dev665279.app975260.Radio257890.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    useServicePlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playOrder = getPlayOrder();
                Playlist loaded = Radio257890_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    updateServicePlaylist(playlist);
                    updateAdapter();
                    if (useServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The animation stops once the expansion answers, even when the manager held no
                // playlist.
                stopRefreshAnimation();
                return;
            }
            if (!"com.mivorio.dev665279.app975260.Radio257890.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev665279.app975260.Radio257890.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING has
                // an effect; saving and loading errors change nothing.
                String status = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }
}
