/*
 * Shows one station's playlist in a RecyclerView with play, pause and stop controls, and drives
 * AudioService with start intents while bound to it and to AudioCacheService. The playlist is
 * built straight from resource arrays, or, when the list is expandable, comes from
 * Radio257889_PlaylistManager, whose local broadcasts (PlaylistManagerReceiver) replace the
 * screen's list and keep the service's copy in step. AudioServiceReceiver and a one-second polling
 * Runnable update the title, the time text, the seek bar, the controls and the paused-time
 * blinking, but only while the service holds a list that isSameAs this screen's list. Services are
 * bound and receivers registered in onStart and released in onStop. Context menu groups set a
 * track as a sound after permission checks, share text, show track info through async lookups and
 * managed dialogs, and control cache downloads.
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
import android.content.res.AssetFileDescriptor;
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
 * Serves as the click listener for its own control buttons, and as the row-click and
 * track-context-menu listener that PlaylistAdapter calls back into.
 */
public class Radio257889
extends MivorioActivity
implements View.OnClickListener,
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.TrackMenuListener {
    private static boolean firstStart = true;
    /**
     * A static helper, shared by every instance, that isParentReachable asks whether the parent
     * screen can be reached for the "material" theme.
     */
    private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();
    private int controlsBackgroundColor;
    private String statusText;
    /**
     * Taken from the binder's serviceRef in onServiceConnected and set to null in onDestroy. It
     * can also be null when the reference yields nothing, so every use checks it first.
     */
    private AudioService audioService;
    /**
     * Null means no receiver is registered. onStart registers a receiver only when this is null,
     * and onStop unregisters it and sets the field back to null, so a repeated onStart never
     * registers a second copy.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set when the cache service connects. Cache actions fall back to start intents to
     * AudioCacheService while this is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The running sync, kept so that a new sync or onStop can cancel it. Only one runs at a time.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated when dialog 2 is created. refreshTrackViews and onSaveInstanceState find the
     * section views and the scroll view inside it, and both do nothing useful while it is null.
     */
    private View trackInfoView;
    /**
     * Restored by refreshTrackViews through a posted scrollTo, and read from the live scroll view
     * only while the info dialog shows. showTrackInfo and prepareTrackInfoDialog set it to 0.
     */
    int trackInfoScrollY;
    /**
     * trackTitle and the fields after it are the texts the track info dialog shows. They are
     * filled by showTrackInfo and carried across recreation through the instance-state bundle.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being looked up; non-null while a lookup is wanted or running. It is
     * saved in the bundle so that onCreate can tell that a lookup was pending, and it is cleared
     * when the lookup ends or is cancelled.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml treats a uri equal to this as not new. For such a live stream the progress dialog
     * shows empty stream info at once instead of starting a StreamInfoTask. The value is kept
     * across recreation under the bundle key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a list that the manager must load or expand. Only
     * then does onStop save the list and onRestart reload or re-expand it.
     */
    private boolean playlistIsExpandable;
    /**
     * True on a fresh start that did not come from the notification. Whichever of
     * onServiceConnected and updatePlaylistView first finds both a playlist and a service plays
     * track 0 if the service may start, then clears the flag.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu is built, and stays null when the menu has no refresh action.
     * startRefreshAnimation then defers the animation through startProgressWhenActionReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh started before the menu existed. onCreateOptionsMenu starts the animation
     * once the item is found, and the flag is saved in the bundle so the animation survives
     * recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable lists and saved in
     * the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should show. OK or cancel clears it, and onPrepareDialog
     * refills the views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * This screen's list. It can become the very object the service plays (onServiceConnected,
     * syncServicePlaylist), so index and mode changes made through either reference are then seen
     * by both.
     */
    private Playlist playlist;
    private CacheLoader activeLoader;
    /**
     * The seek bar is looked up only by resetProgress. onStop clears it, and until it is found
     * again the position code updates the time text alone.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means the app name id has not been looked up yet.
     */
    int appNameId = -1;
    /**
     * The menu group code (1 ringtone, 2 notification, 3 alarm) and the track index that wait for
     * a permission answer. Both are -1 when nothing waits, and every answer path sets them back to
     * -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new message replaces the one on screen rather than queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyColors. The starting value remains only when applyColors(-1) finds no
     * toolbar theme.
     */
    private int controlColor = -536870913;
    private int secondaryControlColor = -536870913;
    /**
     * bindingAudioService stays true from a bindService call until onStop, so onStart does not
     * bind a second time while a connection is still on its way. onStop resets both flags only
     * when the service was bound.
     */
    private boolean audioServiceBound = false;
    private boolean bindingAudioService = false;
    /**
     * These flags decide which entries onCreateTrackMenu adds, and onContextItemSelected acts on
     * groups 1 to 4 only while the matching flag is set.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Whether the next blink tick makes the time visible. stopBlinking forces the text visible
     * whatever this holds.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so Runnables posted here from lookup callbacks
     * run on the UI thread, where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * The track index that the launching intent's "AutoPlayTrack" extra asks for, on a fresh start
     * only; -1 means none. It takes precedence over autoPlayFirst and is cleared after one
     * attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * When the service connects, this records it, refreshes the controls and agrees on one
     * playlist object with it before any auto-play. The service's own list is adopted when it
     * isSameAs this one, and this list is handed over when the service holds none.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is a ServiceBinder that holds the service through serviceRef. get() can
            // yield null, which is why the steps below check audioService again.
            Radio257889.this.audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
            Radio257889.this.audioServiceBound = true;
            Radio257889.this.updatePlaybackUi();
            // A track left paused in this screen's list resumes blinking at once, as it would
            // after a Paused broadcast.
            if (Radio257889.this.audioService != null && Radio257889.this.isPlayingPlaylist() && Radio257889.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio257889.this.startBlinking();
            }
            // Nothing here runs before the playlist exists. When it arrives later,
            // updatePlaylistView repeats the auto-play part.
            if (Radio257889.this.playlist != null && Radio257889.this.audioService != null) {
                Playlist servicePlaylist = Radio257889.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Sharing the service's object lets the adapter show the current index and
                    // state that the service changes. A service holding a different non-empty list
                    // is left alone.
                    if (Radio257889.this.playlist.isSameAs(servicePlaylist)) {
                        Radio257889.this.playlist = servicePlaylist;
                        Radio257889.this.audioService.playerType = 3;
                        // setAutoPlay(false) keeps a list that a PLAY intent is still rebuilding
                        // from starting playback on its own once this screen takes over.
                        Radio257889.this.audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)Radio257889.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio257889.this.audioService.setPlaylist(Radio257889.this.playlist);
                    Radio257889.this.audioService.playerType = 3;
                    Radio257889.this.audioService.setAutoPlay(false);
                }
                // Auto-play may replace a stopped player, or a paused one on another list.
                // Example: paused on another screen's list gives true; paused on this list gives
                // false, so the paused track is kept; playing gives false.
                boolean mayStart = Radio257889.this.audioService.isStopped() || Radio257889.this.audioService.isPaused() && !Radio257889.this.playlist.isSameAs(Radio257889.this.audioService.getPlaylist());
                // A requested index wins over track 0. Both requests are cleared whether or not
                // playback started, so a later reconnect does not start it again.
                if (Radio257889.this.autoPlayTrack >= 0) {
                    if (mayStart) {
                        Radio257889.this.playTrack(Radio257889.this.autoPlayTrack);
                    }
                    Radio257889.this.autoPlayTrack = -1;
                    Radio257889.this.autoPlayFirst = false;
                    return;
                }
                if (Radio257889.this.autoPlayFirst) {
                    if (mayStart) {
                        Radio257889.this.playTrack(0);
                    }
                    Radio257889.this.autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio257889.this.audioServiceBound = false;
        }
    };
    /**
     * The cache connection selects the shared cache map and then starts a sync of the cache
     * records with the files on disk.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Radio257889.this.cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
            Radio257889.this.cacheServiceBound = true;
            // "audio_cache.dat" is the name AudioService passes to AudioCacheService.getCache, so
            // progress saved during playback and the states this screen shows come from the same
            // map. switchFile runs before requestLoad and before the sync that reads the records.
            Radio257889.this.cacheService.switchFile("audio_cache.dat");
            Radio257889.this.cacheService.requestLoad("Radio257889_cache.dat");
            Radio257889.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio257889.this.cacheServiceBound = false;
            // The cache service is gone, so any pending load reference is dropped with it.
            Radio257889.this.activeLoader = null;
        }
    };
    /**
     * Toggles the time text between VISIBLE and INVISIBLE. INVISIBLE keeps its space, so
     * the controls do not shift while paused time blinks.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable(){

        @Override
        public final void run() {
            // Ticks before setCurrentTimeText has first looked up the time view do nothing.
            if (Radio257889.this.timeCurrentView != null) {
                TextView textView;
                int visibility;
                if (Radio257889.this.blinkVisible) {
                    textView = Radio257889.this.timeCurrentView;
                    visibility = View.VISIBLE;
                } else {
                    textView = Radio257889.this.timeCurrentView;
                    visibility = View.INVISIBLE;
                }
                textView.setVisibility(visibility);
                Radio257889.this.blinkVisible = !Radio257889.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays and shows the position. It reschedules itself
     * only while isPlaying, so pause, stop or an error ends the loop without any explicit cancel.
     */
    private Runnable progressUpdater = new Runnable(){

        @Override
        public final void run() {
            if (Radio257889.this.audioService != null) {
                if (Radio257889.this.seekBar != null) {
                    int n = Radio257889.this.audioService.getPosition();
                    // getPosition returns -1 while nothing is prepared, paused or playing; the
                    // time then reads "0:00".
                    if (n != -1) {
                        Radio257889.this.seekBar.setProgress(n);
                        Radio257889.this.setCurrentTimeText(TimeFormatter.format(n));
                    } else {
                        Radio257889.this.seekBar.setProgress(n);
                        Radio257889.this.setCurrentTimeText("0:00");
                    }
                    if (Radio257889.this.audioService.isPlaying()) {
                        // With a seek bar the next tick is posted on the seek bar, and without one
                        // on the time view. updatePlaybackUi removes callbacks from the time view
                        // before it posts.
                        Radio257889.this.seekBar.postDelayed(Radio257889.this.progressUpdater, 1000L);
                    }
                    return;
                }
                int n = Radio257889.this.audioService.getPosition();
                if (n != -1) {
                    Radio257889.this.setCurrentTimeText(TimeFormatter.format(n));
                } else {
                    Radio257889.this.setCurrentTimeText("0:00");
                }
                if (Radio257889.this.audioService.isPlaying()) {
                    Radio257889.this.timeCurrentView.postDelayed(Radio257889.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)", and a remote item adds a space and its uri. An item without a title
     * uses its uri alone, and a null item gives an empty text; the result is always passed through
     * the listening_to string.
     */
    private String describeTrack(AudioItem audioItem) {
        String infoText = "";
        if (audioItem != null) {
            String text = audioItem.title;
            if (text != null && text.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of artist, album and year is
                // non-empty. Each later part is joined with ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                infoText = text;
                // Only remote items add their uri; assets keep the bare title text.
                if (audioItem.isRemote()) {
                    infoText = text.length() > 0 ? text + " " : text;
                    infoText = infoText + audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                infoText = audioItem.uri;
            }
        }
        return this.getString(R.string.listening_to, infoText);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound, which needs WRITE_EXTERNAL_STORAGE
     * first. The group code and index are stored before any dialog or request, so the permission
     * result or the dialog can resume or clear them later.
     */
    private void setTrackAsSound(int requestCode, int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        // This branch runs while write access to external storage is
        // not yet granted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the user sees a confirmation first. A
            // positive answer requests the permission with the stored code; negative or cancel
            // drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // BUTTON_POSITIVE asks for the permission. BUTTON_NEGATIVE falls through to
                        // the reset after the switch, and any other value resets at once.
                        switch (which) {
                            default: {
                                Radio257889.this.pendingPermissionRequest = -1;
                                Radio257889.this.pendingTrackIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio257889.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio257889.this.pendingPermissionRequest);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: 
                        }
                        Radio257889.this.pendingPermissionRequest = -1;
                        Radio257889.this.pendingTrackIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio257889.this.pendingPermissionRequest = -1;
                        Radio257889.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The menu group code serves as the permission request code, so
            // onRequestPermissionsResult can tell from its switch on 1, 2 and 3 which sound type
            // to set.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4.
        switch (requestCode) {
            case 1: {
                this.startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        // Reached only with the permission already granted. The pending request is consumed here.
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * maxAgeMillisecs is the largest age in ms that the saved json may have and still be used.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // The manager answers through PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
        // PlaylistManagerReceiver handles; the list itself is fetched through
        // Radio257889_PlaylistManager.getCurrentPlaylist. Callers pass 86400000 ms (24 hours) or
        // 0.
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257889.PlaylistManager.action.LOAD", null, this, Radio257889_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257889_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
    }

    /**
     * The track-info lookup is over: the task and the item it was for are forgotten.
     */
    void clearTrackInfo() {
        // The lookup callbacks can call this to drop the task and item once a lookup ends, so
        // onSaveInstanceState no longer stores a pending lookup.
        this.trackInfoTask = null;
        this.trackInfoItem = null;
    }

    /**
     * The track info dialog opens at the top.
     */
    void prepareTrackInfoDialog() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Fills the track info dialog's views from the track fields. Each section's heading, divider
     * and text are hidden (GONE) when its value is null or empty, so no empty block remains.
     */
    void refreshTrackViews() {
        // Nothing happens until dialog 2 has been created. Of the six sections, only the title
        // always shows, with the track_has_no_title string when it is empty; the other five follow
        // the same show-or-GONE pattern on their own field.
        if (this.trackInfoView == null) {
            return;
        }
        TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(this.trackTitle != null && this.trackTitle.length() > 0 ? this.trackTitle : this.getString(R.string.track_has_no_title));
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackArtist != null && this.trackArtist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(this.trackArtist);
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
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
                albumText.setText(this.trackAlbum);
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
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackYear != null && this.trackYear.length() > 0) {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
                yearText.setText(this.trackYear);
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
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
                shoutcastText.setText(this.trackShoutcast);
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
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackDescription != null && this.trackDescription.length() > 0) {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
                descriptionText.setText(this.trackDescription);
                descriptionText.setVisibility(View.VISIBLE);
                // The scroll is posted so that it runs after the new description text has been
                // laid out. A scrollTo on content not yet measured would not reach the saved
                // offset.
                final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable(){

                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, Radio257889.this.trackInfoScrollY);
                        }
                    });
                }
                return;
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

    /**
     * Called with a lookup's result, possibly off the main thread. The task and item are cleared
     * at once, and the dialog work is posted to the handler: the progress dialog 3 is removed and
     * the info dialog 2 shown with the new texts.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    Radio257889.this.removeDialog(3);
                    String shoutcast = "";
                    // StreamInfo.empty() is compared by reference; that shared instance stands for
                    // "no stream info", and the title then stays the item's own title.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a non-empty song title the dialog title becomes the item title, a
                        // blank line and the song title, each line break taken from the system
                        // "line.separator".
                        Radio257889.this.trackTitle = streamInfo.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : audioItem.title;
                        // A status of 0 selects the offline string and any other value the online
                        // string. Listener counts and bitrate follow, one per line.
                        shoutcast = Radio257889.this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                + Radio257889.this.getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator
                                + Radio257889.this.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator
                                + Radio257889.this.getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator
                                + Radio257889.this.getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        Radio257889.this.trackTitle = audioItem.title;
                    }
                    Radio257889.this.trackShoutcast = shoutcast;
                    // Stream and remote lookups both end here with no artist, album or year, so
                    // those sections are hidden and only the description comes from the item.
                    Radio257889.this.trackArtist = "";
                    Radio257889.this.trackAlbum = "";
                    Radio257889.this.trackYear = "";
                    Radio257889.this.trackDescription = audioItem.description;
                    Radio257889.this.trackInfoScrollY = 0;
                    Radio257889.this.showingTrackInfo = true;
                    Radio257889.this.showDialog(2);
                    Radio257889.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on this screen's list and on the service's list, which may be two objects. It
     * stores the name under "PLAYLIST_MODE", where getPlayMode reads it first. commit writes
     * synchronously, so a list built right after this sees the new mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * The service's list changes through AudioService.setRepeatMode. The stored "REPEAT_MODE"
     * value is not read back in this class, which sets repeat to OFF on every list it builds or
     * receives.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Null, or the uri stored in lastBadHtml, counts as not new; any other uri counts as new.
     */
    private boolean isNewHtml(String uri) {
        if (uri != null && !uri.equals(this.lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. The cancel
     * listener covers back-press and outside-touch dismissal, which reach neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Play and pause share one slot: GONE on one makes room for the other. The pause button
     * shows only when playing and the service holds this activity's playlist.
     */
    private void updateControls(boolean playing) {
        boolean playingThisPlaylist = playing && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playingThisPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playingThisPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
                // The early return skips the hiding step below once the pause button has been made
                // visible.
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Asks the user before opening the system screen that grants WRITE_SETTINGS to this package,
     * which setting a ringtone needs from API 23 on. The screen is started with request code 50;
     * onActivityResult checks the grant again and replays setTrackAsSound with the stored values.
     * Negative or cancel clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    default: {
                        Radio257889.this.pendingPermissionRequest = -1;
                        Radio257889.this.pendingTrackIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev665279.app975260"));
                        Radio257889.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: 
                }
                Radio257889.this.pendingPermissionRequest = -1;
                Radio257889.this.pendingTrackIndex = -1;
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio257889.this.pendingPermissionRequest = -1;
                Radio257889.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The view is looked up on first use and kept; onStop does not clear it, unlike the title view
     * and the seek bar.
     */
    private void setCurrentTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * With a color of -1, the control color comes from the toolbar theme's text color. If that theme
     * attribute is missing, the previous controlColor stays. The secondary color is a muted form
     * of it, or the same color when the theme is missing.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = this.controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.controlColor = color;
        }
        this.secondaryControlColor = this.controlColor;
        int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.secondaryControlColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.controlColor);
        }
        // Play, pause and stop icons are tinted with SRC_IN, so only the drawable's alpha shape
        // remains, filled with the control color. Title and time text take the same color.
        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.controlColor);
        }
        TextView timeView = (TextView)this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.controlColor);
        }
        ImageView stopView = (ImageView)this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in this order: external storage mounted, a playlist present, a valid index with
     * an item, not a live stream, and for ringtones a phone radio. Each failure shows a long
     * toast. On success SetRingtoneService gets the item, the playlist folder and the type, and
     * its result broadcasts reach SetRingtoneReceiver.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * statusText keeps what the title shows. It is saved in the bundle, and the receivers compare
     * it with the no_track string to decide whether to blank the title.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * The local current index moves first, so the list shows the choice even when nothing plays.
     * Playing needs an adapter row at the position and a service object. The service is handed
     * this list, auto-play of any pending rebuild is turned off, and PLAY is sent with the index.
     * trackTitleView is cleared so that updatePlaybackUi looks the view up again and sets the
     * title from the service.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(position) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", position);
            this.startService(intent);
            this.trackTitleView = null;
            // If not yet bound, the activity binds with the play intent (with
            // BIND_AUTO_CREATE), and onServiceConnected then updates the UI.
            if (!this.audioServiceBound) {
                this.bindingAudioService = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updatePlaybackUi();
        }
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException on anything
     * else. TYPE_ALARM leaves the switch and returns the alarm name at its end.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: 
        }
        return this.getString(R.string.alarm_sound);
    }

    /**
     * Builds the analytics event name, here "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays and save it afterwards. A
     * builder with the same path, id and modes as the one in onCreate is first set as the
     * manager's current list, so the manager starts from it. PLAYLIST_EXPANDED or an ERROR
     * broadcast ends the refresh animation started here.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257889.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio257889_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(this);
        playlistExpander.path = "Radio257889/radio_playlist_975260_665279_257889";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getPlayMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = this.getClass().getName();
        Radio257889_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257889_track_files);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257889_track_titles);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257889_track_descriptions);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257889_track_types);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257889_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    private void updatePlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once. Later lists are swapped into it, which keeps its listeners
        // and layout.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio257889));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // Scrolls to the first fully visible row that savePlaybackState stored, or to 0 when
            // none was stored.
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Repeats the auto-play choice of onServiceConnected for the case where the list arrives
        // after the service. Example: launched with AutoPlayTrack 3 while the bound service is
        // stopped, track 3 plays and both requests are cleared.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }

    /**
     * A preferences file named for AudioActivity rather than this activity's own getPreferences
     * file, which holds the list position and the last state.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.mivorio.dev665279.app975260.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins. Without one, it uses this list's mode, then the service's, and finally
     * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlayMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String savedMode = this.getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
                return shuffleMode;
            }
            if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
                return shuffleMode;
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            return shuffleMode;
        }
        return shuffleMode;
    }

    /**
     * Stores the first completely visible row, or 0 when no row is fully visible, together with
     * the list's playback state and current index. Nothing is stored before the layout manager
     * exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Only compares lists; it says nothing about whether anything plays. Most UI updates from the
     * service are gated on it, so service events for another screen's list leave this screen
     * untouched.
     */
    private boolean isPlayingPlaylist() {
        boolean samePlaylist = false;
        if (this.audioService == null || this.playlist == null) {
            return false;
        }
        Playlist servicePlaylist = this.audioService.getPlaylist();
        if (this.playlist.isSameAs(servicePlaylist)) {
            samePlaylist = true;
        }
        return samePlaylist;
    }

    /**
     * Before API 23 (M) there is no WRITE_SETTINGS grant to check, so setting sounds is always
     * allowed there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * PHONE_TYPE_NONE means the device has no phone radio. A missing TelephonyManager is
     * treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Expanding the refresh action view shows its progress form until stopRefreshAnimation
     * collapses it.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            // The menu item does not exist yet; start once the options menu is created.
            pending = true;
        }
        this.startProgressWhenActionReady = pending;
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenActionReady = false;
    }

    /**
     * Does nothing while the service is unbound or holds another list. With no track it only
     * resets the time. With one, it sets the title only when trackTitleView was cleared, and
     * restarts polling after removing any posted tick, so two loops never run at once.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null) {
            if (!this.isPlayingPlaylist()) {
                return;
            }
            if (!this.audioService.isActive()) {
                this.setCurrentTimeText("0:00");
            } else {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    this.setCurrentTimeText("0:00");
                }
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.removeCallbacks(this.progressUpdater);
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            }
            // The play/pause pair is always refreshed last, even when the service has no track.
            this.updateControls(this.audioService.isPlaying());
        }
    }

    /**
     * The intent carries only the filename, so the list is handed over through the manager's
     * static current-playlist slot before the start. The answer is PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257889.PlaylistManager.action.SAVE", null, this, Radio257889_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257889_playlist.json");
        Radio257889_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Hands a newly received list to the service while keeping the service's current track. This
     * runs after this.playlist was set to newPlaylist, so matches compares the service's list with
     * the new one. A service list that is not isSameAs the new one is left in place and nothing is
     * handed over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureInitialized();
                if (!currentPlaylist.matches((Object)this.playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // When the service list's current index still holds the item the service
                    // plays, that index is reused. Otherwise the item is searched for by identity
                    // and then by uri. Example: old index 4 holds the playing item, so the new
                    // list's current index becomes 4.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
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
                // The new list takes the service's state, so rows drawn from it show the right
                // play state before the next STATE_CHANGED.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Null or empty names count as missing. The path comes from the cache service, so this answers
     * false while it is unbound.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Checks the cache records of the playlist's items against the files on disk, in place of a
     * check that is still running.
     */
    private void startCacheSync() {
        // cancel(true) may interrupt the old task's thread. The new task gets its host before
        // execute, because doInBackground reads everything through host.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.host = this;
        this.cacheSyncTask.execute();
    }

    /**
     * The text is forced visible so that stopping between ticks cannot leave the time hidden.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.timeCurrentView != null) {
            this.blinkTimer.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Called on Stopped to show position 0 and "0:00".
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Radio257889.getAnalyticsEvent();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the track position and its group id the action: 6 info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share. onContextItemSelected decodes both. Entries exist only for
     * valid positions, and the ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio257889_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached depends on the shared helper's check for the
        // "material" theme.
        return Radio257889.themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. With the grant, the stored sound
     * request is replayed, which may still ask for storage permission. Without it, the request is
     * dropped. Other codes go only to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1) {
                    this.setTrackAsSound(this.pendingPermissionRequest, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this list to the service and sends PLAY with its current index, or 0 without a
     * list. Play does nothing until the service is bound; pause and stop only send their intents.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // An index of -1 is allowed: the service then keeps the list's current item,
                    // as its isValidIndex check fails.
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    Radio257889.getAnalyticsEvent();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, it moves and plays the track itself.
                // Otherwise only the local current index moves and the rows are redrawn, and no
                // playback starts.
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, not the list's. Example: SEQUENTIAL stored
                // becomes SHUFFLE with the shuffle-on toast, and anything else becomes SEQUENTIAL.
                if (this.getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing list or mode
                // counts as OFF, so the first tap gives ONE_TRACK.
                Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
        }
    }

    /**
     * The item id carries the track index and the group id the action; id -1 goes to the
     * superclass. Groups 1 to 4 come from onCreateTrackMenu and 11 to 19 are cache and playback
     * actions. Any other group ends in the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackIndex = menuItem.getItemId();
        if (trackIndex != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                switch (groupId) {
                    case 1: {
                        if (this.ringtoneEnabled) {
                            // From API 23, setting a sound needs WRITE_SETTINGS. Without it the
                            // explanation dialog comes first and the request resumes through
                            // onActivityResult.
                            if (this.canWriteSettings()) {
                                this.setTrackAsSound(1, trackIndex);
                                return true;
                            }
                            this.requestWriteSettingsPermission(1, trackIndex);
                            return true;
                        }
                        break;
                    }
                    case 2: {
                        if (this.notificationSoundEnabled) {
                            if (this.canWriteSettings()) {
                                this.setTrackAsSound(2, trackIndex);
                                return true;
                            }
                            this.requestWriteSettingsPermission(2, trackIndex);
                            return true;
                        }
                        break;
                    }
                    case 3: {
                        if (this.alarmSoundEnabled) {
                            if (this.canWriteSettings()) {
                                this.setTrackAsSound(3, trackIndex);
                                return true;
                            }
                            this.requestWriteSettingsPermission(3, trackIndex);
                            return true;
                        }
                        break;
                    }
                    case 4: {
                        if (this.shareEnabled) {
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(trackIndex);
                                if (audioItem != null) {
                                    String text = this.describeTrack(audioItem);
                                    // A share text of length 0 falls back to listening_to with the
                                    // app's name.
                                    String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId)) : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                this.startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    }
                    default: {
                        switch (groupId) {
                            // Downloads the track and plays it when done. The play intent names
                            // this list, its manager's broadcast prefix and a load intent, so
                            // AudioService, if it holds another list by then, rebuilds this one
                            // through the manager before it plays the index. The cache service
                            // fires the play PendingIntent after the download; live streams and
                            // non-downloadable items are skipped.
                            case 11: {
                                if (this.playlist == null) {
                                    return true;
                                }
                                AudioItem audioItem = this.playlist.getItem(trackIndex);
                                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                                    return true;
                                }
                                // Each download-and-play request gets a fresh request code from
                                // RequestCodes. PendingIntents whose intents differ only in extras
                                // are otherwise treated as the same, and a later track would
                                // overwrite an earlier one's track index.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX", Radio257889_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", title);
                                }
                                // A fixed list is saved here, as the load intent reads its file.
                                if (!this.playlistIsExpandable) {
                                    this.savePlaylist();
                                }
                                // The load PendingIntent takes a separate request code from
                                // RequestCodes, so it cannot collide with the play intent's own
                                // PendingIntent.
                                Intent loadIntent = Radio257889_PlaylistManager.createLoadIntent(this, "Radio257889_playlist.json");
                                playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (pendingIntent == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                                // A bound cache service queues the download directly. Otherwise a
                                // DOWNLOAD start intent carries the same uri and play intent as
                                // extras.
                                if (this.cacheService != null) {
                                    this.cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(downloadIntent);
                                }
                                break;
                            }
                            // Downloads without playing, under the same downloadable and not-live
                            // checks as group 11.
                            case 12: {
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        if (this.cacheService != null) {
                                            this.cacheService.downloadFile(audioItem.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                return true;
                            }
                            // Cancelling needs the bound service; there is no start-intent
                            // fallback here.
                            case 13: {
                                if (this.playlist != null && this.cacheService != null) {
                                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                                    if (audioItem != null) {
                                        this.cacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                return true;
                            }
                            // Both groups play the track through the same path as a row click.
                            case 14: 
                            case 15: {
                                this.playTrack(trackIndex);
                                break;
                            }
                            // Pause and stop act only on the track the service holds from this
                            // list; for any other row they do nothing but still consume the menu
                            // item.
                            case 16: {
                                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                return true;
                            }
                            case 17: {
                                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                return true;
                            }
                            // Rewinds the stored progress. For the track the service holds,
                            // resetPosition seeks to 0, saves 0 in the cache map and broadcasts
                            // POSITION_CHANGED. For any other track only the cache service's
                            // progress becomes 0. Rows are redrawn so the progress they show
                            // updates.
                            case 18: {
                                if (this.audioService != null && this.playlist != null) {
                                    boolean changed = false;
                                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                                        this.audioService.playerType = 3;
                                        this.audioService.setAutoPlay(false);
                                        this.audioService.resetPosition();
                                        if (this.cacheService != null) {
                                            this.cacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                                        }
                                        changed = true;
                                    } else if (this.cacheService != null) {
                                        this.cacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                return true;
                            }
                            // Deletes through the bound cache service, or with a DELETE start
                            // intent when it is unbound.
                            case 19: {
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                                    if (audioItem != null) {
                                        if (this.cacheService != null) {
                                            this.cacheService.deleteCachedFile(audioItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                return true;
                            }
                            default: {
                                return super.onContextItemSelected(menuItem);
                            }
                        }
                        // Only groups 11, 14 and 15 leave the inner switch with break and end
                        // here; the other groups return earlier.
                        Radio257889.getAnalyticsEvent();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(trackIndex);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.trackInfoItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * The order matters: the controls stub is inflated before the buttons are looked up, and the
     * bundle is read before the auto-play decision and the playlist load, which depend on restored
     * flags.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio257889_activity_title);
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            // When nothing inflates, the stub is hidden, and the control lookups below find
            // nothing.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameId == -1) {
            this.appNameId = AppInfo.getAppNameId(this);
        }
        // True when the info dialog was showing or a lookup was pending before recreation. It
        // decides the maximum age passed to loadPlaylist.
        boolean gettingTrackInfo = false;
        if (bundle != null) {
            gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            this.trackTitle = bundle.getString("TrackInfoTitle");
            this.trackAlbum = bundle.getString("TrackInfoAlbum");
            this.trackArtist = bundle.getString("TrackInfoArtist");
            this.trackYear = bundle.getString("TrackInfoYear");
            this.trackShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        // Auto-play applies only to a fresh start. Example: a first launch with AutoPlayTrack 3
        // sets autoPlayTrack 3 and autoPlayFirst true, and track 3 wins. After a rotation both are
        // off, and a launch from the notification never plays track 0.
        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = bundle == null && !fromNotification;
        // When the manager is idle, the list is either loaded (expandable lists) or built here
        // from the resource arrays and shown at once. When the manager is busy, its coming
        // broadcast delivers the list, so only the flags are set and the refresh animation
        // restored.
        if (!Radio257889_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio257889_track_types, R.array.Radio257889_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                // Saved JSON up to 86400000 ms (24 hours) old is accepted, but 0 is passed while
                // the info dialog shows or a lookup is pending.
                this.loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(this);
                playlistExpander.path = "Radio257889/radio_playlist_975260_665279_257889";
                Playlist.PlaylistBuilder loadedExpander = playlistExpander.fromResources(this, R.array.Radio257889_track_files,
                        R.array.Radio257889_track_titles, R.array.Radio257889_track_descriptions, R.array.Radio257889_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = this.getPlayMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name as id is the same id refreshPlaylist gives its builder.
                loadedExpander.id = this.getClass().getName();
                this.playlist = loadedExpander.build();
                this.updatePlaylistView();
            }
        } else {
            if (bundle == null) {
                this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio257889_track_types, R.array.Radio257889_track_files);
            }
            if (Radio257889_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // STREAM_MUSIC makes the volume keys control playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The rotation is read once, when the screen is created.
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 takes the control colors from the toolbar theme until onToolbarSwatchReady supplies a
        // color.
        this.applyColors(-1);
    }

    /**
     * Managed dialogs: 3 is the indeterminate progress shown during a lookup, and 2, which leaves
     * the switch, is the track info dialog built around a freshly inflated trackInfoView.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the task and removes the dialog, so the next
                        // showDialog(3) builds a fresh one.
                        if (Radio257889.this.trackInfoTask != null) {
                            Radio257889.this.trackInfoTask.cancel(true);
                            Radio257889.this.trackInfoTask = null;
                            Radio257889.this.trackInfoItem = null;
                            Radio257889.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            case 2: 
        }
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                // OK and cancel both clear showingTrackInfo, so onPrepareDialog and a recreated
                // screen stop treating the dialog as open.
                Radio257889.this.showingTrackInfo = false;
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio257889.this.showingTrackInfo = false;
            }
        }).create();
    }

    /**
     * The share item is pinned to the bar with an icon, or removed when sharing is off. The
     * refresh item is kept only for expandable lists, and a refresh that started before the menu
     * existed begins its animation now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareActionEnabled) {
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
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenActionReady) {
                this.startRefreshAnimation();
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
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup so that its result no longer reaches this screen. Unbinding already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * goto_current_track always shows the no_current_track toast. The shuffle entries report false
     * after changing the mode, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before the refresh, so updatePlaylistView scrolls
                // back to it when the expanded list arrives.
                this.savePlaybackState();
                this.refreshPlaylist();
                Radio257889.getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String text = "";
                // With an active service, the text comes from its now-playing text, unless that is
                // the no_track string, plus the uri of a remote item. Without one, it describes
                // this list's current item.
                if (this.audioService != null && this.audioService.isActive()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeTrack(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves the row position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Runs before each showing of a managed dialog. Dialog 2 refills its views; dialog 3 chooses
     * the lookup for trackInfoItem: a StreamInfoTask for a live stream with a new uri, empty
     * stream info for one equal to lastBadHtml, a MetadataTask for an asset, and a RemoteInfoTask
     * for anything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo) {
                this.refreshTrackViews();
            }
        } else if (id == 3) {
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewHtml(item.uri)) {
                        this.trackInfoItem = item;
                        TrackInfoCallback streamReceiver = new Radio257889StreamInfoCallback(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamReceiver);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    this.showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                this.trackInfoItem = item;
                TrackInfoCallback itemReceiver = new Radio257889TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    MetadataTask assetInfoTask = new MetadataTask(itemReceiver);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String assetName = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // The folder prefixes the asset name only when set and non-empty. Example:
                        // folder "f" and uri "a.mp3" give "f/a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        // An asset that cannot be opened still ends the lookup: the posted
                        // runnable shows the info dialog for the item without asset metadata.
                        if (this.handler != null) {
                            this.handler.post(new Radio257889ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(itemReceiver);
                this.trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to look up, the progress dialog is removed and the failure reported
            // through the handler, so the removal runs after this prepare call returns.
            if (this.handler != null) {
                this.handler.post(new Radio257889TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the group codes setTrackAsSound requested with. An empty grantResults,
     * which an interrupted request produces, counts as denied. Every path, including the
     * superclass one, clears the pending request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 3: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            case 2: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 1: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only expandable lists react: ads are refreshed, and the manager's stored status decides.
     * EXPANDED expands again, SAVED reloads the saved JSON with the 24-hour limit, and other
     * statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio257889_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.refreshPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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

    /**
     * retainingInstance is set here and cleared in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match those onCreate reads, including the spelling "LastBad7Html". The scroll
     * offset is read from the live view only while the info dialog shows, and onCreate reads 0
     * when it was not stored.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackTitle);
        bundle.putString("TrackInfoAlbum", this.trackAlbum);
        bundle.putString("TrackInfoArtist", this.trackArtist);
        bundle.putString("TrackInfoYear", this.trackYear);
        bundle.putString("TrackInfoShoutcast", this.trackShoutcast);
        bundle.putString("TrackInfoDescription", this.trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binding passes the intent to onBind, which reads only PLAYER_TYPE; a bind never delivers the
     * START action to onStartCommand. Each receiver is registered with the local broadcast manager
     * only when its field is null.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlayerType(this);
        if (!this.audioServiceBound && !this.bindingAudioService) {
            this.bindingAudioService = true;
            Intent intent = new Intent("com.mivorio.dev665279.app975260.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            // These actions are the BROADCAST_* strings that AudioService sends; a change on
            // either side must change both.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev665279.app975260.Radio257889.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev665279.app975260.Radio257889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev665279.app975260.Radio257889.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev665279.app975260.Radio257889.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev665279.app975260.Radio257889.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // Does nothing until the service connection arrives; onServiceConnected then calls it
        // again.
        this.updatePlaybackUi();
    }

    /**
     * An expandable list is saved unless the manager is already saving or expanding. The sync is
     * cancelled, and services and receivers are released, so no callback touches the screen while
     * it is stopped. Blinking and polling end, and the cached title and seek bar views are looked
     * up again later.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistIsExpandable && !Radio257889_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.audioServiceBound) {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.bindingAudioService = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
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
        this.stopBlinking();
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * -1 as background leaves the controls' background unchanged. The body color goes to
     * applyColors, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyColor) {
        if (backgroundColor != -1) {
            this.controlsBackgroundColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        this.applyColors(bodyColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Receives the ringtone service's success and error broadcasts and takes no action on either.
     */
    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * LOADED and EXPANDED both take the manager's current list with repeat OFF and the stored
     * shuffle mode, sync the service and redraw. NOT_LOADED asks for an expansion from resources.
     * ERROR only ends the refresh animation when expanding failed.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean copyPlaylistState = false;
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app975260.Radio257889.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This flag is computed before this.playlist is replaced, so it compares the
                // service's playlist with the old local one. The service adopts the loaded
                // playlist only if it held none or was playing the earlier copy of this one.
                // Moving this check below the assignment would change that outcome.
                if (Radio257889.this.audioService != null && (Radio257889.this.audioService.getPlaylist() == null || Radio257889.this.audioService.getPlaylist().isSameAs(Radio257889.this.playlist))) {
                    copyPlaylistState = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio257889.this.getPlayMode();
                Playlist loadedPlaylist = Radio257889_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio257889.this.playlist = loadedPlaylist;
                    Radio257889.this.playlist.repeatMode = repeatMode;
                    Radio257889.this.playlist.shuffleMode = shuffleMode;
                    Radio257889.this.syncServicePlaylist(Radio257889.this.playlist);
                    Radio257889.this.updatePlaylistView();
                    if (Radio257889.this.cacheServiceBound) {
                        Radio257889.this.startCacheSync();
                    }
                    // A loaded list is written back at once. After an expansion no save follows,
                    // since the expand request already asked the manager to save.
                    Radio257889.this.savePlaylist();
                    if (copyPlaylistState) {
                        Radio257889.this.audioService.setPlaylist(Radio257889.this.playlist);
                        Radio257889.this.audioService.playerType = 3;
                    }
                    // The service may now hold the new list, so controls, time and the paused
                    // blinking are refreshed against it.
                    Radio257889.this.updatePlaybackUi();
                    if (Radio257889.this.audioService != null && Radio257889.this.isPlayingPlaylist() && Radio257889.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio257889.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev665279.app975260.Radio257889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio257889.this.refreshPlaylist();
                return;
            }
            if ("com.mivorio.dev665279.app975260.Radio257889.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio257889.this.audioService != null && (Radio257889.this.audioService.getPlaylist() == null || Radio257889.this.audioService.getPlaylist().isSameAs(Radio257889.this.playlist))) {
                    copyPlaylistState = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio257889.this.getPlayMode();
                Playlist expandedPlaylist = Radio257889_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Radio257889.this.playlist = expandedPlaylist;
                    Radio257889.this.playlist.repeatMode = repeatMode;
                    Radio257889.this.playlist.shuffleMode = shuffleMode;
                    Radio257889.this.syncServicePlaylist(Radio257889.this.playlist);
                    Radio257889.this.updatePlaylistView();
                    if (copyPlaylistState) {
                        Radio257889.this.audioService.setPlaylist(Radio257889.this.playlist);
                        Radio257889.this.audioService.playerType = 3;
                    }
                }
                // The animation ends even when the manager had no list to hand over.
                Radio257889.this.stopRefreshAnimation();
                return;
            }
            if ("com.mivorio.dev665279.app975260.Radio257889.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            if ("com.mivorio.dev665279.app975260.Radio257889.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status is ignored. A status name that is not a PlaylistStatus constant
                // makes valueOf throw.
                String status = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        default: {
                            return;
                        }
                        case ERROR_SAVING: 
                        case ERROR_LOADING: {
                            return;
                        }
                        // Only ERROR_EXPANDING leaves the switch and reaches the animation stop;
                        // every other status returns first.
                        case ERROR_EXPANDING: 
                    }
                    Radio257889.this.stopRefreshAnimation();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored while the service holds another list. This keeps one screen from
     * showing another screen's playback.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio257889.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);
                // Preparing shows the title and pause button and resets the time. Stopped resets
                // progress, shows play and blanks any title other than no_track. Playing refreshes
                // and restarts polling. Paused starts blinking. Each state change also redraws the
                // rows.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    default: {
                        break;
                    }
                    case Preparing: {
                        if (Radio257889.this.audioService != null) {
                            Radio257889.this.setTrackTitle(Radio257889.this.audioService.getNowPlayingText());
                        }
                        Radio257889.this.updateControls(true);
                        Radio257889.this.stopBlinking();
                        if (Radio257889.this.seekBar != null) {
                            Radio257889.this.seekBar.setProgress(0);
                        }
                        Radio257889.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Radio257889.this.resetProgress();
                        Radio257889.this.updateControls(false);
                        Radio257889.this.stopBlinking();
                        if (Radio257889.this.statusText != null && !Radio257889.this.statusText.equals(Radio257889.this.getString(R.string.no_track))) {
                            Radio257889.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Radio257889.this.updatePlaybackUi();
                        Radio257889.this.updateControls(true);
                        Radio257889.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Radio257889.this.updateControls(false);
                        Radio257889.this.startBlinking();
                        break;
                    }
                }
                RecyclerView.Adapter adapter = Radio257889.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio257889.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    Radio257889.this.seekBar.setProgress(position);
                    Radio257889.this.setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                Radio257889.this.setCurrentTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // An empty text shows the no_track string. While the service is stopped and a
                    // real title is showing, the new text is replaced by an empty one. Example: a
                    // stopped service announcing "Song" over a shown "Song" leaves the title
                    // blank.
                    if (Radio257889.this.audioService != null && Radio257889.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio257889.this.statusText != null && !Radio257889.this.statusText.equals(Radio257889.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Radio257889.this.getString(R.string.no_track);
                }
                Radio257889.this.setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED needs no work here; the NOW_PLAYING_TEXT_CHANGED that follows it sets
            // the title. An error message is shown as the title.
            if ("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(action)) return;
            if (!"com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action)) return;
            String error = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
            if (error == null) return;
            Radio257889.this.setTrackTitle(error);
        }
    }

    /**
     * Runs in the background and returns whether any cache record changed; onPostExecute redraws
     * the rows when it did and the task was not cancelled. With a service it also mirrors playback
     * state into the records and starts queued downloads; without one it only checks the files.
     */
    final class CacheSyncTask
    extends AsyncTask {
        Radio257889 host;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (this.host.playlist != null && this.host.cacheService != null) {
                boolean canDownload = NetworkState.isDownloadAllowed();
                if (this.host.audioService != null) {
                    boolean playingThisPlaylist = this.host.playlist.isSameAs(this.host.audioService.getPlaylist());
                    // When another list plays, the current item is AudioItem.empty(), which no
                    // item of this list matches, so every isCurrent is false.
                    AudioItem currentItem = playingThisPlaylist ? this.host.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.host.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.host.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (this.host.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.host.cacheService.getItem(uri);
                                // A saved item whose file is gone is marked unsaved. A DOWNLOADED
                                // item that is not yet saved becomes saved if its file exists, and
                                // NONE otherwise.
                                if (cacheItem.saved) {
                                    if (!this.host.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.host.cacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (this.host.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.host.cacheService.setItemSaved(uri, true);
                                    } else {
                                        this.host.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED item starts downloading only when NetworkState allows
                                // downloads and the item is downloadable and not live.
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.host.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    this.host.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING when it
                            // plays from the network, PLAYING when it plays a cached file or
                            // asset, and PAUSED when paused. While preparing or stopped, the
                            // record is left as it is.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (this.host.audioService.isPlaying()) {
                                    if (this.host.audioService.isStreaming()) {
                                        service = this.host.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.host.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.host.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.host.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the saved flags and DOWNLOADED records are
                    // checked against the files; unchanged items skip the changed flag through
                    // continue.
                    int count = this.host.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.host.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.host.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.host.cacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    if (this.host.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.host.cacheService.setItemSaved(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (this.host.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.host.cacheService.setItemSaved(uri, true);
                                    } else {
                                        this.host.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.host.playlist != null) {
                AudioCacheService audioCacheService = this.host.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The redraw happens on the main thread, after the records were changed in the background.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && this.host.recyclerView != null) {
                RecyclerView.Adapter adapter = this.host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
