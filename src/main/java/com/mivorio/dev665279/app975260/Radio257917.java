/*
 * Shows a list of radio stations and controls their playback through a bound audio service, with a
 * second bound service that caches downloaded audio. onCreate builds the list from resource arrays
 * or asks the playlist manager service to load or expand it. onStart binds both services and
 * registers local receivers, and the playback connection then reconciles the activity's playlist
 * with the service's and may start auto-play. Row taps, buttons and context menu items become
 * intents to the services, whose broadcasts update the title, time, seek bar, buttons and refresh
 * animation. onStop saves the list, unbinds and unregisters. The fields playlist, audioService and
 * audioCacheService are shared by the UI callbacks and the background CacheSyncTask.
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
import java.util.Map;

/**
 * Radio station list with playback controls driven by the audio service.
 */
public class Radio257917 extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackMenuListener {
    private static boolean enabledByDefault = true;
    /**
     * Shared by every instance; isParentReachable passes it this activity and a fixed key.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * Set to -1 until onCreate resolves it once through AppInfo. It names the app in the fallback
     * share text.
     */
    private int appNameId = -1;
    /**
     * Holds a ringtone request (1 ringtone, 2 notification, 3 alarm) while the user is on the
     * write-settings screen or a permission prompt. -1 means nothing is pending, and every
     * decline, cancel or result path resets it.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position of the row the pending ringtone request is for. It is paired with
     * permissionRequestCode and reset with it.
     */
    private int permissionItemIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerPreference = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused, so quick mode changes replace the visible text
     * instead of queuing new toasts.
     */
    private Toast toast = null;
    /**
     * Replaced by applyColors in onCreate, and again whenever the toolbar swatch arrives.
     */
    private int textColor = -536870913;
    /**
     * Derived from textColor by applyColors, or equal to it when the theme has no toolbar theme.
     */
    private int accentColor = -536870913;
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is non-null only between its registration in onStart and its removal in
     * onStop. The null checks there keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * At most one sync runs: startCacheSync cancels any earlier task, and onStop cancels the
     * current one.
     */
    private CacheSyncTask cacheTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    /**
     * These four flags gate both the entries that onCreateTrackMenu adds and the handling in
     * onContextItemSelected. Ringtone, notification and alarm start off, and sharing starts on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides whether the share item is kept as an always-shown toolbar action or removed from the
     * options menu.
     */
    private boolean shareMenuShown = true;
    /**
     * Non-null only while the inflated options menu keeps its refresh item. The refresh animation
     * expands and collapses it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides whether the refresh item survives onCreateOptionsMenu. It is saved and restored
     * across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Set when a refresh animation is asked for before the menu exists. onCreateOptionsMenu
     * replays it once the item is available.
     */
    private boolean progressPending;
    /**
     * True when the list comes through the playlist manager's load, expand and save cycle rather
     * than being built directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * After onServiceConnected this can become the very object the service holds, so index and
     * mode changes made here are seen by the service.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader pendingLoader;
    private TextView timeView;
    private TextView titleView;
    /**
     * Flipped on each blinker tick to alternate the time view between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Built on the thread that constructs the activity, which is the main thread. Fetch callbacks
     * post through it before touching dialogs.
     */
    private final Handler handler = new Handler();
    private int toolbarColor;
    /**
     * True only on a fresh launch that did not come from a notification. It is consumed once, by
     * onServiceConnected or by refreshList, whichever finds a service and a playlist first.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;
    /**
     * Track requested through the launch intent on a fresh start. -1 means none; it is reset once
     * used.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;
    /**
     * Last text given to setTitleText. It is saved across recreation and compared with the
     * no-track string to decide whether to clear the title.
     */
    private String statusText;

