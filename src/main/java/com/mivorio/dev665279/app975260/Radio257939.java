/*
 * Runs the radio screen: it shows one playlist, drives an AudioService that plays it, and offers
 * per-track actions such as ringtone setting, sharing, stream info and downloads. onCreate either
 * builds a fixed playlist from resource arrays or asks Radio257939_PlaylistManager to load or
 * expand one, and the result comes back as local broadcasts to PlaylistManagerReceiver. onStart
 * binds AudioService and AudioCacheService and registers three receivers, and onStop undoes each
 * of these, so the playlist, audioService and audioCacheService fields are shared by the
 * connections, receivers and menu handlers only between those two calls. Track info runs in two
 * steps: showDialog(3) makes onPrepareDialog start a lookup task, and the task's result reaches
 * showTrackInfo, which swaps the progress dialog for dialog 2.
 */
package com.mivorio.dev665279.app975260;

import android.Manifest;
import android.annotation.TargetApi;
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
 * The one instance is the click listener for the player buttons and the item and menu listener for
 * the PlaylistAdapter built in updatePlaylistView, which receives this object three times.
 */
public class Radio257939
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * -1 means the app name id has not been looked up yet, and onCreate fills it once.
     */
    int appNameId = -1;

    // manages playlist
    protected RecyclerView recyclerView;
    /**
     * Kept so updatePlaylistView can scroll to the saved "listIndex" and savePlaybackState can
     * read the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    // services
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is registered in onStart only while its field is null, and onStop unregisters
     * it and sets the field back to null. A null field therefore means the receiver is not
     * registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set in onCreate. onStart and onStop use it without a null check, so both rely on onCreate
     * having run first.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Becomes true only in cacheServiceConnection.onServiceConnected, not when bindService is
     * called, and onStop unbinds only while it is true.
     */
    private boolean audioCacheBound;

    /**
     * The last text given to setTrackTitle, even if no title view was found. It is saved under
     * "StatusText", reapplied in onCreate, and compared with the no_track string when playback
     * stops.
     */
    private String statusText;
    /**
     * True when the track resource arrays need expanding by the playlist manager. It decides
     * whether onStop saves the playlist and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * True only on a first launch that did not come from a notification. updatePlaylistView and
     * onServiceConnected clear it once they have had one chance to start track 0.
     */
    private boolean autoStartPending;

    private CacheLoader cacheServiceHelper;

    // progress
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh progress that arrived before onCreateOptionsMenu
     * stored refreshMenuItem. onCreateOptionsMenu replays the request, and both showRefreshAction
     * and hideRefreshAction clear the flag.
     */
    private boolean progressStartPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved in the bundle, so a
     * rotation during expansion keeps the item.
     */
    private boolean needRefreshAction;

    // track info
    boolean showingTrackInfo;
    /**
     * Inflated once in onCreateDialog for dialog 2. updateTrackInfoViews fills it and
     * onSaveInstanceState reads its scroll offset, and both return at once while it is null.
     */
    private View trackInfoView;
    /**
     * The vertical scroll of the track-info ScrollView. It is saved on recreation, reset to 0 for
     * each new result, and applied by a posted scrollTo in updateTrackInfoViews.
     */
    int trackInfoScrollY;
    /**
     * This field and the five below hold the text of the track-info dialog, so the dialog can be
     * rebuilt after recreation from the bundle keys of the same names.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The address whose last stream-info request failed. isNewHtml compares against it so that
     * address is not queried again. It is saved and restored under
     * "LastBad7Html", which must be spelled the same in both places.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched. It is non-null only while a lookup is in flight, and
     * onSaveInstanceState writes it as "GettingTrackInfo" so onCreate can tell that a lookup was
     * cut short.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup. Cancelling the progress dialog or onDestroy cancels it, and
     * showTrackInfo or resetTrackInfo drops it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Set when the framework asks for an instance to retain across a configuration change, and
     * cleared again in onPause.
     */
    private boolean retainingInstance;

    // playlists
    private Playlist playlist;
    /**
     * Stays at its default until onToolbarSwatchReady reports a colour other than -1.
     */
    private int toolbarColor;

    // service
    private AudioService audioService;
    /**
     * The track index from the launching intent's "AutoPlayTrack" extra. It is -1 when there is
     * none, and it is cleared to -1 once it has been acted on.
     */
    private int autoPlayTrack = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another toast.
     */
    private Toast toast = null;

    /**
     * The pending ringtone request: the code field holds the menu type (1 to 3) and
     * pendingItemIndex holds the playlist position. -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Default tint until applyThemeColor, which onCreate calls, replaces both values from the
     * theme or from a forced colour.
     */
    private int iconColor = 0xdfffffff;
    private int iconColorAlt = 0xdfffffff;

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares it. isParentReachable is its only use
     * here.
     */
    private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();

    /**
     * serviceBinding is set when bindService is requested and serviceBound when the connection
     * arrives. onStart checks both so it never binds twice, and onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags decide both whether onCreateTrackMenu adds the matching entries and whether
     * onContextItemSelected acts on them, so a group id with its flag off is consumed but does
     * nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean shareVisible = true;

    // UI
    private TextView trackTitleView;
    /**
     * May be null at any time. progressUpdater and the receivers then update only the time text,
     * and onStop nulls it so it is looked up again later.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Flipped on each blinkTimer tick to alternate the time label between visible and invisible.
     */
    private boolean labelBlinkState = false;
    /**
     * Created as a field on the main thread, so every runnable posted to it runs on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    // trackInfo
    @SuppressWarnings("deprecation")
    void showTrackInfo(AudioItem audioItem, StreamInfo info) {
        // Clears the in-flight markers at once, so a recreation before the posted runnable runs
        // saves no "GettingTrackInfo" item, then does all dialog work inside the posted runnable.
        trackInfoTask = null;
        trackInfoItem = null;

        if(handler != null) {
            // Copied into finals because the anonymous Runnable below can only capture final or
            // effectively final locals.
            final AudioItem item = audioItem; // don't trust member variable
            final StreamInfo streamInfo = info; // don't trust member variable
            handler.post(new Runnable() {
                public void run() {
                    // Removing dialog 3, not just dismissing it, discards the ProgressDialog, so
                    // the next showDialog(3) builds a new one and passes through onPrepareDialog
                    // again.
                    removeDialog(3);

                    String line = System.getProperty("line.separator");
                    String shoutcast;

                    // The identity check catches the shared empty instance that onPrepareDialog
                    // passes when the address is known to fail, as well as a null result.
                    if(streamInfo == null || streamInfo == StreamInfo.empty()) {
                        // nothing from shoutcast server
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        // got results from shoutcast server
                        if(streamInfo.getSongTitle().length() > 0) {
                            // For an item titled "Jazz Radio" with a song title "Artist - Song",
                            // the text reads "Jazz Radio", a blank line, then "Artist - Song".
                            // With an empty song title only the item title remains.
                            trackInfoTitle = item.title + line + line + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines of server statistics joined by the line separator. A non-zero
                        // status reads as online, and the listener counts, peaks, maximum and
                        // bitrate are formatted into their string resources.
                        shoutcast =
                            getString((streamInfo.status != 0) ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + line +
                            getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + line +
                            getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + line +
                            getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + line +
                            getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }

                    trackInfoShoutcast = shoutcast;
                    // Stream results have no album, artist or year, so these are cleared and
                    // updateTrackInfoViews hides those three sections.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A fresh result always opens at the top of the scroll view.
                    trackInfoScrollY = 0;

                    // Set before showDialog so onPrepareDialog fills the views. It is saved in the
                    // bundle and cleared by the dialog's OK and cancel handlers.
                    showingTrackInfo = true;
                    showDialog(2);

                    // result is not used
                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected void setContentView() {
        // audio_main holds the ViewStub with id music_controls that onCreate inflates with the
        // radio controls.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // register broadcast manager
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // set toolbar title
        setToolbarTitle(R.string.Radio257939_activity_title);

        // inflate controls layout into main layout
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        // The stub is inflated with radio_controls, and NO_ID leaves the inflated root with the id
        // from its own layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) { // now empty, so hide it
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only while its field is null and is wired to onClick, which
        // tells them apart by view id.
        if (playButton == null) {
            playButton = ((ImageButton) this.findViewById(R.id.play));
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = ((ImageButton) this.findViewById(R.id.pause));
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = ((ImageButton) this.findViewById(R.id.stop));
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // There is no null check here, so audio_main must contain the recycler. setHasFixedSize
        // tells RecyclerView that changes to the adapter do not change its own size.
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // get app name id
        if(this.appNameId == -1) {
            // AppInfo.getAppNameId fills the id used as the fallback share text in
            // onContextItemSelected and onOptionsItemSelected.
            appNameId = AppInfo.getAppNameId(this);
        }

        // Becomes true when the bundle holds an item whose lookup was interrupted. Below, that
        // forces the playlist load to use an age limit of 0.
        boolean gettingTrackInfo = false;
        // Each key read here is written by onSaveInstanceState, and a spelling change on one side
        // loses that value silently.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // the item may still be retrieving the info
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.trackInfoItem != null) {
                gettingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // The default of 0 covers bundles saved while the dialog was hidden, since the key is
            // written only while it shows.
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");

            // Reapplies the saved title. setTrackTitle finds the title view itself, because the
            // field is still null here.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent i = getIntent();
        if(i != null) {
            // The extra is read only on a first creation, so a rotation does not start the
            // requested track again. A missing extra gives -1.
            this.autoPlayTrack = savedInstanceState == null ? i.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = i.getBooleanExtra("fromNotification", false);
        }
        // Example: a launcher start gives true, a start from the notification gives false, and any
        // recreation gives false.
        this.autoStartPending = (savedInstanceState == null) && !fromNotification;

        // There are three cases. With the manager idle, an expandable list is loaded through the
        // manager and a fixed list is built here. With the manager busy, the activity waits for
        // its broadcast.
        if(!Radio257939_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable =
                Playlist.isExpandable(this, R.array.Radio257939_track_types, R.array.Radio257939_track_files);

            // The load passes an age limit of 86400000 ms, which is 24 × 60 × 60 × 1000. It passes
            // 0 instead when track info was shown or still loading before recreation.
            if(this.playlistExpandable) {
                // handle progress indicator if playlist is still being expanded
                this.needRefreshAction = true; // enable showing progress

                // load playlist, get saved playlist if recently saved
                this.loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L); // 24 hours (milliseconds)
            } else {
                // just build playlist, never needs to be saved
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The path, source, modes and id match what expandPlaylist sets, and the id is the
                // class name.
                builder.path = "Radio257939/radio_playlist_975260_665279_257939";
                builder = builder.fromResources(this,
                                    R.array.Radio257939_track_files, R.array.Radio257939_track_titles,
                                    R.array.Radio257939_track_descriptions, R.array.Radio257939_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Here playlist is still null and audioService is not yet bound, so without a
                // saved "PLAYLIST_MODE" getShuffleMode falls through to SEQUENTIAL.
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = this.getClass().getName();
                this.playlist = builder.build();

                // audioService is still null in onCreate, so this only installs the adapter. The
                // auto-play step happens later in onServiceConnected.
                this.updatePlaylistView();
            }
        } else {
            // a playlist load is in progress
            if(savedInstanceState == null) {
                // On a first start these flags are worked out here. On a recreation the values
                // restored from the bundle above are kept.
                this.playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio257939_track_types, R.array.Radio257939_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // refreshMenuItem is still null at this point, so showRefreshAction only sets
            // progressStartPending, and onCreateOptionsMenu later shows the progress.
            if(Radio257939_PlaylistManager.isExpanding(this)) {
                showRefreshAction(); // show progress when intent to expand has been issued
            }
        }


        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // show content ad, if available
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation when the activity is created.
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }

        // -1 tells applyThemeColor to take the icon colour from the toolbar theme rather than from
        // a forced value.
        this.applyThemeColor(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int colorRgb, int forceTextColor) {
        // -1 means no swatch colour. The control bar then keeps its background, but
        // applyThemeColor still runs with forceTextColor.
        if (colorRgb != -1) {
            this.toolbarColor = colorRgb;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        // color player controls and links in text view
        this.applyThemeColor(forceTextColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // load content ad, if available
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle b) {
        // Every key written here has a matching read in onCreate.
        super.onSaveInstanceState(b);

        // track info
        if(this.trackInfoItem != null) {
            // Written only while a lookup is in flight. onCreate treats the presence of this key
            // as an interrupted lookup.
            b.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        b.putString("LastBad7Html", this.lastBadHtml);
        b.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows. Otherwise the
        // key is left out and onCreate falls back to 0.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                b.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        b.putString("TrackInfoTitle", this.trackInfoTitle);
        b.putString("TrackInfoAlbum", this.trackInfoAlbum);
        b.putString("TrackInfoArtist", this.trackInfoArtist);
        b.putString("TrackInfoYear", this.trackInfoYear);
        b.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        b.putString("TrackInfoDescription", this.trackInfoDescription);

        // progress indicator
        b.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
        b.putBoolean("NeedRefreshAction", this.needRefreshAction);
        b.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        // other settings
        b.putString("StatusText", this.statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set before the superclass builds the object to retain.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is checked against the manager on return. A fixed list built
        // from resources stays as it is.
        if (this.playlistExpandable){
            AdManager.refresh();

            final PlaylistStatus playlistManagerStatus =
                Radio257939_PlaylistManager.readStatus(this);

            // EXPANDED runs the expansion again and SAVED reloads with the 24-hour limit. Any
            // other status leaves the current playlist alone.
            if (playlistManagerStatus == PlaylistStatus.EXPANDED){
                this.expandPlaylist();
            } else {
                if (playlistManagerStatus == PlaylistStatus.SAVED){
                    this.loadPlaylist(86400000L);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position and the current track on every pause, so the next
        // updatePlaylistView can scroll back to it.
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The save request is skipped while the manager reports that it is already saving or
        // expanding.
        if (this.playlistExpandable
         && !Radio257939_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // The sync task is cancelled here. A new one starts when the cache service connects again
        // after the next onStart.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Both services are unbound and their flags reset, so the next onStart binds them again.
        if(this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if(this.audioCacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.audioCacheBound = false;
        }

        // The three receivers are unregistered and nulled, which lets onStart's null checks
        // register new ones.
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Stops the one-second progress loop posted on the time view by updatePlaybackUi.
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }
        // The title view is cleared so the next updatePlaybackUi rereads the now-playing text. The
        // seek bar is looked up again only by the Stopped handler.
        this.trackTitleView = null;
        this.seekBar = null;
        // Collapses the progress action and drops any pending request to show it.
        this.hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled and both markers are dropped before the superclass tears
        // the activity down.
        if (trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        // Stops the pause blinking.
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again from preferences on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // The START intent carries PLAYER_TYPE 3, the same value this class writes to
        // audioService.playerType everywhere. BIND_AUTO_CREATE creates the service if it is not
        // running.
        if (!this.serviceBound
         && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent i =
                new Intent("com.mivorio.dev665279.app975260.audio.action.START",
                           null,
                           this,
                           AudioService.class);

            i.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
            this.bindService(i, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever no connection has been reported yet.
        if (!this.audioCacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for state, now-playing text, position, track and error broadcasts from the audio
        // service, which AudioServiceReceiver handles.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter =
                new IntentFilter("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter =
                new IntentFilter("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        // Covers every outcome the playlist manager broadcasts: loaded, not loaded, saved,
        // expanded and error.
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter =
                new IntentFilter("com.mivorio.dev665279.app975260.Radio257939.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.mivorio.dev665279.app975260.Radio257939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev665279.app975260.Radio257939.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev665279.app975260.Radio257939.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev665279.app975260.Radio257939.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        // Syncs the controls. It does nothing until audioService is set, and the connection
        // callback calls it again.
        this.updatePlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * False for null and for the remembered failing address. Example: with lastBadHtml "a", uri
     * "a" gives false, "b" gives true and null gives false.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(this.lastBadHtml));
    }

    /**
     * Fills the track-info view from the trackInfo fields. Each section (heading, divider and
     * text) is hidden when its value is null or empty.
     */
    void updateTrackInfoViews() {
        // Does nothing until onCreateDialog has inflated the dialog-2 view.
        if(this.trackInfoView != null) {
            TextView t =
                (TextView)trackInfoView.findViewById(R.id.title_text);
            if(t != null) {
                // An empty or null title shows the track_has_no_title string, so the title row is
                // never hidden.
                t.setText((trackInfoTitle != null &&
                           trackInfoTitle.length() > 0) ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
            }

            View h = trackInfoView.findViewById(R.id.artist_heading);
            View vl = trackInfoView.findViewById(R.id.artist_line);
            t = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if(trackInfoArtist != null &&
               trackInfoArtist.length() > 0) {
                if(h != null) h.setVisibility(View.VISIBLE);
                if(vl != null) vl.setVisibility(View.VISIBLE);
                if(t != null) {
                    t.setText(trackInfoArtist);
                    t.setVisibility(View.VISIBLE);
                }
            } else {
                if(h != null) h.setVisibility(View.GONE);
                if(vl != null) vl.setVisibility(View.GONE);
                if(t != null) t.setVisibility(View.GONE);
            }

            h = trackInfoView.findViewById(R.id.album_heading);
            vl = trackInfoView.findViewById(R.id.album_line);
            t = (TextView)trackInfoView.findViewById(R.id.album_text);
            if(trackInfoAlbum != null &&
               trackInfoAlbum.length() > 0) {
                if(h != null) h.setVisibility(View.VISIBLE);
                if(vl != null) vl.setVisibility(View.VISIBLE);
                if(t != null) {
                    t.setText(trackInfoAlbum);
                    t.setVisibility(View.VISIBLE);
                }
            } else {
                if(h != null) h.setVisibility(View.GONE);
                if(vl != null) vl.setVisibility(View.GONE);
                if(t != null) t.setVisibility(View.GONE);
            }

            h = trackInfoView.findViewById(R.id.year_heading);
            vl = trackInfoView.findViewById(R.id.year_line);
            t = (TextView)trackInfoView.findViewById(R.id.year_text);
            if(trackInfoYear != null &&
               trackInfoYear.length() > 0) {
                if(h != null) h.setVisibility(View.VISIBLE);
                if(vl != null) vl.setVisibility(View.VISIBLE);
                if(t != null) {
                    t.setText(trackInfoYear);
                    t.setVisibility(View.VISIBLE);
                }
            } else {
                if(h != null) h.setVisibility(View.GONE);
                if(vl != null) vl.setVisibility(View.GONE);
                if(t != null) t.setVisibility(View.GONE);
            }

            h = trackInfoView.findViewById(R.id.shoutcast_heading);
            vl = trackInfoView.findViewById(R.id.shoutcast_line);
            t = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if(trackInfoShoutcast != null &&
               trackInfoShoutcast.length() > 0) {
                if(h != null) h.setVisibility(View.VISIBLE);
                if(vl != null) vl.setVisibility(View.VISIBLE);
                if(t != null) {
                    t.setText(trackInfoShoutcast);
                    t.setVisibility(View.VISIBLE);
                }
            } else {
                if(h != null) h.setVisibility(View.GONE);
                if(vl != null) vl.setVisibility(View.GONE);
                if(t != null) t.setVisibility(View.GONE);
            }

            h = trackInfoView.findViewById(R.id.description_heading);
            vl = trackInfoView.findViewById(R.id.description_line);
            t = (TextView)trackInfoView.findViewById(R.id.description_text);
            if(trackInfoDescription != null &&
               trackInfoDescription.length() > 0) {
                if(h != null) h.setVisibility(View.VISIBLE);
                if(vl != null) vl.setVisibility(View.VISIBLE);
                if(t != null) {
                    t.setText(trackInfoDescription);
                    t.setVisibility(View.VISIBLE);

                    // restore the scroll position
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    // The scroll is posted so it runs after layout has measured the new text. It
                    // is restored only in the description branch, so without a description the
                    // saved offset is not applied.
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0,
                                                    Radio257939.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if(h != null) h.setVisibility(View.GONE);
                if(vl != null) vl.setVisibility(View.GONE);
                if(t != null) t.setVisibility(View.GONE);
            }
        }
    }

    /** The lookup is over: no task runs and no item waits for its track info. */
    void resetTrackInfo() {
        // Both fields are cleared together, and a null trackInfoItem then keeps the next
        // onSaveInstanceState from writing "GettingTrackInfo".
        trackInfoTask = null;
        trackInfoItem = null;
    }

    void prepareTrackInfoDialog() {
        // Makes the next dialog open at the top, because updateTrackInfoViews scrolls to this
        // value.
        trackInfoScrollY = 0;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is refilled each time it is shown, but only while showingTrackInfo is set.
        if(id == 2) {
            if(this.showingTrackInfo) {
                updateTrackInfoViews();
            }
        } else if(id == 3) {
            final AudioItem audioItem = this.trackInfoItem; // don't trust member variable

            // Because showTrackInfo removes dialog 3, every showDialog(3) comes through here
            // again, and one lookup starts for each showing.
            if(audioItem != null) {
                // A live stream is queried over the network by StreamInfoTask. A bundled asset is
                // read by MetadataTask, and any other address goes to RemoteInfoTask.
                if(audioItem.type.isLiveStream()) {
                    // This is false only for the address whose last lookup failed. Requests for that
                    // address skip the network.
                    if(isNewHtml(audioItem.uri)) {
                        // The item is stored again, because a recreation may have saved and
                        // restored it while its task was lost.
                        this.trackInfoItem = audioItem;
                        StreamInfoTask streamInfoTask =
                            new StreamInfoTask(new Radio257939TrackDownloadListener(this, audioItem));
                        this.trackInfoTask = streamInfoTask;

                        streamInfoTask.execute(new String[] { audioItem.uri });
                    } else {
                        // the last lookup for this address failed
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    this.trackInfoItem = audioItem;

                    TrackInfoCallback trackInfoListener = new Radio257939TrackInfoLoadListener(this, audioItem);

                    if(audioItem.isAsset()) {
                        MetadataTask metadataTask = new MetadataTask(trackInfoListener);
                        this.trackInfoTask = metadataTask;

                        // need to determine full path name of file
                        try {
                            String filename = audioItem.uri;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3". A null
                            // or empty folder leaves the uri unchanged.
                            String folder = this.playlist != null ? this.playlist.folder : null;

                            // prepend folder to get full name
                            if(folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            // AssetManager.openFd throws an IOException when the asset is missing
                            // or stored compressed, which leads to the catch below.
                            metadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
                        } catch(IOException e) {
                            e.printStackTrace();
                            // On failure the markers are cleared and Radio257939ShowTrackInfoTask
                            // is posted with the item instead.
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;

                            if(handler != null) {
                                handler.post(new Radio257939ShowTrackInfoTask(this, audioItem));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
                        this.trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[] { audioItem.uri });
                    }
                }
            } else {
                // With no item to look up, TrackInfoFailureTask is posted to the handler instead.
                if(handler != null) {
                    handler.post(new TrackInfoFailureTask(this));
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track-info dialog and id 3 the progress dialog shown while a lookup runs.
        // Other ids go to the superclass.
        switch (id) {
            case 2: {
                LayoutInflater li =
                    LayoutInflater.from(this);
                // The inflated view is kept so updateTrackInfoViews can fill it and
                // onSaveInstanceState can read its scroll offset.
                this.trackInfoView =
                    li.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Both OK and cancel clear the flag, so a later recreation
                                    // does not reopen the dialog.
                                    showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                        .create();
            }
            case 3 : {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                // The lookup has no measurable progress, so the dialog shows an indeterminate
                // spinner.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the dialog interrupts the task, clears both markers and
                            // discards the dialog, but only while a task exists.
                            if(trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;

                                removeDialog(3);
                            }
                        }
                    });

                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service, and audioService can still be null if
            // get() finds nothing, which the checks below allow for.
            audioService =
                    (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;
            // Refreshing the controls straight away shows what the service is already doing before
            // the playlist is checked.
            updatePlaybackUi();

            // Reopening the screen on a paused track of this playlist starts the time label
            // blinking.
            if(Radio257939.this.audioService != null &&
               Radio257939.this.isPlayingThisPlaylist() &&
               Radio257939.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if(Radio257939.this.blinkTimer != null) {
                    Radio257939.this.blinkTimer.start();
                }
            }

            if (Radio257939.this.playlist != null && Radio257939.this.audioService != null) {
                Playlist current =
                        Radio257939.this.audioService
                                .getPlaylist();

                // An empty service takes this playlist with autoplay off, so binding alone never
                // starts sound.
                if (current == null
                        || current.size() == 0) {
                    // service hasn't loaded yet
                    Radio257939.this.audioService
                            .setPlaylist(
                                    Radio257939.this.playlist);

                    Radio257939.this.audioService
                            .playerType = 3;

                    Radio257939.this.audioService.setAutoPlay(false);
                } else {
                    // When the service already plays the same list, its instance is adopted, so
                    // the activity, adapter and service share one Playlist object and one current
                    // index.
                    if (Radio257939.this.playlist
                            .isSameAs(
                                    current)) {
                        // service is already playing this playlist, so don't init
                        Radio257939.this.playlist = current;

                        Radio257939.this.audioService
                                .playerType = 3;

                        // don't resume playing
                        Radio257939.this.audioService
                                .setAutoPlay(false);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter)Radio257939.this.recyclerView
                                        .getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                }

                // A track named by the launching intent wins over the default start at track 0.
                // Both flags are cleared so playback starts only once. playTrack hands this
                // playlist to the service even when the service held a different one. As in
                // updatePlaylistView, play starts only when the service is stopped, or paused on
                // another playlist.
                boolean mayPlay = Radio257939.this.audioService.isStopped()
                        || Radio257939.this.audioService.isPaused()
                        && !Radio257939.this.playlist.isSameAs(Radio257939.this.audioService.getPlaylist());
                // Example: launched with AutoPlayTrack 4 while the service is stopped, track 4
                // plays. If the service is playing this same list, nothing starts. In both cases
                // the request is used up.
                if (Radio257939.this.autoPlayTrack >= 0) {
                    if (mayPlay) {
                        Radio257939.this.playTrack(
                                Radio257939.this.autoPlayTrack);
                    }

                    Radio257939.this.autoPlayTrack = -1;
                    Radio257939.this.autoStartPending = false;
                } else {
                    if (Radio257939.this.autoStartPending) {
                        if (mayPlay) {
                            Radio257939.this.playTrack(0);
                        }
                        Radio257939.this.autoStartPending = false;
                    }
                }
            }
        }

        // Only serviceBound is cleared here. audioService keeps its old reference, and
        // serviceBinding stays set.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * The cache service is told which file to switch to before it is asked to load, and a sync of
     * the playlist against the cache follows.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            Radio257939.this.audioCacheService =
                    (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            Radio257939.this.audioCacheBound = true;

            // Switches the service to "audio_cache.dat" first, then requests
            // "Radio257939_cache.dat" and starts the sync.
            Radio257939.this.audioCacheService.switchFile("audio_cache.dat");

            Radio257939.this.audioCacheService.requestLoad("Radio257939_cache.dat");

            Radio257939.this.startCacheSync();
        }

        public void onServiceDisconnected(ComponentName name) {
            // unexpected disconnect?
            Radio257939.this.audioCacheBound = false;
            Radio257939.this.cacheServiceHelper = null;
        }
    };

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if(position < 0) {
            return;
        }

        this.playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id selects the action and the item id is the playlist position, as set in
     * onCreateTrackMenu. An id of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position given in onCreateTrackMenu, and the group id picks
        // the action.
        int id = item.getItemId();

        if(id == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 set a ringtone, notification sound or alarm sound, 4 shares and 6 shows
        // info. Groups 11 to 19 download, cancel, play, pause, stop, reset progress or delete a
        // cached file.
        switch(item.getGroupId()) {
            case 1:
                if(ringtoneAllowed) {
                    // From Android M on, writing system settings needs the WRITE_SETTINGS grant.
                    // Without it, the group and position are stored and the user is sent to the
                    // system screen first.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                       !canWriteSettings()) {
                        requestWriteSettingsPermission(1, id);
                    } else {
                        setAsRingtoneOrSound(1, id);
                    }
                }

                break;
            case 2:
                if(notificationSoundAllowed) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                       !canWriteSettings()) {
                        requestWriteSettingsPermission(2, id);
                    } else {
                        setAsRingtoneOrSound(2, id);
                    }
                }

                break;
            case 3:
                if(alarmSoundAllowed) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                       !canWriteSettings()) {
                        requestWriteSettingsPermission(3, id);
                    } else {
                        setAsRingtoneOrSound(3, id);
                    }
                }

                break;
            case 4:
                if(shareAllowed) {
                    // Builds a plain-text ACTION_SEND intent from describeItem. A missing item or
                    // playlist shows a toast, and no chooser opens.
                    Intent i = null;

                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(id);

                        if(audioItem != null) {
                            String text = describeItem(audioItem);

                            if(text.length() == 0) {
                                text = getString(R.string.listening_to,
                                                 AppInfo.getAppName(this, this.appNameId));
                            }

                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");

                            i.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(
                                this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }

                    if(i != null) {
                        startActivity(i);
                    }
                }

                break;
            case 6:
                if(this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(id);

                    if(audioItem != null) {
                        // result is not used
                        audioItem.type.isLiveStream();

                        // show stream information
                        this.trackInfoItem = audioItem;
                        // trackInfoItem is set first because onPrepareDialog for dialog 3 reads it
                        // to start the lookup.
                        this.showDialog(3);
                    }
                }

                break;
            case 11: {
                if(this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(id);

                    if(audioItem != null) {
                        // Download-and-play applies only to downloadable items that are not live
                        // streams.
                        if(audioItem.isDownloadable() &&
                           !audioItem.type.isLiveStream()) {
                            // generate unique request code for intents/pending intents
                            int requestCode = RequestCodes.next();

                            // RequestCodes.next() gives each PendingIntent its own code. With the
                            // same code and an equal intent, getService with flags 0 would return
                            // the existing PendingIntent with its old extras.
                            Playlist p = this.playlist;
                            String name = audioItem.title;

                            // once a download has finished, the service is asked to play the item
                            Intent playIntent =
                                    new Intent(
                                            "com.mivorio.dev665279.app975260.audio.action.PLAY",
                                            null,
                                            Radio257939.this,
                                            AudioService.class);

                            // The play intent carries the track index, player type, playlist id,
                            // manager prefix and an optional title, and it is sent once the
                            // download completes.
                            playIntent.putExtra(
                                            "com.mivorio.dev665279.app975260.extra.TRACK_INDEX",
                                            id);

                            playIntent.putExtra(
                                "com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);

                            if(p != null) {
                                playIntent.putExtra(
                                                "com.mivorio.dev665279.app975260.extra.PLAYLIST_ID",
                                                p.id);
                            }

                            playIntent.putExtra(
                                            "com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio257939_PlaylistManager.getActionPrefix());

                            if(name != null && !name.isEmpty()) {
                                playIntent.putExtra(
                                                "com.mivorio.dev665279.app975260.extra.TITLE",
                                                name);
                            }

                            // A fixed list is saved here, as the load intent reads its file.
                            if(!this.playlistExpandable) {
                                this.savePlaylist();
                            }

                            // A second PendingIntent wraps a manager load of the playlist file and
                            // travels inside the play intent, so a fixed list is saved just before
                            // this.
                            Intent playlistLoadIntent = Radio257939_PlaylistManager.createLoadIntent(
                                            Radio257939.this,
                                            "Radio257939_playlist.json");

                            playIntent.putExtra(
                                            "com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(
                                                        Radio257939.this,
                                                        RequestCodes.next(),
                                                        playlistLoadIntent,
                                                        0));

                            // Uses requestCode from above, while the nested load intent took its
                            // own code.
                            PendingIntent pendingIntent =
                                    PendingIntent.getService(
                                            this,
                                            requestCode,
                                            playIntent,
                                            0);

                            if(pendingIntent != null) {
                                // A bound cache service queues the download directly. Otherwise a
                                // DOWNLOAD intent with AUTOPLAY true and the same PendingIntent
                                // starts the service.
                                if(this.audioCacheService != null) {
                                    this.audioCacheService.
                                            enqueueDownload(
                                                    audioItem.uri,
                                                    /* continueOnError? */ false,
                                                    true,
                                                    pendingIntent);
                                } else {
                                    // begin downloading, send pending intent when download finishes
                                    Intent downloadIntent =
                                            new Intent(
                                                    "com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);

                                    downloadIntent.putExtra(
                                                    "com.mivorio.dev665279.app975260.extra.FROM_URI",
                                                    audioItem.uri);

                                    downloadIntent.putExtra(
                                                    "com.mivorio.dev665279.app975260.extra.AUTOPLAY",
                                                    true);

                                    downloadIntent.putExtra(
                                                    "com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT",
                                                    pendingIntent);

                                    this.startService(downloadIntent);
                                }

                                this.getEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(
                                    Radio257939.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }

                break;
            }
            case 12:
                if(this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(id);

                    if(audioItem != null) {
                        if(audioItem.isDownloadable() &&
                           !audioItem.type.isLiveStream()) {
                            // begin downloading
                            if(this.audioCacheService != null) {
                                // Group 12 downloads without playing, through the bound service or
                                // a DOWNLOAD intent with AUTOPLAY false.
                                this.audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent downloadIntent =
                                        new Intent(
                                                "com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);

                                downloadIntent.putExtra(
                                                "com.mivorio.dev665279.app975260.extra.FROM_URI",
                                                audioItem.uri);

                                downloadIntent.putExtra(
                                                "com.mivorio.dev665279.app975260.extra.AUTOPLAY",
                                                false);

                                this.startService(downloadIntent);
                            }
                        }
                    }
                }

                break;
            case 13:
                // A download can be cancelled only through a bound cache service. With none bound,
                // the entry does nothing.
                if(this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(id);

                    if(audioItem != null) {
                        // cancel ongoing download
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            case 14:
            case 15:
                // Groups 14 and 15 both play the chosen position.
                this.playTrack(id);

                this.getEventName();
                this.getActivityTitleForAnalytics();

                break;
            case 16:
                // Pause and stop act only when this position is the current track of the playlist
                // the service holds.
                if(this.audioService != null &&
                   this.playlist != null &&
                   this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                   this.playlist.isCurrentIndex(id)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);

                    Intent pauseIntent =
                        new Intent(
                            this.audioService.getPauseAction(),
                            null,
                            this,
                            this.audioService.getClass());

                    this.startService(pauseIntent);
                }

                break;
            case 17:
                if(this.audioService != null &&
                   this.playlist != null &&
                   this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                   this.playlist.isCurrentIndex(id)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);

                    Intent stopIntent =
                        new Intent(
                            this.audioService.getStopAction(),
                            null,
                            this,
                            this.audioService.getClass());

                    this.startService(stopIntent);
                }

                break;
            case 18: {
                if(this.audioService != null &&
                   this.playlist != null) {
                    // Example: resetting the playing track rewinds the service and zeroes its
                    // cached progress. Resetting another track only zeroes its cached progress,
                    // and only when the cache service is bound.
                    boolean isCurrentItem =
                            this.playlist.isSameAs(
                                    this.audioService.getPlaylist()) &&
                                this.playlist.isCurrentIndex(id);

                    boolean updateAdapter = false;

                    if (isCurrentItem) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);

                        this.audioService.resetPosition();
                        updateAdapter = true;

                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(
                                    this.playlist.getUri(id),
                                    0);
                        }
                    } else {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(id),
                                                     0);
                            updateAdapter = true;
                        }
                    }

                    // Rows are redrawn only when one of the branches above changed something.
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(updateAdapter && adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                break;
            }
            case 19:
                if(this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(id);
                    if(audioItem != null) {
                        // delete file (downloaded or otherwise), then update state and item view
                        if(this.audioCacheService != null) {
                            // Deletes through the bound cache service or, when none is bound,
                            // through a DELETE intent to AudioCacheService.
                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                                "com.mivorio.dev665279.app975260.AudioCache.action.DELETE", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);

                            intent.putExtra(
                                            "com.mivorio.dev665279.app975260.extra.FROM_URI",
                                            audioItem.uri);

                            this.startService(intent);
                        }
                    }
                }

                break;
            default:
                // Unknown groups go to the superclass. Every case above returns true, even when a
                // guard skipped its action.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    private static String getEventName() {
        // Lower-casing "Radio" gives "radio", so this returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257939_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
        // PlaylistManagerReceiver handles.
        Intent loadIntent = new Intent(
                                "com.mivorio.dev665279.app975260.Radio257939.PlaylistManager.action.LOAD",
                                null,
                                this,
                                Radio257939_PlaylistManager.class);

        loadIntent.putExtra(
                        "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
                        "Radio257939_playlist.json");

        loadIntent.putExtra(
                        "com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);

        // The result arrives as a broadcast, so this method returns before the playlist has
        // changed.
        this.startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent(
                                "com.mivorio.dev665279.app975260.Radio257939.PlaylistManager.action.SAVE",
                                null,
                                this,
                                Radio257939_PlaylistManager.class);

        saveIntent.putExtra(
                        "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
                        "Radio257939_playlist.json");

        // The playlist must be handed to the manager before the SAVE intent starts, because the
        // service takes it from there.
        Radio257939_PlaylistManager.setCurrentPlaylist(
                this.playlist);

        this.startService(saveIntent);
    }

    private void expandPlaylist() {
        // Builds an empty playlist with the same metadata as the fixed build in onCreate and
        // passes the resource arrays by id, so the manager fills the tracks and then saves them.
        Intent saveIntent =
            new Intent(
                "com.mivorio.dev665279.app975260.Radio257939.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Radio257939_PlaylistManager.class);

        // No fromResources call here, so the tracks come from the arrays the manager expands.
        final Playlist.PlaylistBuilder builder
            = new Playlist.PlaylistBuilder(this);

        builder.path = "Radio257939/radio_playlist_975260_665279_257939";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();

        final Playlist playlist = builder.build();

        Radio257939_PlaylistManager.setCurrentPlaylist(
            playlist);

        saveIntent.putExtra(
                        "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Radio257939_track_files);

        saveIntent.putExtra(
                        "com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Radio257939_track_titles);

        saveIntent.putExtra(
                        "com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Radio257939_track_descriptions);

        saveIntent.putExtra(
                        "com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Radio257939_track_types);

        saveIntent.putExtra(
                        "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
                        "Radio257939_playlist.json");

        // Asks the manager to write the expanded list to the playlist file once expansion
        // finishes.
        saveIntent.putExtra(
                        "com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);

        this.startService(saveIntent);
        // Shows progress now. PLAYLIST_EXPANDED, or an ERROR with status ERROR_EXPANDING, hides it
        // again.
        this.showRefreshAction();
    }

    private void updatePlaylistView() {
        // updatePlaylistView can be reached from broadcasts, so it checks for the recycler first.
        if(recyclerView == null) {
            // view hasn't been created yet
            return;
        }

        // The adapter is created once, with this activity as its three listeners, and later loads
        // only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    this.playlist,
                    R.layout.audio_list_row_radio257939));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Scrolls to the "listIndex" that savePlaybackState stored, or to 0 if none is stored.
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

        // play the requested track if we aren't already playing
        if(this.playlist != null && this.audioService != null) {
            // Uses the same rule as onServiceConnected: play starts when the service is stopped,
            // or paused on a different playlist.
            if (this.autoPlayTrack >= 0) {
                boolean sameList =
                        this.playlist.isSameAs(
                                this.audioService.getPlaylist());

                if (this.audioService.isStopped()
                        || this.audioService.isPaused() && !sameList) {
                    // if stopped or current track is from a different playlist
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                if (this.autoStartPending) {
                    // if we aren't playing, play now
                    boolean sameList =
                            this.playlist.isSameAs(
                                    this.audioService.getPlaylist());

                    if (this.audioService.isStopped()
                            || this.audioService.isPaused() && !sameList) {
                        // if stopped or current track is from a different playlist
                        this.playTrack(0);
                    }
                } else {
                    // With no pending request, the method returns here and leaves the flags
                    // untouched.
                    return;
                }
            }

            // Reached after either branch, so one attempt uses up the first-launch auto start.
            this.autoStartPending = false;
        }
    }

    /**
     * A shared file separate from this activity's getPreferences file. It holds the shuffle and
     * repeat mode names.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev665279.app975260.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The order is the saved preference, then the local playlist's mode, then the service's, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        String savedMode = this.getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            // Enum.valueOf throws IllegalArgumentException for a stored name that matches no
            // constant.
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }

            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    // repeat mode always starts out off
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The mode is written to both the local and the service's Playlist objects, so each one
        // shuffles the same way.
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // commit writes synchronously, so the next getShuffleMode already reads the new
                // mode.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service gets the mode through its setter, and the local playlist and the preferences
        // are updated directly.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    // hands the loaded playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist loaded) {
        // When the service holds a playlist, the loaded list takes over its current track and
        // playback state. The list is then handed to the service.
        if (this.audioService != null && loaded != null) {
            Playlist current = this.audioService.getPlaylist();

            if (current != null) {
                Playlist.ensureInitialized();

                // A service list that neither matches this playlist nor is the same as the loaded
                // one is left alone, and the method returns without handing over.
                if (!current.matches(this.playlist)) {
                    if (!current.isSameAs(loaded)) {
                        return;
                    }

                    int index = current.getCurrentIndex();

                    // Example: the service list's index is -1. The service's current item is then
                    // looked up in the loaded list, first as an item and then by uri, and found at
                    // 5. Index 5 becomes current.
                    if (index == -1
                            || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = loaded.indexOf(currentItem);

                            if (index == -1) {
                                index = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // The index is applied only when the loaded list accepts it as valid.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied so the new list shows the same playing or
                // paused state.
                loaded.playbackState = this.audioService.getState();
            }

            // Also reached when the service held no playlist. In that case the loaded list is
            // handed over with no index or state copied.
            this.audioService.setPlaylist(loaded);
            this.audioService.playerType = 3;
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds this same playlist, whether it is playing, paused or
        // stopped.
        return (this.audioService != null &&
                this.playlist != null &&
                this.playlist.isSameAs(this.audioService.getPlaylist()));
    }

    private void playTrack(int index) {
        // The local index is set first, even when the service is missing and nothing plays.
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        // The item is taken from the adapter's playlist, so an index the adapter cannot resolve
        // means nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if(adapter != null) {
            audioItem = adapter.getItem(index);
        }

        // The whole playlist goes to the service before the PLAY intent, so the index in the
        // intent refers to this list.
        if(audioItem != null &&
           this.audioService != null) {
            this.audioService.setPlaylist(
                    this.playlist);

            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);

            Intent playIntent = new Intent(
                                    this.audioService.getPlayAction(),
                                    null,
                                    this,
                                    this.audioService.getClass());

            playIntent.putExtra(
                    "com.mivorio.dev665279.app975260.extra.TRACK_INDEX",
                    index);

            this.startService(playIntent);

            // Clearing the view field makes updatePlaybackUi reread the now-playing text for the
            // new track.
            this.trackTitleView = null;

            // If the connection was lost, the play intent is reused to bind again, and the
            // connection callback then refreshes the controls.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(
                        playIntent,
                        this.audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }
    }

    private void showRefreshAction() {
        // Expanding the refresh item's action view shows the progress. Without the item, the
        // request waits in progressStartPending.
        if(this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressStartPending = false;
        } else {
            // waiting until options menu is ready
            this.progressStartPending = true;
        }
    }

    private void hideRefreshAction() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressStartPending = false;
    }

    private void updatePlaybackUi() {
        // Does nothing unless the service holds this playlist.
        if (this.audioService != null
         && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                // The title is reread only while no title view is cached, that is after onStop or
                // playTrack.
                if (this.trackTitleView == null) {
                    this.setTrackTitle(
                            this.audioService.getNowPlayingText());
                }

                // A position of -1 shows "0:00", and any other value goes through TimeFormatter.
                int v = this.audioService.getPosition();
                if (v != -1) {
                    this.setTimeText(TimeFormatter.format(v));
                } else {
                    this.setTimeText("0:00");
                }

                if (this.audioService.isPlaying()
                 && this.currentTimeView != null) {
                    // Removing before posting keeps at most one progress update pending on this
                    // view.
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private Runnable progressUpdater = new Runnable() {
        public void run() {
            // Runs once a second while the service plays and reschedules itself on the seek bar,
            // or on the time view when there is no seek bar. The loop stops as soon as playback
            // stops.
            if(Radio257939.this.audioService != null) {
                if(Radio257939.this.seekBar != null) {
                    int position = Radio257939.this.audioService.getPosition();

                    if (position != -1) {
                        // runs on main thread
                        Radio257939.this.seekBar.setProgress(position);

                        Radio257939.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        // A position of -1 is passed to the seek bar as is. ProgressBar clamps
                        // values below its minimum.
                        Radio257939.this.seekBar.setProgress(position);
                        Radio257939.this.setTimeText("0:00");
                    }

                    // Rescheduling only while playing means a pause or stop ends the loop without
                    // any explicit removal.
                    if(Radio257939.this.audioService.isPlaying()) {
                        Radio257939.this.seekBar.postDelayed(Radio257939.this.progressUpdater, 1000);
                    }
                } else {
                    int position = Radio257939.this.audioService.getPosition();
                    if (position != -1) {
                        Radio257939.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio257939.this.setTimeText("0:00");
                    }

                    if(Radio257939.this.audioService.isPlaying()) {
                        Radio257939.this.currentTimeView.postDelayed(Radio257939.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void savePlaybackState() {
        // Saves the first fully visible row, the playback state name and the current track index
        // to this activity's own preferences.
        if(this.layoutManager != null) {
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, so 0
            // is saved instead.
            if(firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);

                    if(this.playlist != null) {
                        editor.putString("playerState",
                                         this.playlist.playbackState.name());

                        editor.putInt("currentTrack",
                                      this.playlist.getCurrentIndex());
                    }

                    editor.commit();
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
     * Receives the manager's results. A loaded or expanded list replaces the local playlist, keeps
     * the user's modes and is synced to the service, the view and the cache.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev665279.app975260.Radio257939.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced, because afterwards this.playlist
                // would be the loaded list and the comparison would test the new list against the
                // service's.
                boolean updateService = Radio257939.this.audioService != null
                        && (Radio257939.this.audioService.getPlaylist() == null
                            || Radio257939.this.audioService.getPlaylist().isSameAs(Radio257939.this.playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio257939.this.getShuffleMode();
                Playlist loaded = Radio257939_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    // The repeat mode is reset to OFF and the shuffle mode to the saved one, so a
                    // loaded file cannot bring back other modes.
                    Radio257939.this.playlist = loaded;
                    Radio257939.this.playlist.repeatMode = repeatMode;
                    Radio257939.this.playlist.shuffleMode = shuffleMode;
                    Radio257939.this.syncServicePlaylist(Radio257939.this.playlist);
                    Radio257939.this.updatePlaylistView();
                    if (Radio257939.this.audioCacheBound) {
                        Radio257939.this.startCacheSync();
                    }
                    // Writes the loaded list back through the manager, with its modes just
                    // applied.
                    Radio257939.this.savePlaylist();

                    if (updateService) {
                        Radio257939.this.audioService.setPlaylist(Radio257939.this.playlist);
                        Radio257939.this.audioService.playerType = 3;
                    }

                    Radio257939.this.updatePlaybackUi();

                    if (Radio257939.this.audioService != null
                            && Radio257939.this.isPlayingThisPlaylist()
                            && Radio257939.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Radio257939.this.blinkTimer != null) {
                            Radio257939.this.blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev665279.app975260.Radio257939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was usable, so the playlist is built from the resource arrays
                // instead.
                Radio257939.this.expandPlaylist();
            } else if ("com.mivorio.dev665279.app975260.Radio257939.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, but without starting a cache sync or saving,
                // since the expand request already asked the manager to save.
                boolean updateService = Radio257939.this.audioService != null
                        && (Radio257939.this.audioService.getPlaylist() == null
                            || Radio257939.this.audioService.getPlaylist().isSameAs(Radio257939.this.playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio257939.this.getShuffleMode();
                Playlist expanded = Radio257939_PlaylistManager.getCurrentPlaylist();

                if (expanded != null) {
                    Radio257939.this.playlist = expanded;
                    Radio257939.this.playlist.repeatMode = repeatMode;
                    Radio257939.this.playlist.shuffleMode = shuffleMode;
                    Radio257939.this.syncServicePlaylist(Radio257939.this.playlist);
                    Radio257939.this.updatePlaylistView();

                    if (updateService) {
                        Radio257939.this.audioService.setPlaylist(Radio257939.this.playlist);
                        Radio257939.this.audioService.playerType = 3;
                    }
                }

                // Hides the progress even when no playlist came back.
                Radio257939.this.hideRefreshAction();
            } else if (!"com.mivorio.dev665279.app975260.Radio257939.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev665279.app975260.Radio257939.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The first test excludes PLAYLIST_SAVED, so this branch runs only for ERROR. A
                // saved broadcast needs no handling.
                String status = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // Enum.valueOf throws for an unknown status name. Only ERROR_EXPANDING hides
                    // the progress.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Radio257939.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Each tick flips the time label between visible and invisible. Every path that stops the
     * timer here then sets the label visible, so it is never left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if(Radio257939.this.currentTimeView != null) {
                Radio257939.this.currentTimeView.setVisibility(Radio257939.this.labelBlinkState ? View.VISIBLE : View.INVISIBLE);
                Radio257939.this.labelBlinkState = !Radio257939.this.labelBlinkState;
            }
        }
    });

    /**
     * Updates the controls from the audio service's broadcasts, but only while the service holds
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // ignore if it's some other playlist
            if(!Radio257939.this.isPlayingThisPlaylist()) {
                // isPlayingThisPlaylist also fails while audioService is null, so broadcasts that
                // arrive before binding are dropped.
                return;
            }

            if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action)) {
                String stateString =
                    intent.getStringExtra(
                        "com.mivorio.dev665279.app975260.extra.STATE");

                intent.getIntExtra(
                        "com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws NullPointerException for a missing extra and
                // IllegalArgumentException for an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch(state) {
                    // While preparing, the pause button shows at once, blinking stops, and the
                    // position resets to 0.
                    case Preparing: {
                        if (Radio257939.this.audioService != null) {
                            Radio257939.this.setTrackTitle(
                                    Radio257939.this.audioService.getNowPlayingText());
                        }

                        Radio257939.this.updatePlayPauseButtons(true);

                        if(Radio257939.this.blinkTimer != null) {
                            if (Radio257939.this.currentTimeView != null) {
                                Radio257939.this.blinkTimer.stop();
                                Radio257939.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (Radio257939.this.seekBar != null) {
                            Radio257939.this.seekBar.setProgress(0);
                        }

                        Radio257939.this.setTimeText("0:00");

                        break;
                    }
                    case Playing:{
                        // updatePlaybackUi restarts the one-second progress loop for the new
                        // playing state.
                        Radio257939.this.updatePlaybackUi();
                        Radio257939.this.updatePlayPauseButtons(true);

                        if(Radio257939.this.blinkTimer != null) {
                            if (Radio257939.this.currentTimeView != null) {
                                Radio257939.this.blinkTimer.stop();
                                Radio257939.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;
                    }
                    case Paused: {
                        // On pause the play button returns and the time label starts blinking.
                        Radio257939.this.updatePlayPauseButtons(false);

                        if(Radio257939.this.blinkTimer != null) {
                            Radio257939.this.blinkTimer.start();
                        }

                        break;
                    }
                    case Stopped: {
                        // The seek bar is looked up again because onStop may have set the field to
                        // null.
                        if (Radio257939.this.seekBar == null) {
                            Radio257939.this.seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (Radio257939.this.seekBar != null) {
                            Radio257939.this.seekBar.setProgress(0);
                        }

                        Radio257939.this.setTimeText("0:00");
                        Radio257939.this.updatePlayPauseButtons(false);

                        if(Radio257939.this.blinkTimer != null) {
                            if (Radio257939.this.currentTimeView != null) {
                                Radio257939.this.blinkTimer.stop();
                                Radio257939.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // The title is cleared unless it already reads no_track, so a stopped
                        // player shows no stale track name.
                        if(Radio257939.this.statusText != null &&
                           !Radio257939.this.statusText.equals(getString(R.string.no_track))) {
                            Radio257939.this.setTrackTitle("");
                        }

                        break;
                    }
                }

                // Rows are redrawn on every state change so the playing marker follows the
                // service.
                RecyclerView.Adapter adapter = Radio257939.this.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra reads as 0.
                if (Radio257939.this.seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);

                    Radio257939.this.seekBar.setProgress(pos);
                    Radio257939.this.setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    Radio257939.this.setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");

                // Example: empty text shows no_track. A new title that arrives while the service
                // is stopped shows as empty, unless the current title is no_track.
                if(text == null ||
                   text.length() == 0) {
                    text = Radio257939.this.getString(R.string.no_track);
                } else {
                    // while stopped, keep the title cleared
                    if(Radio257939.this.audioService != null  &&
                       Radio257939.this.audioService.getState() ==
                       AudioService.PlaybackState.Stopped && Radio257939.this.statusText != null &&
                       !Radio257939.this.statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                Radio257939.this.setTrackTitle(text);

            } else if ("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title, and a null message is ignored.
                String errorMsg = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");

                if(errorMsg != null) {
                    Radio257939.this.setTrackTitle(errorMsg);
                }
            }
        }
    }

    private void setTrackTitle(String s) {
        // The text is stored before the view lookup, so it is saved and restored even when the
        // layout has no title view.
        this.statusText = s;

        if(this.trackTitleView == null) {
            this.trackTitleView = ((TextView) findViewById(R.id.track_title));
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(s);
        }
    }

    private void setTimeText(String s) {
        // The time view is looked up on first use, and later calls reuse it.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(s);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing is true and the service holds this playlist.
        // Otherwise the play button shows, so playback of another playlist shows play here.
        boolean isUsingVisiblePausePlayButton = playing && this.isPlayingThisPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isUsingVisiblePausePlayButton) {
                // player should be playing, so hide play button
                this.playButton.setVisibility(View.GONE);

            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isUsingVisiblePausePlayButton) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    @Override
    public void onClick(View v) {
        // play, pause and stop act through the service and do nothing before it is bound. prev and
        // next fall back to moving the local index.
        if (v != null) {
            final int id = v.getId();

            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The service always gets this playlist before the PLAY intent, so pressing
                    // play switches it away from any other list.
                    this.audioService.
                        setPlaylist(Radio257939.this.playlist);

                    this.audioService.playerType = 3;

                    Intent playerinte = new Intent(
                                            this.audioService.getPlayAction(),
                                            null,
                                            Radio257939.this,
                                            this.audioService.getClass());

                    // Plays the list's current index, or 0 when there is no playlist.
                    playerinte.putExtra(
                            "com.mivorio.dev665279.app975260.extra.TRACK_INDEX",
                            Radio257939.this.playlist != null ? Radio257939.this.playlist.getCurrentIndex() : 0);

                    playerinte.putExtra(
                            "com.mivorio.dev665279.app975260.extra.PLAYER_TYPE",
                            3);

                    this.startService(playerinte);

                    this.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(
                                        this.audioService.getPauseAction(),
                                        null,
                                        this,
                                        this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(
                                        this.audioService.getStopAction(),
                                        null,
                                        this,
                                        this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds this list it steps itself. Otherwise only the highlighted
                // index moves and nothing plays.
                if (isPlayingThisPlaylist()) {
                    this.startService(new Intent(
                                        this.audioService.getPreviousAction(),
                                        null,
                                        this,
                                        this.audioService.getClass()));
                } else {
                    if(this.playlist != null) {
                        this.playlist.previous();

                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                        R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(
                                        this.audioService.getNextAction(),
                                        null,
                                        this,
                                        this.audioService.getClass()));
                } else {
                    if(this.playlist != null) {
                        this.playlist.next(
                                        Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a press turns it back to
                // SEQUENTIAL.
                Playlist.ShuffleMode sm = this.getShuffleMode();

                if (sm == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            this.getString(
                                    R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            this.getString(
                                    R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when
                // there is no playlist or no mode.
                Playlist.RepeatMode rm = (this.playlist != null && this.playlist.repeatMode != null)
                        ? this.playlist.repeatMode : getRepeatMode();

                switch (rm) {
                    case OFF: {
                        this.setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                this.getString(
                                        R.string.repeating_current_song));

                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                this.getString(
                                        R.string.repeating_all_songs));

                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                this.getString(R.string.repeat_is_off));

                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle entries report false, so the superclass also sees the selection.
                itemHandled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemHandled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // The repeat entries count as handled only when a playlist exists. Otherwise they
                // pass to the superclass.
                itemHandled = this.playlist != null;
                if (itemHandled) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                itemHandled = this.playlist != null;
                if (itemHandled) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                itemHandled = this.playlist != null;
                if (itemHandled) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            case R.id.share: {
                String text;
                // The service's now-playing text comes first, then the uri of a remote item after
                // a space. Without a service track, describeItem of the current item is used.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    text = "";

                    String trackTitle = this.audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem ai = this.audioService.getCurrentItem();
                    if (ai != null && ai.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += ai.uri;
                    }
                } else {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = this.playlist.getCurrentItem();
                        text = describeItem(audioItem);
                    } else {
                        text = "";
                    }
                }

                // Falls back to listening_to with the app name when no other text was found.
                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to,
                            AppInfo.getAppName(this, this.appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(intent);

                itemHandled = true;
                break;
            }
            // The position is saved before the playlist is expanded again, so the next view update
            // can scroll back to it.
            case R.id.refresh: {
                // save current playlist position
                this.savePlaybackState();

                // reload playlist
                this.expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                itemHandled = true;
                break;
            }
            case R.id.goto_current_track: {
                // This entry always answers with the no_current_track toast.
                Toast.makeText(this,
                                R.string.no_current_track,
                                 Toast.LENGTH_LONG).show();

                itemHandled = true;
                break;
            }
            case R.id.stop: {
                if(this.audioService != null) {
                    this.startService(new Intent(
                                        this.audioService.getStopAction(),
                                        null,
                                        this,
                                        this.audioService.getClass()));
                }

                itemHandled = true;
                break;
            }
            default: {
                itemHandled = false;
            }
        }

        // Unhandled selections go to the superclass, and handled ones return true.
        return (itemHandled == false) ? super.onOptionsItemSelected(item) : true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // handle share and refresh menu items
        if(this.shareVisible) {
            // The share item, when present, is pinned to the action bar with the share icon.
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.mivorio.dev665279.app975260.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev665279.app975260.R.id.share);
        }

        // The refresh item is kept only when the playlist is expandable. A progress request that
        // came before the menu existed is shown now.
        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (this.progressStartPending) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu,
                                        int position) {
        // Each entry is added as (group, position, order 0), and onContextItemSelected reads the
        // pair back to choose the action and the track.
        if(this.playlist != null &&
           this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);

            if(audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the position resolves to an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony hardware, which hasPhoneService checks.
            if(this.ringtoneAllowed && this.hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationSoundAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmSoundAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the system's write-settings screen that
        // requestWriteSettingsPermission opened.
        switch(requestCode) {
            case 50:
                // With the grant, the stored request is resumed. Without it, the stored request is
                // dropped. Every other code goes straight to the superclass.
                if (this.canWriteSettings()) {
                    // if permission has been granted, handle the pending request
                    if (this.pendingRequestCode != -1
                     && this.pendingItemIndex != -1) {
                        this.setAsRingtoneOrSound(
                                this.pendingRequestCode,
                                this.pendingItemIndex);
                    }
                } else {
                    // cancel
                    this.pendingRequestCode = -1;
                    this.pendingItemIndex = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs on a worker thread and checks the playlist's cache records against the files on disk
     * and the player state. The adapter is redrawn once afterwards if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the playlist and both services
         * through it.
         */
        Radio257939 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            // to prevent needless updating of the adapter, we need to know if anything changed
            boolean changed = false;

            // Without a bound cache service there is nothing to check, and the task reports no
            // change.
            if(this.activity.playlist != null &&
               this.activity.audioCacheService != null) {
                // Queued downloads are started in this pass only when NetworkState allows
                // downloads.
                boolean isMobileWifi =
                        NetworkState.isDownloadAllowed();

                if(activity.audioService != null) { // has playlist and service
                    // When the service holds another playlist, AudioItem.empty() stands in for the
                    // current item, and isPlaylist being false skips the playing-state block
                    // below.
                    boolean isPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem currentItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistLength = activity.playlist.size();

                    // The loop checks isCancelled on each step, so startCacheSync or onStop can
                    // stop it between items.
                    for(int i = 0; i < playlistLength && !this.isCancelled(); i++) {
                        // get the full item
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem != null) {
                            String itemUri = audioItem.uri;
                            boolean isContainingItem = audioItem.isSameAs(currentItem);

                            if(activity.audioCacheService.isTracked(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);

                                // Example: a record marked saved whose file is gone is unmarked. A
                                // DOWNLOADED record becomes saved if its file exists and goes back
                                // to NONE if not.
                                if(cacheItem.saved) {
                                    // The downloaded flag is kept only while the cached file
                                    // exists. Otherwise it is cleared.
                                    if(!activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(itemUri, false);

                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(activity.isCachedFilePresent(cacheItem.fileName)) {
                                        // update state so it can be played from cache if chosen
                                        activity.audioCacheService.setItemSaved(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // The state is read before any status is set below, so the
                                // decisions use the state from the start of this item.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                if(isMobileWifi && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(audioItem.isDownloadable() &&
                                       !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if(cacheState == CacheItem.CacheState.PLAYING ||
                                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A record still shown as playing or streaming is set to
                                    // STOPPED unless it is the service's current item of this
                                    // playlist.
                                    if(!isPlaylist || !isContainingItem) { // stop playing (may no longer be in the playlist)
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);

                                        changed = true;
                                    }
                                }
                            }

                            // The current item's status follows the service as STREAMING, PLAYING
                            // or PAUSED, which marks a change on every pass while playing or
                            // paused.
                            if(isPlaylist &&
                               isContainingItem) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if(activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);

                                    changed = true;
                                }
                            }
                        }
                    }
                } else { // has playlist but no service
                    // Without the audio service only the file checks run, and no play status is
                    // changed.
                    int playlistLength = activity.playlist.size();

                    for(int i = 0; i < playlistLength && !isCancelled(); i++) {
                        // get the full item
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem != null) {
                            String itemUri = audioItem.uri;

                            if(activity.audioCacheService.isTracked(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);

                                if(cacheItem.saved) {
                                    if(!activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(itemUri, false);

                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(activity.isCachedFilePresent(cacheItem.fileName)) {
                                        // update state so it can be played from cache if chosen
                                        activity.audioCacheService.setItemSaved(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if(this.activity.playlist != null) {
                if(this.activity.audioCacheService != null) {
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean from doInBackground decides whether the rows need redrawing.
            Boolean changed = (Boolean)result;

            if(!this.isCancelled() && changed) {
                if(this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();

                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // cache
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    // Checks the cache records of the playlist's items against the files on disk, in place of a
    // check that is still running
    private void startCacheSync() {
        // An AsyncTask can run only once, so a new task replaces any earlier one, which is
        // cancelled first.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    private boolean isCachedFilePresent(String fileName) {
        // False without a bound cache service or a file name. The path comes from the cache
        // service.
        return this.audioCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }

    private boolean hasPhoneService() {
        TelephonyManager manager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having phone service, and only PHONE_TYPE_NONE
        // counts as none.
        return (manager == null ||
                manager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean canWriteSettings() {
        // Before Android M the permission is granted at install, so no check is needed.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return Settings.System.canWrite(this);
    }

    private void requestWriteSettingsPermission(int requestCode,
                                                int position) {
        // remember info if returning from Settings screen
        this.pendingRequestCode = requestCode;
        // Stored so onActivityResult can resume the same action when the user returns from
        // settings.
        this.pendingItemIndex = position;

        // Both buttons share one listener, so the which value tells OK from Cancel.
        this.showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @TargetApi(Build.VERSION_CODES.M)
                public void onClick(DialogInterface dialog, int which) {
                    switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Opens the system write-settings page for this package. The result
                            // comes back as request code 50.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            intent.setData(
                                            Uri.parse(
                                                "package:com.mivorio.dev665279.app975260"));

                            startActivityForResult(intent, 50);

                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // cancel
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // cancel
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    private void applyThemeColor(int colorToUse) {
        // -1 takes the text colour of the toolbar theme, and any other value is used as the colour
        // as given.
        if(colorToUse == -1) {
            int id =
                ThemeUtils.resolveAttribute(this,
                                            R.attr.toolbar_theme);

            // An id of 0 means the attribute did not resolve, and iconColor then keeps its
            // previous value.
            if (id != 0) {
                // use theme-specified color for light or dark theme as appropriate
                this.iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
            }
        } else {
            this.iconColor = colorToUse;
        }

        // get the alt color from the theme
        this.iconColorAlt = this.iconColor;
        // The alternate colour starts as iconColor and becomes the theme's accent colour when the
        // attribute resolves.
        int id = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

        if(id != 0) {
            this.iconColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, id), this.iconColor);
        }


        // Play, pause and stop are tinted with SRC_IN, and the title and time text take the same
        // colour.
        ImageView v = (ImageView)this.findViewById(R.id.play);

        if(v != null) {
            v.setColorFilter(
                this.iconColor,
                PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) this.findViewById(R.id.pause);

        if (v != null) {
            v.setColorFilter(
                    this.iconColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)this.findViewById(R.id.track_title);

        if(tv != null) {
            tv.setTextColor(this.iconColor);
        }

        tv = (TextView)this.findViewById(R.id.time_current);

        if(tv != null) {
            tv.setTextColor(this.iconColor);
        }

        v = (ImageView) this.findViewById(R.id.stop);

        if (v != null) {
            v.setColorFilter(
                this.iconColor,
                PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Accepts the RingtoneManager types passed to setRingtoneFromItem. Menu type 3 is mapped to
     * TYPE_ALARM before it reaches here, and any other value throws.
     */
    private String getRingtoneTypeName(int type) {
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private void setRingtoneFromItem(final int position,
                                     final int type) {
        // The checks run in order: external storage mounted, a playlist, a valid position, not a
        // live stream, and telephony for ringtones. Each failure shows its own toast.
        if(Environment.MEDIA_MOUNTED.equals(
            Environment.getExternalStorageState())) {
            Playlist playlist = this.playlist;

            if (playlist != null) {
                // An invalid position gives a null item, which shows the could-not-get-item toast.
                AudioItem item =
                        (!playlist.isValidIndex(position)) ? null :
                         playlist.getItem(position);

                if (item != null) {
                    // cannot set a ringtone or alarm sound from a stream
                    if (item.type.isLiveStream()) {
                        // getRingtoneTypeName puts the ringtone, notification or alarm wording
                        // into the message.
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();

                        return;
                    }

                    /* handle case where device does not support ringtones */
                    if (!this.hasPhoneService() &&
                            type == RingtoneManager.TYPE_RINGTONE) {
                        // Only the ringtone type needs telephony. Notification and alarm sounds
                        // still go ahead on devices without it.
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();

                        return;
                    }

                    // use intent service to do work
                    Intent i = new Intent(this, SetRingtoneService.class);

                    // SetRingtoneService gets the item, the playlist folder and the
                    // RingtoneManager type, and it reports back through SetRingtoneReceiver's
                    // actions.
                    i.putExtra(
                            "com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM",
                            item);

                    i.putExtra(
                            "com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);

                    i.putExtra(
                            "com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE",
                            type);

                    startService(i);
                } else {
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    private void setAsRingtoneOrSound(int type,
                                      int position) {
        // Stored before the permission check, because the permission callback takes the position
        // from pendingItemIndex.
        this.pendingRequestCode = type;
        this.pendingItemIndex = position;

        // Without storage permission, the request code sent is the menu type (1 to 3), and
        // onRequestPermissionsResult matches on those values.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
           PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a confirm dialog comes first. OK requests the permission,
            // and Cancel or dismissing clears the stored request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(getString(R.string.file_save_permission_request),
                                         new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio257939.this,
                                                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                    pendingRequestCode);

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // cancel
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // cancel
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });

                return;
            } else {
                // request permission
                ActivityCompat.requestPermissions(this,
                                                       new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                       type);

                // Returning here leaves the stored request in place for
                // onRequestPermissionsResult.
                return;
            }
        } else {
            // A type outside 1 to 3 matches no case and does nothing.
            switch (type) {
                case 1: {
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);

                    break;
                }
                case 2: {
                    setRingtoneFromItem(position,RingtoneManager.TYPE_NOTIFICATION);

                    break;
                }
                // Menu type 3 becomes TYPE_ALARM here, the value getRingtoneTypeName and
                // SetRingtoneService receive for an alarm sound.
                case 3: {
                    setRingtoneFromItem(position,RingtoneManager.TYPE_ALARM);

                    break;
                }
            }
        }

        // Cleared after the direct path, so a later permission result finds nothing stored.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The code is the menu type that setAsRingtoneOrSound used. A denied or empty result does
        // nothing, and the stored request is cleared for every code.
        switch(requestCode) {
            case 1:
                // The position comes from pendingItemIndex, which setAsRingtoneOrSound stored
                // before asking.
                if(grantResults.length > 0 &&
                   grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Takes the position from pendingItemIndex, as the permission result carries
                    // no position of its own.
                    setRingtoneFromItem(this.pendingItemIndex,RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if(grantResults.length > 0 &&
                   grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if(grantResults.length > 0 &&
                   grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions , grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null
                && text.length() > 0) {
            // The toast is made once with empty text and then reused, so a new message replaces
            // the text on the toast already shown.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private void showConfirmDialog(String mess,
                                   final DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel both call the given listener, and dismissing the dialog calls the cancel
        // listener.
        new AlertDialog.Builder(this)
                .setMessage(mess)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private String describeItem(AudioItem audioItem) {
        // Example: title "T", album "A", year "Y", no artist gives "T (A, Y)". Title "T" alone
        // gives "T". A remote item adds its uri after a space.
        String text = "";

        if(audioItem != null) {
            String title = audioItem.title;

            // Without a title, the uri stands in for the whole description.
            if(title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Parts are joined with ", " in the order album, artist, year, and only the parts
                // present appear inside the parentheses.
                if(hasAlbum || hasArtist || hasYear) {
                    text = title + " (";

                    if(hasAlbum) {
                        text += album;

                        if(hasArtist) {
                            text += ", " + artist;
                        }

                        if(hasYear) {
                            text += ", " + year;
                        }
                    } else if(hasArtist) {
                        text += artist;

                        if(hasYear) {
                            text += ", " + year;
                        }
                    } else if(hasYear) {
                        text += year;
                    }

                    text += ")";
                } else {
                    text = title;
                }

                if(audioItem.isRemote()) {
                    if(text.length() > 0) {
                        text += " ";
                    }

                    text += audioItem.uri;
                }
            } else {
                String filename = audioItem.uri;

                if(filename != null && filename.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        // The text, even when empty, is formatted into listening_to, so the share text always uses
        // that template.
        return this.getString(R.string.listening_to, text);
    }
}
