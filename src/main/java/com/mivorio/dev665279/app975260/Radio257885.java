/*
 * Runs a screen that lists audio tracks, plays them through a bound AudioService and keeps that
 * list in step with a playlist manager service and an audio cache service. A fixed list is built
 * at once from resource arrays. An expandable list is loaded from, or expanded into, a JSON file
 * by Radio257885_PlaylistManager, and the result comes back as a local broadcast to
 * PlaylistManagerReceiver, which replaces `playlist`, hands it to the audio service and redraws
 * the RecyclerView. Playback changes flow back through AudioServiceReceiver and the service
 * connection into the buttons, time text and seek bar. Ringtone actions pass through a
 * write-settings step and a storage-permission step, carried between callbacks by
 * pendingPermissionType and pendingItemIndex. onStart binds both services and registers the
 * receivers, and onStop undoes each of them.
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
 * Implements the click listener for the control buttons and the two adapter callbacks, so row taps
 * and row context menus built by PlaylistAdapter are handled here against the same playlist field.
 */
public class Radio257885 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackMenuListener {

    private static boolean enabled = true;
    /**
     * One helper shared by every instance of this activity; isParentReachable asks it whether the
     * parent screen can be reached, always passing the fixed key "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Holds -1 until onCreate fills it from AppInfo.getAppNameId; the share actions use it to
     * build a fallback message when no track text can be described.
     */
    int appNameId = -1;

    /**
     * At most one cache check runs at a time: startCacheSync cancels the previous task before
     * starting a new one, and onStop cancels and clears it.
     */
    private CacheSyncTask playlistTask;

    /**
     * True when Playlist.isExpandable reports that the resource list has to be expanded by the
     * manager service. It decides whether onStop saves the list, whether onRestart reloads it and
     * whether the refresh action exists. It survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Set while the activity is being kept across a configuration change, and cleared again in
     * every onPause.
     */
    private boolean retainingConfig;
    /**
     * Holds the ringtone kind (1 ringtone, 2 notification, 3 alarm) between the permission steps;
     * -1 means no request is in progress.
     */
    private int pendingPermissionType = -1;
    /**
     * Track position waiting for the permission steps to finish; -1 means none, and
     * onActivityResult only continues when both pending fields differ from -1.
     */
    private int pendingItemIndex = -1;
    /**
     * Set only by onToolbarSwatchReady when it receives a colour other than -1, and then painted
     * on the controls background.
     */
    private int toolbarColor;
    /**
     * Refreshed from PodcastPreferences at the start of every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so a quick series of mode changes replaces the shown text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * The start value is replaced by applyTheme, which onCreate runs with -1 and
     * onToolbarSwatchReady runs again with the toolbar tint.
     */
    private int themeColor = -536870913;
    private int themeColorDark = -536870913;
    /**
     * True only between onServiceConnected and onStop or a disconnect; playTrack reads it to
     * decide whether it must bind again.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so a second onStart in
     * that gap does not bind twice; onStop clears it together with serviceBound.
     */
    private boolean serviceStarting = false;
    /**
     * These flags gate both the entries added in onCreateTrackMenu and the matching branches of
     * onContextItemSelected, so a disabled action is neither offered nor run.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility phase of the time text while the player is paused; the blink timer flips it on
     * every tick.
     */
    private boolean blinkState = false;
    /**
     * The refresh action from the options menu; null before the menu is built and whenever
     * needRefreshAction is false.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh spinner was asked for before refreshItem existed;
     * onCreateOptionsMenu replays the request once the item is found, and the flag survives
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable and saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * track-info callbacks run on the UI thread, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();

    // Track info dialog fields
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and applied again after
     * layout in onPrepareDialog; reset to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog should show its data; the OK button and cancel clear it, and
     * onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Text for the dialog sections; a null or empty value hides that section's heading, divider
     * and text, and every value is written to and read from the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as the "GettingTrackInfo" parcelable, so after
     * recreation onCreate knows a fetch was running and onPrepareDialog for dialog 3 starts it
     * again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch; cancelling the progress dialog and onDestroy both cancel it, and the
     * finish paths set it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch produced nothing, so isNewHtml skips the
     * network for it next time; volatile so each read sees the latest write whatever thread made
     * it.
     */
    volatile String lastBadHtml;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved with
     * the instance state and compared with the no_track string to decide when to blank the title.
     */
    private String statusText;
    /**
     * The playlist this screen shows. It is replaced by the manager's playlist on load or expand,
     * and by the service's own copy when onServiceConnected finds the two are the same list.
     */
    private Playlist playlist;
    /**
     * These views are looked up lazily and cached; onStop drops titleView and seekBar so the next
     * lookup finds the views of the current layout.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Taken from the binder in onServiceConnected; it stays null until then, so every use checks
     * it, and onDestroy drops it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean audioCacheBound;
    /**
     * Set when the cache service connects. When it is null, actions that touch the cache start the
     * service with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheLoader cacheServiceRef;
    /**
     * Track index to play at launch, taken from the AutoPlayTrack extra; it is consumed by
     * refreshList or by onServiceConnected, whichever first finds both the playlist and the
     * service ready.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests that track 0 be played when no explicit track was given; it is cleared by the same
     * code that consumes autoPlayTrack.
     */
    private boolean autoPlayPending;