    /**
     * serviceBinding is set before bindService, so a second onStart while the connection is still
     * pending does not bind again. onServiceConnected sets only serviceBound, and onStop clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private View trackInfoView;
    /**
     * These fields feed the track info dialog (id 2) and are written out in onSaveInstanceState so
     * the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind progress dialog 3. It is saved as a Parcelable, and
     * a restored value puts onCreate into track-info mode.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch. It is cancelled when the progress dialog is cancelled and in onDestroy,
     * and set to null when a result arrives.
     */
    TrackInfoTask currentTask;
    /**
     * Restored from saved state and read by isNewFailedUrl: a stream whose URL equals it skips the
     * network query. It is volatile because fetch callbacks can run off the main thread.
     */
    volatile String lastFailedUrl;
    boolean showingTrackInfo;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service object is read from the binder's reference, and all the code below
            // checks audioService for null before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes the controls before any reconciliation. This only has an effect if the
            // service already holds this list.
            updatePlaybackUi();
            // A service left paused on this list shows a blinking time, the same as a Paused
            // broadcast would.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist listCopy = audioService.getPlaylist();
                if (listCopy != null && listCopy.size() != 0) {
                    // When the service already holds the same list, the activity adopts the
                    // service's copy so both share one object. The rows then show the service's
                    // current index and state.
                    boolean matchesCopy = playlist.isSameAs(listCopy);
                    if (matchesCopy) {
                        playlist = listCopy;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(listCopy);
                        }
                    }
                } else {
                    // The service has no playlist yet, so hand it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Auto-play may start only when the service is stopped, or paused on a different
                // list. It never interrupts playback or a paused session of this same list. For
                // example, a service paused on this list gives false.
                boolean mayAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit track from the intent wins over plain auto-play, and the return
                // skips the autoPlayPending branch. Both flags are cleared even when playback was
                // not allowed, so a later rebind after onStop does not auto-play.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // Plain auto-play starts from the first row, index 0.
                if (autoPlayPending) {
                    if (mayAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The order matters: the cache service switches to its data file, loads this
            // activity's cache file, and only then does startCacheSync compare records with the
            // disk.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio257917_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropped because it belongs to the cache connection that just ended.
            pendingLoader = null;
        }
    };

    /**
     * Each tick toggles the time view, which gives the blinking shown while paused. stopBlinking
     * and onStop make the view visible again so it is not left hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms for as long as the service reports playing, and stops once
     * it does not. The post goes on the seek bar when there is one, otherwise on the time view,
     * and onStop removes the callback from the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 from the service is shown as 0:00 instead of a formatted
                    // time.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Returns true when there is no TelephonyManager, or when its phone type is anything but
     * PHONE_TYPE_NONE. A device without a radio (PHONE_TYPE_NONE) gives false, which hides and
     * refuses the ringtone option.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return !(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names are read from a string-array resource for the parent activity's reachability
        // logic.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return Radio257917.parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50: returning from the system write-settings screen
        if (requestCode == 50) {
            // resultCode is not consulted; canWriteSettings decides. When the permission now
            // holds, the stored request resumes, which then moves on to the storage permission
            // step.
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionItemIndex != -1)
                    setRingtoneWithPermission(permissionRequestCode, permissionItemIndex);
            } else {
                // Refusal on the settings screen drops the pending request.
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Below Marshmallow, writing system settings needs no runtime grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    /**
     * Records the pending request before the dialog opens, so onActivityResult can resume it after
     * the user comes back from the system screen.
     */
    private void requestWriteSettingsPermission(int type, final int selectedItem) {
        permissionRequestCode = type;
        permissionItemIndex = selectedItem;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // Negative, dismiss paths and cancel all clear the pending request, so a stale
                    // index cannot be used later.
                    case DialogInterface.BUTTON_NEGATIVE: {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system write-settings page for this package. Request code 50
                        // routes the return to onActivityResult.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev665279.app975260"));
                        Radio257917.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                        break;
                    }
                }
            }
        };
        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg, clickListener,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The activity's list is handed to the service first, so the index sent with
                    // the play intent refers to it. With no playlist, index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent audioIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    audioIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    audioIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                    startService(audioIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(audioIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(audioIntent);
                }
            } else if (id == R.id.prev) {
                // While the service holds this list, previous is delegated to it. Otherwise only
                // the local cursor moves and the rows are redrawn, and with no list at all a toast
                // explains why.
                if (isPlaylistPlaying()) {
                    Intent audioIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(audioIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent audioIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(audioIntent);
                } else if (playlist != null) {
                    // Moves the local cursor forward with the MANUAL reason, then redraws the rows
                    // to show the new current item.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Reads the effective mode, with preferences taking precedence. SEQUENTIAL becomes
                // SHUFFLE, and any other value, including null, becomes SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist
                // or a null mode counts as OFF, so the first tap gives ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Precedence: the PLAYLIST_MODE preference, then the playlist's own mode, then the service's,
     * then SEQUENTIAL. valueOf throws if the stored text is not a ShuffleMode constant name.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPreferences();
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
        if (shuffleMode == null) {
            // This returns the playlist's field as it is, so a null mode there comes back as null
            // rather than falling through to the later sources.
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * The mode is written to both the local list and the service's list, which can be the same
     * object, and is persisted so getPlaylistShuffleMode returns it next time.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist listCopy = null;
        if (audioService != null)
            listCopy = audioService.getPlaylist();
        if (listCopy != null)
            listCopy.shuffleMode = shuffleMode;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the preference is already stored when a later
                // getPlaylistShuffleMode call reads it.
                editor.commit();
            }
        }
        // A null or empty message skips the toast. The options menu relies on this by passing
        // null.
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * The service gets the mode through its setter, while the local list's field is assigned
     * directly. The choice is also persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    private void showToast(String msg) {
        // Only a non-empty message is shown, reusing the single toast created on first use.
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Menu items carry the track position as their item id and the action as their group id,
     * matching onCreateTrackMenu. An id of -1 goes straight to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            int gID = item.getGroupId();
            switch (gID) {
                // Groups 1, 2 and 3 set the row as ringtone, notification sound or alarm sound.
                // With write-settings access the request goes on directly, otherwise the user is
                // sent to grant it first. When the option is disabled, the break still ends in
                // returning true.
                case 1: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                        return true;
                    }
                    break;
                }
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(2, id);
                        else
                            requestWriteSettingsPermission(2, id);
                        return true;
                    }
                    break;
                }
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(3, id);
                        else
                            requestWriteSettingsPermission(3, id);
                        return true;
                    }
                    break;
                }
                case 4: {
                    // Shares a plain-text listening line for the chosen row. A missing playlist or
                    // item shows an error toast and sends nothing.
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String text = getListeningToText(audioItem);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                            return true;
                        }
                    }
                    break;
                }
                // Stores the item and shows progress dialog 3. onPrepareDialog for that id starts
                // the actual fetch.
                case 6: {
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Downloads the row and then plays it. This applies only to downloadable,
                // non-stream items; the play intent is prepared up front and handed to the cache
                // service to fire later.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // PendingIntent matching ignores extras, so two play intents differing
                            // only in TRACK_INDEX would otherwise be treated as one and keep the
                            // old extras. A fresh request code keeps each one distinct.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String audioTitle = audioItem.title;
                            Intent audioIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.PLAY", null,
                                    this, AudioService.class);
                            audioIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", id);
                            audioIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null)
                                audioIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            audioIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio257917_PlaylistManager.getActionPrefix());
                            if (audioTitle != null && !audioTitle.isEmpty())
                                audioIntent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", audioTitle);
                            // A fixed list is saved here, as the load intent reads its file.
                            if (!playlistExpandable) {
                                savePlaylistFile();
                            }
                            Intent playlistIntent = Radio257917_PlaylistManager.createLoadIntent(this,
                                    "Radio257917_playlist.json");
                            // A second pending intent lets the later play request reload this list
                            // from the saved JSON file through the playlist manager.
                            audioIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                            if (autoplayIntent != null) {
                                if (audioCacheService != null)
                                    audioCacheService.enqueueDownload(audioItem.uri, false, true, autoplayIntent);
                                else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(cacheIntent);
                                }
                            } else {
                                // Without a pending intent nothing is queued, but the event is
                                // still reported as handled.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                }
                // Download without playing. Streams and items that are not downloadable fall to
                // the break, which still ends in returning true.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null)
                                audioCacheService.downloadFile(audioItem.uri);
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                            return true;
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling works only while the cache service is bound. Otherwise control
                    // falls to the end, and the event is still reported as handled.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                }
                // Both play groups start the chosen row exactly as a row tap does.
                case 14:
                case 15: {
                    playTrack(id);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                // Pause acts only when this row is the current track of the list the service
                // holds. Otherwise nothing is sent, though the event is still treated as handled.
                case 16: {
                    if (audioService != null && playlist != null) {
                        Playlist currentList = audioService.getPlaylist();
                        boolean currPlaying = playlist.isSameAs(currentList) && playlist.isCurrentIndex(id);
                        if (currPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent audioIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(audioIntent);
                            return true;
                        }
                    }
                    break;
                }
                // Stop follows the same current-track check as pause.
                case 17: {
                    if (audioService != null && playlist != null) {
                        Playlist currentList = audioService.getPlaylist();
                        boolean currPlaying = playlist.isSameAs(currentList) && playlist.isCurrentIndex(id);
                        if (currPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent audioIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(audioIntent);
                            return true;
                        }
                    }
                    break;
                }
                case 18: {
                    // Reset the playback position, in the player too if it is the current track
                    if (audioService != null && playlist != null) {
                        Playlist appPlaylist = audioService.getPlaylist();
                        boolean currPlaying = playlist.isSameAs(appPlaylist) && playlist.isCurrentIndex(id);
                        boolean refreshCacheList = false;
                        if (currPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            // The player's position is reset before the row's stored progress.
                            audioService.resetPosition();
                            if (audioCacheService != null)
                                audioCacheService.setItemProgress(playlist.getUri(id), 0);
                            refreshCacheList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(id), 0);
                            refreshCacheList = true;
                        }
                        // Rows are redrawn only when a reset was actually sent.
                        if (refreshCacheList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached copy, through the bound cache service or, when it is not
                // bound, through a DELETE intent that starts it.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioCacheService != null)
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                            return true;
                        }
                    }
                    break;
                }
                // Only unknown groups reach super. Every known group that breaks out still returns
                // true below.
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            // Reached when a known group breaks out without acting, for example a disabled option
            // or a stream picked for download.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager is needed before onStart registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257917_activity_title);

        // Inflate the radio controls into the stub
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own id instead of giving it the stub's id, so the
            // lookups by control id below still match.
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedView = controlsStub.inflate();
            if (inflatedView == null)
                controlsStub.setVisibility(View.GONE);
        }

        // The buttons are looked up only after the stub is inflated, because they live in the
        // inflated controls.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its content, which lets the RecyclerView skip some
        // layout passes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
            appNameId = AppInfo.getAppNameId(this);

        boolean trackInfoMode = false;
        // Restores the track info and refresh state written by onSaveInstanceState, under the same
        // keys.
        if (savedInstanceState != null) {
            trackInfoMode = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoMode;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // An unfinished fetch counts as track-info mode, which changes the max age used when
            // loading the list below.
            if (pendingItem != null)
                trackInfoMode = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTitleText(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play track is read only on a fresh start, so recreating the activity does
            // not replay it.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // If the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the list to PlaylistManagerReceiver.
        boolean managerActive = Radio257917_PlaylistManager.isLoadingOrExpanding(this);
        if (!managerActive) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio257917_track_types,
                    R.array.Radio257917_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The load allows a saved file up to 86400000 ms old, which is 24 hours. While
                // track info is showing or being fetched, 0 is passed instead.
                if (!showingTrackInfo && !trackInfoMode)
                    loadPlaylist(86400000L);
                else
                    loadPlaylist(0L);
            } else {
                // A list that cannot expand is built right away from four parallel resource
                // arrays, with repeat off and shuffle from getPlaylistShuffleMode. It is shown
                // without going through the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio257917/radio_playlist_975260_665279_257917";
                builder = builder.fromResources(this,
                        R.array.Radio257917_track_files,
                        R.array.Radio257917_track_titles,
                        R.array.Radio257917_track_descriptions,
                        R.array.Radio257917_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = this.getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // On a fresh start during manager activity, expandability is worked out again. On
            // recreation, the restored value stands.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio257917_track_types,
                        R.array.Radio257917_track_files);
                refreshNeeded = playlistExpandable;
            }
            boolean expanding = Radio257917_PlaylistManager.isExpanding(this);
            // If the menu does not exist yet, this only marks the animation pending.
            if (expanding)
                startRefreshAnimation();
        }

        // Force volume control to have access to audio
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout containerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, containerLayout);

        // Keeps the display rotation read at creation time.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
        // -1 means no swatch color yet, so the text color comes from the toolbar theme.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The track info dialog. Both OK and cancel clear showingTrackInfo, so the dialog is
            // not brought back after recreation.
            case 2: {
                // Track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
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
            case 3: {
                // Progress while track info is being fetched
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and forgets the item. It
                // only acts when a task is recorded.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is kept as an always-shown action with its icon, or removed when
        // shareMenuShown is false.
        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // The refresh item is kept only for lists that go through the manager. An animation
        // requested before the menu existed is started now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // The banner is loaded again into the same container that onCreate used.
        super.onDelayedAdLoad();
        LinearLayout containerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, containerLayout);
    }

    @Override
    protected void onDestroy() {
        // Stops a running info fetch so its callback does not post dialog work after the activity
        // is gone.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        String desc = null;
        switch (item.getItemId()) {
            // Saves scroll and playback position first, then asks the manager to rebuild the list
            // and starts the refresh animation.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (item.getItemId() == R.id.shuffle_mode_on)
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                // The null message skips the toast. handled stays false, so the item is also
                // passed to super.
                setPlaylistMode(shuffleMode, desc);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_all:
            case R.id.repeat_mode_single: {
                // Repeat menu choices are ignored until a playlist exists, and without one the
                // item falls through to super.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    if (item.getItemId() == R.id.repeat_mode_all)
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    else if (item.getItemId() == R.id.repeat_mode_single)
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;

                    setRepeatMode(repeatMode, desc);
                    handled = true;
                }
                break;
            }
            // Prefers the service's now-playing text, ignoring the no-track placeholder, and
            // appends the URI of a remote item. With no service track, the playlist's current row
            // is used, and with neither, the app name.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track)))
                            text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem;
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = getListeningToText(audioItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(audioIntent);
                }
                handled = true;
                break;
            }
            // Only shows a toast; no scrolling happens.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        // Handled items return true. Everything else is passed to super, which decides the result.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else
            return true;
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and playback state are saved on each pause, and retention is reset until
        // the next configuration change.
        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * Builds the share line for an item. Title "Song", artist "A" and year "1999" with no album
     * give "Song (A, 1999)", followed by a space and the URI when the item is remote. An untitled
     * item uses only its URI, and the result is wrapped in the listening_to string.
     */
    private String getListeningToText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String itemTitle = audioItem.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    itemTitle += " (";
                    if (hasArtist) {
                        itemTitle += artist;
                        if (hasAlbum)
                            itemTitle += ", " + album;
                        if (hasYear)
                            itemTitle += ", " + year;
                    } else if (hasAlbum) {
                        itemTitle += album;
                        if (hasYear)
                            itemTitle += ", " + year;
                    } else if (hasYear)
                        itemTitle += year;

                    itemTitle += ")";
                }
                if (audioItem.isRemote()) {
                    if (itemTitle.length() > 0)
                        itemTitle += " ";
                    itemTitle += audioItem.uri;
                }
                text = itemTitle;
            } else {
                String path = audioItem.uri;
                if (path != null && path.length() > 0)
                    text = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is filled from the trackInfo fields. Dialog 3 starts the fetch for pendingItem
        // each time it is prepared.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View headerView;
                    View sepView;
                    // Every section below is shown with its heading and separator when its text is
                    // non-empty, and hidden as a whole otherwise. Only the title falls back to a
                    // placeholder.
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            textView.setText(trackInfoTitle);
                        else
                            textView.setText(getString(R.string.track_has_no_title));
                    }
                    headerView = trackInfoView.findViewById(R.id.artist_heading);
                    sepView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (sepView != null)
                            sepView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (sepView != null)
                            sepView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    sepView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (sepView != null)
                            sepView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (sepView != null)
                            sepView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    sepView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (sepView != null)
                            sepView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (sepView != null)
                            sepView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    sepView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (sepView != null)
                            sepView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (sepView != null)
                            sepView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    sepView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (sepView != null)
                            sepView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the new text has been laid
                                // out. Otherwise the saved offset could exceed the content height
                                // at that moment.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (sepView != null)
                            sepView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3: {
                AudioItem infoItem = pendingItem;
                if (infoItem != null) {
                    // A live stream is queried for stream info unless its URL equals
                    // lastFailedUrl. In that case, or on a query error, the dialog opens with
                    // empty stream info.
                    if (infoItem.type.isLiveStream()) {
                        if (isNewFailedUrl(infoItem.uri)) {
                            pendingItem = infoItem;
                            final AudioItem streamItem = infoItem;
                            StreamInfoTask task =
                                    new StreamInfoTask(new TrackInfoCallback() {
                                        public void onInfoReady(StreamInfo info) {
                                            showTrackInfo(streamItem, info);
                                        }

                                        public void onError(String error) {
                                            showTrackInfo(streamItem, StreamInfo.empty());
                                        }
                                    });
                            currentTask = task;
                            task.execute(new String[]{infoItem.uri});
                            return;
                        }
                        showTrackInfo(infoItem, StreamInfo.empty());
                        return;
                    }
                    // Other items get tag metadata: from the asset file when the item is an asset,
                    // otherwise from its remote URI.
                    pendingItem = infoItem;
                    final AudioItem metadataItem = infoItem;
                    TrackInfoCallback receiver = new TrackInfoCallback() {
                        @Override
                        public void onInfoReady(final StreamInfo metadata) {
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        if (metadata != null) {
                                            String title = metadata.title;
                                            // An empty metadata title falls back to the playlist
                                            // item's title, and the description always comes from
                                            // the item. The stream section is cleared because it
                                            // applies to streams only.
                                            trackInfoTitle = title.length() > 0 ? title : metadataItem.title;
                                            trackInfoArtist = metadata.artist;
                                            trackInfoAlbum = metadata.album;
                                            trackInfoYear = metadata.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = metadataItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        } else {
                                            showToast(getString(R.string.unable_to_get_metadata));
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(final String error) {
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showToast(getString(R.string.unable_to_get_metadata));
                                    }
                                });
                            }
                        }
                    };
                    if (infoItem.isAsset()) {
                        MetadataTask task = new MetadataTask(receiver);
                        currentTask = task;
                        try {
                            String path = infoItem.uri;
                            String dir = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder. Folder "stations"
                            // and item "a.mp3" give "stations/a.mp3", and an empty or missing
                            // folder leaves the path as it is.
                            String assetPath = dir != null && !"".equals(dir) ? dir + "/" + path : path;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            // A missing asset ends the fetch the same way an error callback would:
                            // state is cleared and the dialog is replaced by a toast.
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showToast(getString(R.string.unable_to_get_metadata));
                                    }
                                });
                            }
                            return;
                        }
                    }
                    RemoteInfoTask task = new RemoteInfoTask(receiver);
                    currentTask = task;
                    task.execute(new String[]{infoItem.uri});
                    return;
                }
                // With nothing to fetch, the progress dialog is removed. This is posted so the
                // removal happens after preparation has finished.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 are the ones setRingtoneWithPermission passed to
        // requestPermissions, so each maps back to its ringtone type and applies to the stored
        // row.
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0)
                        && (grantResults[0]
                        == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAs(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0)
                        && (grantResults[0]
                        == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAs(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0)
                        && (grantResults[0]
                        == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAs(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending request is cleared after every result, granted or not, including codes
        // handled by super.
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return, an expandable list follows the manager's last status: EXPANDED triggers a new
        // expansion, and SAVED reloads the file with the 24-hour max age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio257917_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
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
        // Marks that the activity is being recreated for a configuration change. onPause resets
        // it.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Written under the keys that onCreate reads back.
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is up. Otherwise the key is not
        // written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Stores the first fully visible row, with -1 (none fully visible) saved as 0, plus the
     * playlist's state and current index. It uses this activity's private preferences, separate
     * from the file that holds the mode settings. refreshList reads listIndex back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerPreference = PodcastPreferences.getPlayerType(this);

        // Binds with a START intent carrying the player type. The guard stops a second bind while
        // one is pending or established.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev665279.app975260.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Binding the cache service leads to its connection callback, which loads the cache
            // records and starts a sync.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers go on the local broadcast manager, so they only hear broadcasts sent
        // inside this process.
        if (audioReceiver == null) {
            IntentFilter playbackFilter =
                    new IntentFilter("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED");
            playbackFilter.addAction("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackFilter.addAction("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED");
            playbackFilter.addAction("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED");
            playbackFilter.addAction("com.mivorio.dev665279.app975260.broadcast.ERROR");
            playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, playbackFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter =
                    new IntentFilter("com.mivorio.dev665279.app975260.Radio257917.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev665279.app975260.Radio257917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev665279.app975260.Radio257917.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev665279.app975260.Radio257917.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev665279.app975260.Radio257917.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Uses any service reference kept from before the last onStop. On a first start
        // audioService is still null and nothing changes.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved to its file unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Radio257917_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // Cancelled here because the task reads the cache service, which is about to be unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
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

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (timeView != null)
            timeView.removeCallbacks(progressUpdater);
        // Dropping the cached title view makes updatePlaybackUi set the title again after the next
        // start. The seek bar is looked up again by resetProgress.
        titleView = null;
        seekBar = null;
        // Blinking is stopped and the time made visible, so a paused state does not leave it
        // hidden.
        if (blinker != null)
            blinker.stop();
        if (timeView != null)
            timeView.setVisibility(View.VISIBLE);
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        // -1 means the swatch had no vibrant color, so the controls bar keeps its background and
        // only the text colors are applied.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);
            if (bar != null)
                bar.setBackgroundColor(toolbarColor);
        }
        applyColors(textColor);
    }

    private void applyColors(int textColor) {
        // The toolbar theme is resolved again below, to derive an accent color from the chosen
        // text color.
        if (textColor == -1) {      // Set textcolor based on toolbar
            int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            this.textColor = textColor;
        }
        accentColor = this.textColor;
        int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId),
                    this.textColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN and the title and time texts are
        // recolored, all with the same text color.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.textColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(this.textColor);
        }

        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257917_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String getAnalyticsEventName() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        // Each entry uses the row position as its item id and the action as its group id, which is
        // what onContextItemSelected decodes. Invalid positions get no menu entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone option appears only when hasPhoneService returns true.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0)
            return;

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is ignored while the service holds a different list, so playback of
            // another list never changes these controls.
            if (!isPlaylistPlaying())
                return;

            if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button, and resets the seek bar
                    // and time to zero before any position arrives.
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    }
                    // Stopped clears the title unless it already shows the no-track text.
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;
                    }
                    case Playing: {
                        // updatePlaybackUi restarts the one-second progress loop for the playing
                        // track.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                }
                // Rows are redrawn after every state change so the playing row's indicator follows
                // the state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0, shown as 0:00.
                    int pos = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. While the service is stopped and the
                // title shows something other than that string, new text is blanked instead.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                } else
                    nowPlaying = getString(R.string.no_track);
                setTitleText(nowPlaying);
            } else if ("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a broadcast without a message changes
                // nothing.
                String msg = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTitleText(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev665279.app975260.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app975260.Radio257917.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old list. The service receives the new list only if it had none or was on the
                // old one.
                boolean playerMatchesManager = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // A loaded list starts with repeat off and the shuffle mode from
                // getPlaylistShuffleMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist newPlaylist = Radio257917_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    // Cache states are checked again for the new items, but only while the cache
                    // service is bound.
                    if (cacheBound) {
                        startCacheSync();
                    }
                    savePlaylistFile();
                    if (playerMatchesManager) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev665279.app975260.Radio257917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The file may have been expired, so try an expansion
                expandPlaylist();
            } else if ("com.mivorio.dev665279.app975260.Radio257917.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as a load, without the cache sync or the save, because the expand
                // request carries SAVE_AFTER_EXPANDING.
                boolean playerMatchesManager = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist newPlaylist = Radio257917_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    if (playerMatchesManager) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The animation stops even when no list arrived.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev665279.app975260.Radio257917.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev665279.app975260.Radio257917.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error stops the refresh animation. Load and save errors are
                // received without visible change.
                String statusName = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(statusName);
                    switch (errorStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Carries the current track position over from the service's playlist
     * into a freshly loaded one and hands it to the service.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                // Runs before matches and isSameAs are used on the lists.
                Playlist.ensureInitialized();
                // Nothing is carried over when the service's list already matches. When it does
                // not match but is still the same list by isSameAs, the position is carried over;
                // any other list leaves the new one untouched and skips the handover below.
                if (!currentList.matches(playlist)) {
                    if (!currentList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's list index is trusted only if the item there is the service's
                    // current item. Otherwise the new list is searched by item, then by URI. For
                    // example, if the service's list says 3 but its current item sits at 5 in the
                    // new list, 5 is used.
                    int index = currentList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentList.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(audioItem.uri);
                        } else
                            index = -1;
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied whenever the service has a list, even
                // when the index was not.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached even when the service had no list, so a freshly loaded list is handed over
            // in that case too.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private SharedPreferences getAppPreferences() {
        // This file holds the shuffle and repeat settings for the audio screen, separate from the
        // per-activity preferences used for scroll position.
        return getSharedPreferences("com.mivorio.dev665279.app975260.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The manager reads the JSON file and reports PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. maxAge
     * is passed through in milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        Intent playlistIntent = new Intent("com.mivorio.dev665279.app975260.Radio257917.PlaylistManager.action.LOAD", null,
                this, Radio257917_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257917_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }

    private void savePlaylistFile() {
        Intent playlistIntent = new Intent("com.mivorio.dev665279.app975260.Radio257917.PlaylistManager.action.SAVE", null,
                this, Radio257917_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257917_playlist.json");
        // The list travels through the manager's static slot, which must be set before the service
        // starts so the SAVE action finds it.
        Radio257917_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev665279.app975260.Radio257917.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio257917_PlaylistManager.class);
        // The list placed in the manager's slot has no items from resources. The manager receives
        // the four resource array ids and fills it in, and the result arrives as
        // PLAYLIST_EXPANDED.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio257917/radio_playlist_975260_665279_257917";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist newPlaylist = builder.build();
        Radio257917_PlaylistManager.setCurrentPlaylist(newPlaylist);
        playlistIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257917_track_files);
        playlistIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257917_track_titles);
        playlistIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257917_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257917_track_types);
        playlistIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257917_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        startRefreshAnimation();
    }

    private void refreshList() {
        if (recyclerView == null)
            return;

        // The adapter is created once and afterwards only given the new list, so the RecyclerView
        // keeps its adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist,
                    R.layout.audio_list_row_radio257917));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the row that savePlaybackState stored, or to row 0 when none was stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        // Applies the same auto-play rules as onServiceConnected. Whichever of the two runs first
        // with both a list and a service consumes the flags.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matchesCopy = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !matchesCopy)) {
                    playTrack(autoPlayTrack);
                }
                // An explicit track clears both flags, through the line after this branch.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean matchesCopy = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !matchesCopy)) {
                    playTrack(0);
                }
            } else
                return;
            autoPlayPending = false;
        }
    }

    private boolean isPlaylistPlaying() {
        // True when the service holds this list, whether or not it is playing right now.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean cachedFileExists(String path) {
        // False when the cache service is unbound or the name is null or empty; otherwise it
        // checks the cache service's path for that name on disk.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    // Checks the cache records of the playlist's items against the files on disk, in place of a
    // check that is still running
    private void startCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // The task reaches the playlist and services through this reference. It must be set before
        // execute.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Second step of a ringtone request: with storage permission granted it acts right away,
     * otherwise it asks for the permission and the result arrives in onRequestPermissionsResult
     * under the same request code.
     */
    private void setRingtoneWithPermission(int requestCode, int selectedItem) {
        permissionRequestCode = requestCode;
        permissionItemIndex = selectedItem;
        if ((ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showPermissionDialog(msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        permissionRequestCode = -1;
                                        permissionItemIndex = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Passes the stored request code, which
                                        // onRequestPermissionsResult maps back to the ringtone
                                        // type.
                                        ActivityCompat.requestPermissions(Radio257917.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    }
                                    default: {
                                        permissionRequestCode = -1;
                                        permissionItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With permission already held, the three request codes map directly to the ringtone
            // types, and the pending request is then cleared.
            switch (requestCode) {
                case 1: {
                    setAudioAs(selectedItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAudioAs(selectedItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAudioAs(selectedItem, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    private void setAudioAs(int recordIndex, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        // Requires mounted external storage. Live streams are refused, and a ringtone is refused
        // when hasPhoneService returns false. The service receives the item, the list's
        // folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem recordItem = null;
                // An invalid index leaves the item null and shows the could-not-get-item toast.
                if (playlist.isValidIndex(recordIndex))
                    recordItem = playlist.getItem(recordIndex);
                if (recordItem != null) {
                    if (recordItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", recordItem);
                    intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int idResource = 0;
        // Only the three ringtone types that setAudioAs receives have names. Any other value
        // throws IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                idResource = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                idResource = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                idResource = R.string.alarm_sound;
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(idResource);
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Fetch state is cleared at once, and all dialog work is posted to the main thread,
        // because the task callbacks that call this method may not run there.
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfoFromStream(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    private void setTrackInfoFromStream(AudioItem item, StreamInfo info) {
        String msg;
        // With real stream info, the title becomes the item title, two line separators and the
        // current song, for example "Station", a blank line, then "Song". This is followed by
        // status, listener counts and bitrate lines. Without it, only the item title is shown and
        // the stream section is empty.
        if (info != null && info != StreamInfo.empty()) {
            String endl = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + endl + endl + info.getSongTitle() : item.title;
            msg = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(endl)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(endl)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(endl)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(endl)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            msg = "";
        }
        trackInfoShoutcast = msg;
        // Stream items have no tag fields, so artist, album and year are blanked and their
        // sections are hidden by onPrepareDialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isNewFailedUrl(String url) {
        // A null URL gives false. With lastFailedUrl "u1", "u2" gives true and "u1" gives false.
        return url != null && !url.equals(lastFailedUrl);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Stopping is skipped while the time view has not been looked up yet.
        if (blinker != null && timeView != null) {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // The seek bar is looked up lazily and cached, because onStop drops it.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    private void setTitleText(String msg) {
        // The text is recorded even when the title view cannot be found, so it is still saved and
        // compared later.
        statusText = msg;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(msg);
        }
    }

    private void setTimeText(String msg) {
        // Looked up on first use; the view itself stays cached across onStop.
        if (timeView == null)
            timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setText(msg);
        }
    }

    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // The menu is not ready yet; start once it has been created
            pending = true;
        }
        progressPending = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Also clears any pending start, so onCreateOptionsMenu does not replay a finished
            // animation.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    private void updatePlaybackUi() {
        // Acts only while the service holds this list. The title is written only when no title
        // view is cached yet, which is the case after onStop or playTrack drops it.
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && timeView != null) {
                    // Removing first keeps a single progress loop running when this method is
                    // called repeatedly.
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and cancel and tells them apart by the button argument.
        // Dismissing by back or outside touch goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when the service is playing this list. For example, playing=true while
        // the service holds another list still shows play.
        boolean shouldShowPlay = !(playing && isPlaylistPlaying());
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (!shouldShowPlay) {
                playButton.setVisibility(View.GONE);
            } else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (!shouldShowPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void playTrack(int position) {
        // The local cursor moves even when no service is available to play.
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        // Nothing is sent without both an adapter item at that position and a service reference.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent audioIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            audioIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", position);
            startService(audioIntent);
            // Dropping the cached title view makes updatePlaybackUi write the new track's title.
            titleView = null;
            // If the connection has dropped, the activity binds again with the play intent and
            // returns. The connection callback then updates the UI instead.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Reconciles the cache states of the playlist's items with the files on
     * storage and with what the audio service is currently playing.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute. doInBackground reads the activity's fields through
         * it on the worker thread.
         */
        Radio257917 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Queued downloads are restarted only while NetworkState allows downloading.
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another list, an empty item is used for comparison,
                    // so no row counts as the one playing.
                    AudioItem playingItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // Cancellation is checked before each item, so a cancelled sync stops part-way
                    // through and leaves the remaining records untouched.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlayingItem = audioItem.isSameAs(playingItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A saved flag whose file is missing is cleared. A DOWNLOADED
                                // state without the flag becomes the flag when the file exists,
                                // or is reset to NONE when it does not.
                                if (cacheItem.saved) {
                                    if (!activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // This state comes from the record read before the updates above,
                                // so a DOWNLOADED record just reset to NONE is still compared as
                                // DOWNLOADED here.
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistPlaying || !isPlayingItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing row's record follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, or PAUSED while paused.
                            if (playlistPlaying && isPlayingItem) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // A current item that is neither playing nor paused keeps
                                        // its record as it is.
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemSaved(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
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
            // The result tells onPostExecute whether any record changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the main thread. Rows are redrawn only if a record changed and the task was
            // not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