    /**
     * Blinks the current-time text while playback is paused. Every stop of the timer in this class
     * is followed by setting the view VISIBLE, because a stop between ticks could otherwise leave
     * the text hidden.
     */
    private BlinkTimer progressTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service position once per second while it plays. It reschedules itself only while
     * isPlaying is true, so a pause or stop ends the chain on its own and syncPlayback starts it
     * again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // After the service reference is dropped, the chain ends without rescheduling.
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                // getPosition returns -1 when no position is known, which is shown as "0:00"
                // instead of a formatted time.
                int t = audioService.getPosition();
                if (t != -1) {
                    setCurrentTime(TimeFormatter.format(t));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // The next tick is posted on the time view, the same view on which
                    // syncPlayback and onStop remove this runnable.
                    currentTimeView.postDelayed(this, 1000);
                }
            } else {
                int t = audioService.getPosition();
                if (t != -1) {
                    seekBar.setProgress(t);
                    setCurrentTime(TimeFormatter.format(t));
                } else {
                    // Here t is -1, and that value goes straight to the seek bar while the text
                    // shows "0:00".
                    seekBar.setProgress(t);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for one item: title followed by an optional "(artist, album, year)"
     * part, then the uri for remote items, and finally the whole text wrapped in the listening_to
     * string resource.
     */
    private String describeItem(AudioItem item) {
        String msg = "";
        String title = "";
        String artist = "";
        String album = "";
        String year = "";

        // A null item leaves msg empty, and the formatted resource is still returned with an empty
        // argument.
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                title = item.title;
                artist = item.artist;
                album = item.album;
                year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The bracket opens only if at least one of artist, album or year is non-empty.
                // For title "Intro" with only album "Live" the text becomes "Intro (Live)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                }
                // Parts join with ", " in a fixed order of artist, album, year, and missing parts
                // are skipped without leaving extra commas.
                if (hasArtist) {
                    title += artist;
                    if (hasAlbum) {
                        title += ", ";
                        title += album;
                    }
                    if (hasYear) {
                        title += ", ";
                        title += year;
                    }
                } else if (hasAlbum) {
                    title += album;
                    if (hasYear) {
                        title += ", ";
                        title += year;
                    }
                } else if (hasYear) {
                    title += year;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    title += ")";
                }

                msg = title;

                // Remote items add their uri after a single space, for example "Intro (Live) "
                // followed by the stream uri.
                if (item.isRemote()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                msg = item.uri;
            }
        }

        return getString(R.string.listening_to, msg);
    }

    /**
     * pendingPermissionType doubles as the request code passed to requestPermissions, so
     * onRequestPermissionsResult can switch on 1, 2 and 3. pendingItemIndex holds the track
     * position, not a request code. Both return to -1 on every way out: refusal, cancel or
     * completion.
     */
    private void requestRingtonePermission(int permissionType, int position) {
        // Both values are stored before any check, because the dialog, the permission result and
        // the settings result all read them later, in separate callbacks.
        pendingPermissionType = permissionType;
        pendingItemIndex = position;

        // On releases before runtime permissions, this check reports the permission as granted, so
        // the branch below that sets the ringtone runs at once.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // showAlert passes this one listener to both buttons, so the switch on `which`
                // tells OK from Cancel; any button other than OK abandons the request.
                DialogInterface.OnClickListener button = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored kind (1, 2 or 3);
                                // onRequestPermissionsResult switches on it to choose the ringtone
                                // type.
                                ActivityCompat.requestPermissions(Radio257885.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing with back or a touch outside abandons the request just as Cancel
                // does.
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                };
                showAlert(getString(R.string.file_save_permission_request), button, cancel);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        } else {
            // Permission has already been granted
            switch (permissionType) {
                // The kind maps to a RingtoneManager type here and again in
                // onRequestPermissionsResult, so the two switches must stay in step; a kind other
                // than 1 to 3 does nothing but still clears the pending fields.
                case 1:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist. The maximum age is in
     * milliseconds: onCreate passes 0 while a track info dialog is showing or being fetched, and
     * otherwise 1000*60*60*24 = 86,400,000, one day. The outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent service  = new Intent("com.mivorio.dev665279.app975260.Radio257885.PlaylistManager.action.LOAD", null,
                this, Radio257885_PlaylistManager.class);
        service.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257885_playlist.json");
        service.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(service);
    }

    /**
     * Clears the fetch state at once on the calling thread, then posts the UI work to the handler,
     * which replaces the progress dialog 3 with the info dialog 2 for a live stream.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @SuppressWarnings("deprecation")
                @Override
                public void run() {
                    removeDialog(3);    // Get Metadata

                    String lineSep = System.getProperty("line.separator");

                    String title = "";
                    String s_metadata = "";
                    // The comparison with StreamInfo.empty() is by reference, so only that shared
                    // instance, or null, counts as no information; then the title is the item
                    // title alone and the stream section stays empty and hidden.
                    if (info == null || info == StreamInfo.empty()) {
                        title = item.title;
                    } else {
                        if (info.getSongTitle().length() > 0) {
                            // A known song title goes under the item title after two line
                            // separators.
                            title = item.title + lineSep + lineSep + info.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        // Five lines are built: online or offline (any non-zero status counts as
                        // online), current and unique listeners, peak, maximum and bitrate.
                        s_metadata = getString(info.status != 0
                                        ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSep
                                + getString(R.string.metadata_current_listeners, info.currentListeners,
                                        info.uniqueListeners)
                                + lineSep
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineSep
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineSep
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = s_metadata;
                    // A stream fills none of these fields, so clearing them hides the artist,
                    // album and year sections left over from an earlier track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);  // Track Info

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shuffle is set on both the local and the service playlist, then the mode name is stored
     * under PLAYLIST_MODE, which getPlaylistShuffle reads before anything else. The toast appears
     * only for a non-empty message: the indicator button passes text and the menu items pass null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist srvPlaylist;
        if (audioService != null) {
            srvPlaylist = audioService.getPlaylist();
        } else {
            srvPlaylist = null;
        }
        if (srvPlaylist != null) {
            srvPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getPlaylistShuffle call that follows straight
                // away reads the new mode.
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service receives the mode through its own setter, while the local playlist field is
     * written directly, and the mode name is stored under REPEAT_MODE in the same preferences
     * file.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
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
     * The same click handler serves OK and Cancel, so callers tell them apart by the `which`
     * argument; the cancel handler covers a dismissal with neither button.
     */
    private void showAlert(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
        android.support.v7.app.AlertDialog.Builder builder  = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler);
        builder.create().show();
    }

    /**
     * The pause button shows only when the service plays and holds this screen's playlist; for
     * example, while another playlist plays, isPlaying is true but play stays visible. Play and
     * pause are switched with GONE so exactly one of them takes space when both exist.
     */
    private void updateControls(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * Checks the cache records of the playlist's items against the files on disk, in place of a
     * check that is still running.
     */
    private void startCacheSync() {
        // cancel(true) may interrupt the old task; its loop stops at the next isCancelled check,
        // and its onPostExecute skips the redraw.
        if (playlistTask != null) {
            playlistTask.cancel(true);
        }
        playlistTask = new CacheSyncTask();
        // The activity reference has to be set before execute, because doInBackground reads every
        // piece of state through it.
        playlistTask.activity = this;
        playlistTask.execute();
    }

    /**
     * False when no cache service is bound or the name is null or empty; otherwise the file at the
     * path the cache service gives for that name must exist on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Callers pass a track uri. It returns false for null, or for the uri that last produced no
     * stream information, so that stream is not fetched again.
     */
    private boolean isNewHtml(String html) {
        if (html == null || html.equals(lastBadHtml)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Null or empty text shows nothing. One Toast is created lazily and reused, so each new call
     * replaces the text of the toast already on screen.
     */
    private void showToast(String text) {
        if (text == null) {
            return;
        }
        if (text.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        //---show the message on screen---
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Used when writing system settings is not allowed. The user is sent to the system settings
     * screen for this package, and the flow resumes in onActivityResult with the same pending kind
     * and position.
     */
    private void requestWriteSettingsPermission(int permissionType, int position) {
        pendingPermissionType = permissionType;
        pendingItemIndex = position;

        showAlert(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri names this app, so the settings screen opens on its
                            // own write-settings switch.
                            intent.setData(Uri.parse("package:" + "com.mivorio.dev665279.app975260"));
                            // Request code 50 is the one onActivityResult watches for to resume
                            // the ringtone flow.
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared helper for this activity and the fixed key
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257885_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent screens come from the activity_000_classes string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen gives no useful result code, so the permission is checked again
        // directly. Granted with a pending request, the flow moves on to the storage permission;
        // refused, the request is dropped.
        switch(requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                        requestRingtonePermission(pendingPermissionType, pendingItemIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }

        // The superclass still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Keeps the relationship between the service's playlist and the new playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist srvPlaylist = audioService.getPlaylist();
            if (srvPlaylist != null) {
                Playlist.ensureInitialized();
                // When the service already holds a list that matches the current one, the index is
                // left as it is; otherwise the service's list must be the same as the new one, or
                // the service keeps its own list and nothing is handed over.
                if (!srvPlaylist.matches(playlist)) {
                    if (!srvPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it still points at the item the
                    // service reports as current. If not, the current item is searched in the new
                    // list first by item and then by uri, and an index not found stays -1 and is
                    // not applied.
                    int current = srvPlaylist.getCurrentIndex();
                    if (current == -1 || !AudioItem.areSame(srvPlaylist.getItem(current), audioService.getCurrentItem())) {
                        AudioItem ai = audioService.getCurrentItem();
                        if (ai != null) {
                            current = newPlaylist.indexOf(ai);
                            if (current == -1) {
                                current = newPlaylist.indexOfUri(ai.uri);
                            }
                        } else {
                            current = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(current)) {
                        newPlaylist.setCurrentIndex(current);
                    }
                }
                // The new list takes the service's playback state before it becomes the service's
                // playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service has no playlist yet, so a service that holds nothing
            // receives the new list at once.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the manager service's results. A loaded or expanded list replaces the current one,
     * with repeat forced OFF and shuffle taken from getPlaylistShuffle; NOT_LOADED falls back to
     * expanding from resources; an expanding error only hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app975260.Radio257885.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the old one, meaning the new list may take over the service.
                boolean isPlaying = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    isPlaying = true;
                }

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistShuffle();

                // The manager publishes its result in a static field rather than in the broadcast,
                // so the list is read from there.
                Playlist newPlaylist = Radio257885_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The cache check needs the cache service, so without a binding it waits for
                    // audioCacheConnection, which starts it on connect.
                    if (audioCacheBound) {
                        startCacheSync();
                    }
                    // Saving also sets the manager's static playlist to this instance, keeping the
                    // file and the manager in step with the mode changes just applied.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayback();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        // A paused player resumes the blinking time display, which a new activity
                        // instance would otherwise show steadily.
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (progressTimer != null) {
                                progressTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev665279.app975260.Radio257885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved file could be loaded, so the list is rebuilt from the resource arrays,
                // and that result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev665279.app975260.Radio257885.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same takeover test as the loaded case, taken before the playlist is replaced.
                boolean isPlaying = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    isPlaying = true;
                }

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistShuffle();

                Playlist newPlaylist = Radio257885_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden whether or not the manager returned a playlist.
                hideRefresh();
            } else if ("com.mivorio.dev665279.app975260.Radio257885.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev665279.app975260.Radio257885.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException if the status extra is not a
                    // PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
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
     * Applies the service's broadcasts to the controls. Every broadcast is ignored while the
     * service holds a different playlist, so playback started from another screen does not move
     * this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);
                // The state extra is parsed with valueOf, so it must be an exact PlaybackState
                // name.
                switch(AudioService.PlaybackState.valueOf(stateText)) {
                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // before being reset to 0.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updateControls(false);
                        if (progressTimer != null && currentTimeView != null) {
                            progressTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked after a stop, unless it already shows the no-track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // syncPlayback restarts the once-per-second polling that ended when
                        // playback paused or stopped.
                        syncPlayback();

                        updateControls(true);
                        if (progressTimer != null && currentTimeView != null) {
                            progressTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updateControls(false);
                        if (progressTimer != null) {
                            progressTimer.start();
                        }
                        break;

                    case Preparing:
                        // While preparing, the buttons already act as if playing, and the position
                        // is reset so the previous track's time does not linger.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updateControls(true);

                        if (progressTimer != null && currentTimeView != null) {
                            progressTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                }

                // Rows are redrawn after every state change so each row shows the current playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 and drives the seek bar when it exists, and
                    // the time text in both branches.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String npText = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text becomes the no-track string; while stopped, any other
                // text is blanked unless the title already shows no-track.
                if (npText == null || npText.length() == 0) {
                    npText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    npText = "";
                }
                setTrackTitle(npText);
            } else if ("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the title text; a missing message
                // leaves the title unchanged.
                String errMessage = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
                if (errMessage != null) {
                    setTrackTitle(errMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for both outcomes of the ringtone service; neither branch changes any
     * state in this activity.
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

    private boolean canWriteSettings() {
        // Before runtime permissions the write-settings permission is granted at install, so true
        // is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean isPhone() {
        // Assumed to be a phone unless the TelephonyManager exists and reports PHONE_TYPE_NONE; a
        // missing manager therefore counts as a phone.
        boolean phone = true;

        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            phone = false;
        }

        return phone;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play hands this screen's playlist to the service before the play action, so the service
        // plays this list from its current index, or from index 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                service.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", playlist != null
                        ? playlist.getCurrentIndex() : 0);
                service.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                startService(service);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop are sent to the service as action intents and do nothing while the
            // service is not bound.
            if (audioService != null) {
                Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(service);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(service);
            }
        } else if (id == R.id.prev) {
            // When the service holds this list, the service moves to the previous track; otherwise
            // only the local current index moves and the list is redrawn, without starting
            // playback.
            if (isPlayingCurrentPlaylist()) {
                Intent service = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(service);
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
            // Same split as previous: the service advances its own list, or the local list
            // advances with reason MANUAL.
            if (isPlayingCurrentPlaylist()) {
                Intent service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(service);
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
            // Toggles between sequential and shuffle, starting from the stored or inferred mode,
            // and shows which one is now on.
            if (getPlaylistShuffle() == Playlist.ShuffleMode.SEQUENTIAL) {
                String msg = getString(R.string.audio_shuffle_is_on);
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, msg);
            } else {
                String msg = getString(R.string.audio_shuffle_is_off);
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
            }
        } else if (id == R.id.indicator_repeat) {
            // A missing playlist or repeat mode counts as OFF. Each press cycles OFF to ONE_TRACK
            // to ALL_TRACKS and back to OFF.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid position. The group id carries the action (6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share) and the item id carries the position.
        boolean ok = playlist != null && playlist.isValidIndex(position);
        if (ok) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Setting a ringtone also needs telephony, so tablets without a phone radio do not get
            // that entry.
            if (ringtoneEnabled && isPhone()) {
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

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as the -1 RecyclerView gives for a row no longer bound, are
        // ignored.
        if (position < 0) {
            return;
        }

        // Tapping a row plays it at once through the same path as the play entries of the context
        // menu.
        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * The item id is the track position and the group id is the action, as set in
     * onCreateTrackMenu. An id of -1 goes to the superclass. Cases that break still return
     * true at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int track = item.getItemId();
        if (track == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch(groupId) {
            case 6: {   // Track Info
                // Only stores the item and shows the progress dialog; the fetch itself starts in
                // onPrepareDialog for dialog 3, which reads pendingTrackItem.
                if (playlist != null) {
                    AudioItem itm = playlist.getItem(track);
                    if (itm != null) {
                        boolean isStream = itm.type.isLiveStream();
                        pendingTrackItem = itm;
                        showDialog(3);  // Get Info
                    }
                }
                break;
            }

            case 4: {   // Share
                if (shareEnabled) {
                    String message;
                    Intent intent = null;
                    int errorStringId = 0;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(track);
                        if (audioItem != null) {
                            // describeItem wraps even an empty description in the listening_to
                            // resource, and an empty result falls back to a message built from the
                            // app name.
                            message = describeItem(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            errorStringId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorStringId = R.string.error_no_playlist;
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    } else {
                        // Reached only without a playlist or item, in which case errorStringId
                        // holds the matching message.
                        Toast.makeText(Radio257885.this, errorStringId, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            case 3: {
                // Write-settings permission is requested first; requestRingtonePermission then
                // handles storage access. The menu returns true even though the flow goes on
                // asynchronously.
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, track);
                    } else {
                        requestWriteSettingsPermission(3, track);
                    }
                    return true;
                }
                break;
            }

            case 11: { // Cache OnDemand
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    // Only downloadable items that are not live streams can be cached.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // The play and load pending intents each get their own request code,
                        // because pending intents whose intents differ only in extras would
                        // otherwise be merged into one.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // This intent is kept for later: the cache service fires it when the
                        // download completes, and it carries the track index, playlist id and
                        // manager prefix so the audio service can find this list again.
                        Intent playIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", track);
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio257885_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", title);
                        }
                        // A fixed list is saved here, as the load intent reads its file.
                        if (!playlistExpandable) {
                            savePlaylist();
                        }
                        Intent loadIntent = Radio257885_PlaylistManager.loadIntent(this,
                                "Radio257885_playlist.json");
                        // The nested load intent lets the audio service reload the playlist from
                        // its JSON file when it needs the list.
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service takes the download straight away; otherwise
                            // the service is started with the same uri and the autoplay intent as
                            // extras.
                            if (audioCacheService != null) {
                                // Service is still running
                                audioCacheService.enqueueDownload(
                                        audioItem.uri, false, true, pendingIntent);
                            } else {
                                // Service must be restarted
                                Intent service = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                service.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                                service.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", true);
                                service.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(service);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            return true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            }

            case 12: { // Cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Plain caching without autoplay, through the bound service or through a
                        // DOWNLOAD intent that starts it.
                        if (audioCacheService != null) {
                            // Service is still running
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            // Service must be restarted
                            Intent service = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            service.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                            service.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false);
                            startService(service);
                        }
                    }
                }
                break;
            }

            case 13: { // Remove
                // A download is cancelled only when the cache service is bound; otherwise this
                // entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case 18: { // Reset
                if (audioService != null && playlist != null) {
                    // isCurrent holds only when the service plays this list and the chosen track
                    // is its current one; then the player position is also reset, not just the
                    // stored progress.
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track);
                    boolean changed = false;
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(track), 0);
                        }
                        changed = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(track), 0);
                            changed = true;
                        }
                    }
                    // The list is redrawn only when something was reset, so the rows show the
                    // cleared progress.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 17: { // Stop
                if (audioService != null && playlist != null) {
                    // Stop and pause act only on the track the service is actually on; for any
                    // other track the case falls through to the final true.
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track);
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(service);
                        return true;
                    }
                }
                break;
            }

            case 16: { // Pause
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track);
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(service);
                        return true;
                    }
                }
                break;
            }

            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, track);
                    } else {
                        requestWriteSettingsPermission(2, track);
                    }
                    return true;
                }
                break;
            }

            case 15:
            // Both play entries take the same path as a row tap.
            case 14: {
                playTrack(track);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            }

            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, track);
                    } else {
                        requestWriteSettingsPermission(1, track);
                    }
                    return true;
                }
                break;
            }

            case 19: { // Delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null) {
                        // The cached file is deleted through the bound service, or through a
                        // DELETE intent that starts it.
                        if (audioCacheService != null) {
                            // Service is still running
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            // Service must be restarted
                            Intent service = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            service.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                            startService(service);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is forced into the toolbar with its own icon, or removed from the menu
        // entirely.
        if (shareMenuEnabled) {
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

        // The refresh item is kept only for expandable lists; a spinner requested before the menu
        // existed is shown now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload finishes the menu with the same inflater; the false flag is
        // simply passed on to it.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257885_activity_title);

        // The controls layout is inflated into the stub before any button lookups, because those
        // ids exist only after inflation.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of giving it
            // one.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip a layout pass of its own when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // True when the saved state holds a fetch that was running, which makes the playlist load
        // below ignore the cached file's age.
        boolean isGettingTrackInfo = false;

        //
        // Retrieve state (if available)
        //
        if (savedInstanceState != null){
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // This key must stay identical to the one written in onSaveInstanceState; a missing
            // key reads as null.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            isGettingTrackInfo = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // autoPlayTrack comes from the AutoPlayTrack extra and is -1 when absent or restored.
        // Auto-play of track 0 is armed only on a fresh launch that did not come from a
        // notification.
        this.autoPlayTrack = -1;
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A relaunch from a notification or a restored instance never auto-plays, so returning to
        // a running player does not restart it.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, the list is loaded or built now; when it is already loading or
        // expanding, this instance waits for that result through the receiver registered in
        // onStart.
        if (!Radio257885_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist was not loaded
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257885_track_types, R.array.Radio257885_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A pending or open info dialog passes a maximum age of 0; otherwise a saved list
                // up to one day old is accepted.
                loadPlaylist(isGettingTrackInfo || showingTrackInfo ? 0 : 1000 * 60 * 60 * 24);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The path and the id set here match those used by expandPlaylist, so lists built
                // either way carry the same path and id.
                builder.path = "Radio257885/radio_playlist_975260_665279_257885";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Radio257885_track_files, R.array.Radio257885_track_titles,
                        R.array.Radio257885_track_descriptions, R.array.Radio257885_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistShuffle();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                // A fixed list is ready at once, so the adapter is created and auto-play is tried
                // here; auto-play waits for the service connection if the service is not bound
                // yet.
                refreshList();
            }
        } else {
            // A restored instance already has these flags from the saved state; a fresh launch
            // finds them again.
            if (savedInstanceState == null) {
                boolean listExists = Playlist.isExpandable(this, R.array.Radio257885_track_types, R.array.Radio257885_track_files);
                playlistExpandable = listExists;
                needRefreshAction = listExists;
            }

            // The spinner is requested now; if the menu does not exist yet, the request waits in
            // startProgressWhenReady.
            if (Radio257885_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner is loaded into the content ad container, and again in onDelayedAdLoad.
        AdManager.loadBanner(this, layout);

        //
        // Keep track of Display Rotation
        //
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyTheme to take the colour from the toolbar theme attribute instead of a
        // given tint.
        applyTheme(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int contentTintColor) {
        // -1 means no toolbar colour was found, so the controls background keeps its colour while
        // the content tint is still applied.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyTheme(contentTintColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled, so its callback does not try to show a dialog on a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // The binding itself is released in onStop; here only the reference is dropped.
        audioService = null;
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused, while onPrepareDialog fills them on
        // every show.
        switch(id) {
            case 2: {
                // The view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing clear the flag, so the saved state no
                                // longer asks for the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            } // Info

            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the running fetch and drops the pending item. removeDialog both
                // dismisses the dialog and discards the managed instance. When no task is running,
                // cancelling changes nothing here.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            } // Get Info
        }

        return super.onCreateDialog(id);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each of the five sections below is shown only when its text is non-empty, with heading,
        // divider and text toggled together.
        if (id == 2) {    // Info
            if (showingTrackInfo && trackInfoView != null) {
                TextView title;
                View line;
                TextView text;
                View heading;
                ScrollView scrollView;

                if ((title = (TextView) trackInfoView.findViewById(R.id.title_text)) != null) {
                    // A missing title shows the track_has_no_title string instead of a blank line.
                    title.setText(
                            trackInfoTitle != null && trackInfoTitle.length() > 0
                                    ? trackInfoTitle
                                    : getString(R.string.track_has_no_title));
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);

                // Any path without a description returns early, so the scroll below is restored
                // only when there is a description; code added after this block would be skipped
                // in those cases.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                    } else {
                        return;
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                    return;
                }

                scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // The scroll is posted so it runs after layout has measured the content, since
                    // scrolling earlier would be clamped to 0.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else if (id == 3) {    // Metadata
            // The final copy is what the callbacks capture; the field may be cleared or replaced
            // before they run.
            final AudioItem itm = pendingTrackItem;
            if (itm != null) {
                if (itm.type.isLiveStream()) {
                    // A stream uri that last yielded nothing skips the network and opens the
                    // dialog with empty information.
                    if (isNewHtml(itm.uri)) {
                        pendingTrackItem = itm;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onInfoReady(StreamInfo info) {
                                processFinish(itm, info, null);
                            }

                            @Override
                            public void onError(String error) {
                                processFinish(itm, null, new Exception(error));
                            }

                            public void processFinish(final AudioItem item, final StreamInfo info, Exception exception) {
                                if (exception != null) {
                                    exception.printStackTrace();
                                }
                                // An empty result records the uri so the next request for this
                                // stream skips the fetch; any real result clears the record.
                                if (info == null || info == StreamInfo.empty()) {
                                    // Nothing got through
                                    lastBadHtml = itm.uri;
                                } else {
                                    lastBadHtml = null;
                                }
                                showTrackInfo(itm, info);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(itm.uri);
                    } else {    // No metadata and no url. Just a data message.
                        showTrackInfo(itm, StreamInfo.empty());
                    }
                } else {
                    pendingTrackItem = itm;
                    // Files that are not streams get title, artist, album and year from their
                    // metadata; the stream section is always empty for them.
                    TrackInfoCallback metaCallback = new TrackInfoCallback() {
                        @Override
                        public void onInfoReady(StreamInfo info) {
                            // A new item is built from the metadata title while keeping the
                            // original uri, description and type, so the dialog shows the file's
                            // own tags.
                            AudioItem item = new AudioItem(itm.uri, info.title, itm.description, itm.type);
                            item.artist = info.artist;
                            item.album = info.album;
                            item.year = info.year;
                            processFinish(item, null);
                        }

                        @Override
                        public void onError(String error) {
                            // On error the item is null, and the posted runnable falls back to the
                            // original item's own fields.
                            processFinish(null, new Exception(error));
                        }

                        public void processFinish(final AudioItem item, Exception exception) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (exception != null) {
                                exception.printStackTrace();
                            }
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);    // Get Metadata
                                        // source is never null: it is the item built from metadata
                                        // or the original item.
                                        AudioItem source = item != null ? item : itm;
                                        trackInfoTitle = source.title;
                                        trackInfoArtist = source.artist;
                                        trackInfoAlbum = source.album;
                                        trackInfoYear = source.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = source.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);  // Track Info
                                    }
                                });
                            }
                        }
                    };
                    // Asset files are opened through the asset manager, with a path prefixed by
                    // the playlist folder when there is one. For folder "music" and uri "a.mp3"
                    // the path is "music/a.mp3"; an empty folder leaves just "a.mp3".
                    if (itm.isAsset()) {
                        MetadataTask metadataTask = new MetadataTask(metaCallback);
                        trackInfoTask = metadataTask;
                        try {
                            String uri = itm.uri;
                            String path = this.playlist != null ? this.playlist.folder : null;
                            String assetPath = path != null && !"".equals(path) ? path + "/" + uri : uri;
                            metadataTask.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);    // Get Metadata
                                        showTrackInfo(itm, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Other items are read from their uri by the remote metadata task.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(metaCallback);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(itm.uri);
                    }
                }
            } else if (handler != null) {
                // Without a pending item there is nothing to fetch, so the progress dialog is
                // closed; this happens when a managed dialog 3 comes back after recreation.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);    // Get Metadata
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only shows a toast saying there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.share: {
                String message;
                String songName= "";
                String streamTitle= "";

                // An active service supplies the now-playing text, wrapped in listening_to unless
                // it is empty or the no-track string, followed by the stream uri when the current
                // item is remote.
                if (audioService != null && audioService.isActive()) {
                    songName = audioService.getNowPlayingText();
                    if (songName != null && songName.length() > 0
                            && !songName.equals(getString(R.string.no_track))) {
                        songName = getString(R.string.listening_to, songName);
                    } else {
                        songName = "";
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        streamTitle = item1.uri;
                        if (songName.length() > 0) {
                            songName += " ";
                        }
                        message = songName + streamTitle;
                    } else {
                        message = songName;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                } else {
                    message = "";
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                result = true;
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved first, because expanding replaces the list and
                // refreshList scrolls back to the saved row.
                savePosition();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                result = true;
                break;
            }

            // The two shuffle entries leave result false, so the item is also passed to the
            // superclass after the mode changes.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat entries count as handled only when a playlist exists.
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

            case R.id.stop:
                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }
                result = true;
                break;
        }

        // Items not handled here are passed to the superclass, and its answer is returned.
        if (!result) {
            boolean b = super.onOptionsItemSelected(item);
            if (b) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll row, playback state and current track are stored each time the activity
        // pauses.
        savePosition();
        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable list, the manager's state decides what happens: an EXPANDED result is
        // expanded again, a SAVED file is reloaded if it is at most one day old, and any other
        // status is left alone.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio257885_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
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
        // Marks that the instance is being carried over a configuration change; onPause clears the
        // mark again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when a fetch is in progress, so its absence on restore
        // means no fetch is pending.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is left out and onCreate reads the default 0.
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
    protected void onStart() {
        super.onStart();
        // playerType is read again on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The service is bound with a START intent carrying player type 3; BIND_AUTO_CREATE
        // creates the service if it is not running.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent service = new Intent("com.mivorio.dev665279.app975260.audio.action.START", null,
                    this, AudioService.class);
            service.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
            bindService(service, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache binding is made again on every start in which it is not held, since onStop
        // always releases it.
        if (!audioCacheBound) {
            bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, BIND_AUTO_CREATE);
        }

        // All receivers use LocalBroadcastManager, so only broadcasts sent in this process through
        // that manager reach them; each is registered once and removed in onStop.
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
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev665279.app975260.Radio257885.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257885.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257885.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257885.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On a first start the service reference is still null here, and the connection callback
        // does the real sync later.
        syncPlayback();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop, unless the manager is already saving or expanding,
        // in which case it writes the file itself.
        if (playlistExpandable && !Radio257885_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (playlistTask != null) {
            playlistTask.cancel(true);
            playlistTask = null;
        }

        // Both service flags are cleared, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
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
        // The blinking stops with the text left visible, and the polling chain is removed.
        if (progressTimer != null && currentTimeView != null) {
            progressTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        // Dropping the cached views forces fresh lookups after the next start.
        titleView = null;
        seekBar = null;
        hideRefresh();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes are the ringtone types stored by requestRingtonePermission, and the track
        // comes from pendingItemIndex.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            // Request codes other than the three ringtone kinds go to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared after every result, including those passed to the superclass.
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    private void applyTheme(int color) {
        // -1 means the text colour of the toolbar theme is used; otherwise the given tint is used
        // as it is.
        if (color == -1) {
            int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (resId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            themeColor = color;
        }

        // The dark colour starts as the main colour and is replaced by the theme's accent colour
        // when the toolbar theme attribute resolves, with themeColor passed to the accent lookup.
        themeColorDark = themeColor;
        int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (resId != 0) {
            themeColorDark = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), themeColor);
        }

        // The play, pause and stop icons and the title and time texts are tinted with the main
        // colour; views missing from the layout are skipped.
        ImageView imageView  = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView  = (ImageView) findViewById(R.id.pause);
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
        imageView  = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRingtoneFromTrack(int position, int type) {
        // Checks run in a fixed order, each ending in a toast: external storage mounted, a
        // playlist, a valid item, not a live stream, and for ringtones a phone. Only then does
        // SetRingtoneService receive the item, the playlist folder and the type.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(Radio257885.this,
                    getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        } else if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(position)) {
                audioItem = playlist.getItem(position);
            }
            if (audioItem != null) {
                // Live streams have no file that could be used as a sound.
                if (audioItem.type.isLiveStream()) {
                    // Remote source
                    Toast.makeText(Radio257885.this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                } else if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Radio257885.this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    // Local source
                    Intent service = new Intent(Radio257885.this, SetRingtoneService.class);
                    service.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", audioItem);
                    service.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    service.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(service);
                }
            } else {
                Toast.makeText(Radio257885.this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(Radio257885.this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * The time text is looked up lazily, so calls made before the view exists, or after onStop, do
     * nothing.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private String getRingtoneTypeName(int type) {
        int id = R.string.ringtone;
        // Every caller in this class passes one of the three RingtoneManager types; any other
        // value throws.
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The current index is set before the playlist goes to the service, so the service
            // receives a list that already points at the chosen track.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; with no adapter or no item, nothing is played.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Auto-play is turned off and the play intent names the track index, so this track
            // starts instead of the service's own choice.
            audioService.setAutoPlay(false);
            Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            service.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", position);
            startService(service);

            // Dropping titleView makes the next syncPlayback rewrite the title from the service.
            titleView = null;
            // Without a live binding, the play intent is also used to bind, and onServiceConnected
            // syncs the UI later; with one, the UI syncs at once.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(service, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                syncPlayback();
            }
        }
    }

    private static String getAnalyticsEvent() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        Intent expand = new Intent(
                "com.mivorio.dev665279.app975260.Radio257885.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio257885_PlaylistManager.class);

        // The manager's current playlist is first replaced by one built from the builder settings
        // alone, with the same path, id and modes as in onCreate, so the expansion result keeps
        // them.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio257885/radio_playlist_975260_665279_257885";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistShuffle();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio257885_PlaylistManager.setCurrentPlaylist(builder.build());

        // The four resource array ids let the manager build the track entries itself, and the
        // saving flag asks it to write the JSON file when it finishes.
        expand.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257885_track_files);
        expand.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257885_track_titles);
        expand.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257885_track_descriptions);
        expand.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257885_track_types);
        expand.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257885_playlist.json");
        expand.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
        updateRefreshItem();
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The adapter is created on the first call with this activity as all three listeners;
        // later calls only give it the new playlist.
        if (adapter == null){
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257885);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter plAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (plAdapter != null) {
                plAdapter.setPlaylist(playlist);
            }
        }

        // These are this activity's own preferences (getPreferences), not the shared file from
        // getPrefs; savePosition writes the listIndex key.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play needs both the playlist and the service; when either is missing, the flags
        // stay set for onServiceConnected.
        if (playlist == null || audioService == null) {
            return;
        }
        // An explicit track wins over the default track 0. Playback starts only when the service
        // is stopped, or paused on another list. For example, AutoPlayTrack 3 with a stopped
        // service plays track 3, and both flags are cleared.
        if (autoPlayTrack >= 0) {
            boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused()
                    && !isPlaying)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused()
                    && !isPlaying)) {
                playTrack(0);
            }
        } else {
            return;
        }

        autoPlayPending = false;
    }

    private void syncPlayback() {
        // Nothing is synced unless the service is bound and holds this screen's playlist.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.isActive()) {
                // The title is rewritten only after titleView has been dropped (in onStop or
                // playTrack), so text set by the broadcasts is not overwritten on every sync.
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int t = audioService.getPosition();
                if (t != -1) {
                    setCurrentTime(TimeFormatter.format(t));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Any pending tick is removed before a new one is posted, so only one polling
                    // chain runs.
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }

            updateControls(audioService.isPlaying());
        }
    }

    private void setTrackTitle(String text) {
        // statusText is stored even when the view is missing, so the saved state and the no-track
        // checks still see it.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void savePosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION, when no row is fully visible, is
            // stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        // Playback state and current index go into this activity's preferences
                        // next to the scroll row, written synchronously by commit.
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // Only checks that the service holds this activity's playlist, not that anything is
        // playing; it is false when either side is missing.
        if (audioService != null && playlist != null) {
            Playlist srvPlaylist = audioService.getPlaylist();
            if (playlist.isSameAs(srvPlaylist)) {
                return true;
            }
        }
        return false;
    }

    private void savePlaylist() {
        Intent save = new Intent(
                "com.mivorio.dev665279.app975260.Radio257885.PlaylistManager.action.SAVE", null,
                this, Radio257885_PlaylistManager.class);
        save.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257885_playlist.json");

        // Make sure static field in Radio257885_PlaylistManager class is up-to-date
        Radio257885_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    private SharedPreferences getPrefs() {
        // Holds the shuffle and repeat keys in a named file, separate from the activity
        // preferences used for the scroll position.
        return this.getSharedPreferences("com.mivorio.dev665279.app975260.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistShuffle() {
        // Order of preference: the stored mode, then the local playlist, then the service, then
        // SEQUENTIAL. valueOf throws if the stored text is not a mode name.
        Playlist.ShuffleMode shuffle = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            shuffle = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffle == null) {
            Playlist plist = playlist;
            if (plist != null) {
                shuffle = plist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffle = audioService.getShuffleMode();
                } else {
                    shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffle;
    }

    private void updateRefreshItem() {
        // Expanding the action view shows its progress; when the menu does not exist yet, the
        // request is kept for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clearing the flag also cancels any request that was deferred until the menu was ready.
        startProgressWhenReady = false;
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service object comes through the binder's serviceRef, and later steps check it
            // for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            syncPlayback();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (progressTimer != null) {
                        progressTimer.start();
                    }
                }
            }

            // Three cases: a service with an empty list receives this one; a service holding the
            // same list makes this screen adopt the service's copy, sharing index and state; a
            // service on another list is left untouched.
            if (playlist != null && audioService != null) {
                Playlist srvPlaylist = audioService.getPlaylist();
                if (srvPlaylist == null || srvPlaylist.size() == 0) {
                    // Service has no playlist; apply ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(srvPlaylist)) {
                    // Playlists match; use the service's copy
                    playlist = srvPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(srvPlaylist);
                    }
                }

                // Auto-play requested at launch runs here when the service was not yet bound
                // during refreshList. Clearing both flags keeps it from running a second time.
                // As there, it plays only when the service is stopped, or paused on another
                // playlist.
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                // The same rule as in refreshList: play only when the service is stopped, or
                // paused on a list other than this one.
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !isPlaying);
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayPending= false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service is pointed at its data files before the first check, so
            // startCacheSync works against loaded records.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio257885_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The bound flag is cleared so the next onStart binds again.
            audioCacheBound = false;
            cacheServiceRef = null;
        }
    };


    /**
     * Compares each playlist item's cache record with the disk and with the player on a background
     * thread, reading everything through the activity field. It returns whether any record
     * changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio257885 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            // Without a playlist or a cache service there is nothing to compare, and the result is
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Queued downloads start only when NetworkState allows downloading at the moment.
                boolean autoCache = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another list, the items are compared with an empty
                    // item, so no row counts as the playing one.
                    AudioItem audioItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on every item, so a cancelled task stops partway
                    // through.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean playing = item.isSameAs(audioItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A saved item stays saved only while its cached file exists.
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
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoCache && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaying || !playing) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item takes its state from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (isPlaying && playing) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the disk check runs, and no playback states
                    // are touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.saved) {
                                    if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(url, false);
                                    } else {
                                        // A saved record whose file still exists needs no change,
                                        // so the changed flag is not set for it.
                                        continue;
                                    }
                                    changed = true;
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object r) {
            Boolean changed = (Boolean) r;
            // A cancelled task, or one that changed nothing, leaves the list as it is.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
