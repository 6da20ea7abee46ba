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

public class Radio257914 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
    private static boolean enabledByDefault = true;
    /**
     * One helper shared by every instance of this activity; isParentReachable asks it whether the
     * parent screen can be reached under the "material" check.
     */
    private static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();
    /**
     * Set by onToolbarSwatchReady only when it receives a swatch other than -1, and then painted
     * as the background of the music controls.
     */
    private int swatchColor;
    private String statusText;
    /**
     * Set in onServiceConnected and set back to null only in onDestroy, so every use in this class
     * checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from cacheConnection's connect callback until onStop unbinds or the service
     * disconnects; onStart binds only while it is false, and a finished playlist load restarts the
     * cache sync only while it is true.
     */
    private boolean cacheServiceBound;
    /**
     * Several context-menu actions call this service directly when it is set and otherwise start
     * AudioCacheService with an equivalent intent.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before starting
     * another, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once in onCreateDialog for dialog 2; onPrepareDialog fills its children and
     * onSaveInstanceState reads its scroll view offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info scroll view. Saved under "TrackInfoScrollY", reset
     * to 0 whenever new info is shown, and re-applied after the description text is set.
     */
    int trackInfoScrollY;
    /**
     * These text fields are filled by applyTrackInfo, rendered by onPrepareDialog for dialog 2,
     * and saved and restored under matching "TrackInfo..." keys so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means dialog 3 is still in progress. It is saved
     * as "GettingTrackInfo", and a restored value makes onCreate treat a track info dialog as
     * open.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch started in onPrepareDialog for dialog 3; cancelled when that dialog is
     * cancelled and in onDestroy, and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri in isUrlChanged: when they are equal, onPrepareDialog
     * skips the network fetch and shows empty stream info. Saved and restored under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Result of Playlist.isExpandable on the track resources. When true, the playlist comes from
     * the manager service, onStop saves it and onRestart may expand or reload it.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification; onServiceConnected or
     * updateAdapter uses it at most once to start track 0 and then clears it.
     */
    private boolean shouldAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs while the activity is being
     * recreated for a configuration change, and cleared in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, kept only when onCreateOptionsMenu ran with refreshNeeded true; null
     * before the menu exists or when the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh progress was requested before the menu existed, so
     * onCreateOptionsMenu can show it; saved as "StartProgressWhenActionReady".
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set whenever the playlist is
     * expandable and saved as "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 should display filled-in info; both dialog buttons and cancel clear it,
     * and onPrepareDialog only fills the view while it is true.
     */
    boolean showingTrackInfo;
    /**
     * May stay null until the playlist manager broadcasts a result, and may be swapped for the
     * audio service's own instance in onServiceConnected so both share one current index.
     */
    private Playlist playlist;
    private CacheLoader cacheMonitor;
    /**
     * The view fields below are looked up lazily with findViewById; onStop sets seekBar and
     * trackTitleView to null so they are looked up again after the next start.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Also set to null by playTrack, because refreshPlaybackUi writes the now-playing title only
     * when this field is null.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate resolves it with AppInfo.getAppNameId.
     */
    int appNameId = -1;
    /**
     * -1 means no request is pending. Codes 1, 2 and 3 stand for ringtone, notification sound and
     * alarm sound, and the same codes serve as the permission request codes.
     */
    private int pendingPermissionCode = -1;
    /**
     * Playlist index that the pending ringtone-type action applies to; -1 when nothing is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast is reused so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyToolbarTheme, which onCreate calls with -1 and
     * onToolbarSwatchReady calls with the toolbar color.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound follows the playerConnection callbacks. serviceBindRequested stops onStart and
     * playTrack from binding twice before the connection arrives, and onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Track context menu entries for these actions are added only when the matching flag is true,
     * and onContextItemSelected rechecks the flag before acting.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    /**
     * canShare gates the per-track share entry; shareVisible decides whether the toolbar share
     * item is kept as an always-shown action or removed.
     */
    private boolean canShare = true;
    private boolean shareVisible = true;
    /**
     * Flipped on every blink tick; while false the next tick hides the time view, while true it
     * shows it.
     */
    private boolean blinkOn = false;
    /**
     * Used to post dialog work from fetch callbacks so it runs as a separate message after the
     * current call returns.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only when there is no
     * saved state; whichever of onServiceConnected or updateAdapter first sees both a playlist and
     * the service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Bound in onStart or playTrack and unbound in onStop; on connection it adopts or hands over
     * the playlist and may start auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder carries a reference to the service, read here, so the activity can call
            // AudioService methods directly.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Reflect our current state in the UI
            refreshPlaybackUi();

            // If playback is paused, start the time indicator blinking as a reminder.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // Check if the current playlist in our app is different from the current audio service playlist
            if (playlist != null && audioService != null)
            {
                // Three cases follow: the service holds an equal non-empty playlist and its
                // instance is adopted; the service holds none or an empty one and ours is handed
                // over; the service holds a different non-empty playlist and is left alone.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0)
                {
                    if (playlist.isSameAs(currentPlaylist))
                    {
                        // Use the audio service's playlist instance
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            // The adapter must get the same instance, or the rows would keep
                            // reading the replaced playlist.
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // && binds tighter than ||, so this is stopped OR (paused AND a different
                // playlist). Playing anything, or being paused on this same playlist, blocks
                // auto-play so a running or resumable session is not replaced.
                boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // A requested track wins over shouldAutoPlay, and both are reset even when
                // mayAutoPlay is false, so auto-play is tried at most once per launch.
                if (autoPlayTrack >= 0)
                {
                    // Start the requested track
                    if (mayAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    // Reset for next time
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                    return;
                }
                if (shouldAutoPlay)
                {
                    if (mayAutoPlay)
                    {
                        playTrack(0); // play the first track
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder carries a reference to the cache service, read here.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The cache file is switched and its load requested before startCacheSync, so the sync
            // task runs against this screen's cache records.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio257914_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;
            cacheMonitor = null;
        }
    };

    // Toggles the visibility of the time indicator while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Runs on each BlinkTimer tick; does nothing until timeCurrentView has been looked up.
            // stopBlinking leaves the view visible.
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Refreshes the position once, then reposts itself after 1000 ms only while the
            // service is still playing, so the chain ends by itself on pause or stop. It posts
            // through the seek bar when one exists and through the time view otherwise.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means none is known; the bar is still given -1, which
                    // SeekBar treats as 0, and the text reads "0:00".
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else
                    {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    // If still playing, update again in 1 second
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                    return;
                }

                int seekPosition = audioService.getPosition();
                if (seekPosition != -1)
                {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else
                {
                    setTimeText("0:00");
                }

                // If still playing, update again in 1 second
                if (audioService.isPlaying())
                {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds "Title (Artist, Album, Year)" from the non-empty parts and wraps it in the
     * listening_to string. Example: title "Song", artist empty, album "LP", year "1999" gives
     * "Song (LP, 1999)"; with all three empty it is just "Song". With no title the uri is used,
     * and with neither the description is empty.
     */
    private String getTrackDescription(AudioItem item)
    {
        String description = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                if (showArtist || showAlbum || showYear)
                {
                    // Each later part is joined with ", ", so a missing part never leaves an empty
                    // slot between commas.
                    String details = title + " (";
                    if (showArtist)
                    {
                        details = details + artist;
                        if (showAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if (showYear)
                        {
                            details = details + ", " + year;
                        }
                    } else if (showAlbum)
                    {
                        details = details + album;
                        if (showYear)
                        {
                            details = details + ", " + year;
                        }
                    } else if (showYear)
                    {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // For a remote item the uri follows the title after a single space, so shared text
                // carries a link to the source.
                description = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else
            {
                // No title, fall back to the URI
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    // The requested action code and playlist index are remembered while the permission request is pending.
    private void setMediaWithPermission(int permissionCode, int trackIndex)
    {
        pendingPermissionCode = permissionCode;
        pendingTrackIndex = trackIndex;

        // Writing the chosen sound needs WRITE_EXTERNAL_STORAGE, checked at runtime.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // True when the user has refused before, so a confirm dialog explains the need before
            // asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                // Explain first, then request the permission if the user agrees.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending action code, so
                                // onRequestPermissionsResult knows which sound type to set.
                                ActivityCompat.requestPermissions(Radio257914.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionCode);
                                return;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or cancelling forgets the pending action so a later
                                // permission result or settings return does not act on it.
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionCode);
            return;
        }

        // Permission already granted
        switch (pendingPermissionCode)
        {
            case 1:
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        // Cleared after running so a later onActivityResult cannot repeat the action.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; the outcome arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver. The age limit is passed
     * through as the MAX_AGE_MILLISECS extra.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257914.PlaylistManager.action.LOAD", null, this, Radio257914_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257914_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Called by the fetch callbacks with either real info or StreamInfo.empty(). The task and item
     * are cleared at once so onSaveInstanceState stops recording a fetch in progress.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Dialog 3 is removed, not dismissed, so the next showDialog(3) builds it
                    // again and onPrepareDialog starts a new fetch.
                    removeDialog(3); // Getting Track Info
                    applyTrackInfo(item, info);
                    // New info always starts at the top of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2); // Track Info
                    isUrlChanged(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist, which may be a
     * different instance, then stores it under "PLAYLIST_MODE", the value getPlaybackOrder reads
     * first. A null or empty message shows no toast.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        Playlist currentPlaylist;
        if (audioService != null)
        {
            currentPlaylist = audioService.getPlaylist();
        } else
        {
            currentPlaylist = null;
        }
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getPlaybackOrder call right after sees the new
                // mode.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaybackOrder for repeat: the service gets the mode through
     * setRepeatMode, the local playlist through its field, and the audio preferences under
     * "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Fills the trackInfo fields that onPrepareDialog renders. Example for a live stream whose
     * song title is "Song": trackInfoTitle becomes the item title, two line separators, then
     * "Song"; the stream block lists status, listeners, peak, max and bitrate on separate lines.
     */
    private void applyTrackInfo(AudioItem item, StreamInfo info)
    {
        String shoutcast;
        // StreamInfo.empty() is compared by identity: only that shared instance, or null, means no
        // stream data. An item that is not a live stream has none either (info holds its tags).
        if (info != null && info != StreamInfo.empty() && item.type.isLiveStream())
        {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else
        {
            // Without stream data the title is the item's own and the stream section is empty, so
            // onPrepareDialog hides it.
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // A file's tags; empty for a stream, so the artist, album and year sections are hidden in onPrepareDialog.
        trackInfoArtist = info != null ? info.artist : "";
        trackInfoAlbum = info != null ? info.album : "";
        trackInfoYear = info != null ? info.year : "";
        // Always comes from the item, so the description section is independent of whether a fetch
        // succeeded.
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers dismissal by back press or a touch outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows either the play or the pause button, never both. Pause shows only when playing is true
     * and the service's playlist is this one, so while another playlist plays this screen still
     * offers play.
     */
    private void updatePlayControls(boolean playing)
    {
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            } else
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
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the
     * service maps the name to a path and the file's existence on disk decides.
     */
    private boolean cachedFileExists(String uri)
    {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getCachePath(uri)).exists();
    }

    // Checks the cache records of the playlist's items against the files on disk, in place of a
    // check that is still running
    private void startCacheSync()
    {
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads this activity's fields from its background thread through this reference.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * False for a null url or one equal to lastBadHtml; onPrepareDialog then shows empty stream
     * info instead of starting a fetch.
     */
    private boolean isUrlChanged(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Needed when Settings.System.canWrite is false. The system screen opens for this package with
     * request code 50, and onActivityResult resumes with the pending code and index if the
     * permission was granted.
     */
    private void requestWriteSettings(int permissionCode, int trackIndex)
    {
        pendingPermissionCode = permissionCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Android 6.0 (API 23) requires the user to grant the write settings permission explicitly.
                        Intent action = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        action.setData(Uri.parse("package:com.mivorio.dev665279.app975260"));
                        startActivityForResult(action, 50);
                        return;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist sourcePlaylist)
    {
        if (audioService != null && sourcePlaylist != null)
        {
            Playlist currentServicePlaylist = audioService.getPlaylist();
            if (currentServicePlaylist != null)
            {
                Playlist.ensureInitialized();
                if (!currentServicePlaylist.matches(playlist))
                {
                    if (!currentServicePlaylist.isSameAs(sourcePlaylist))
                    {
                        return;
                    }
                    // The service playlist's index is trusted only if its item is the service's
                    // current item; otherwise the current item is searched in the source, first as
                    // an item, then by uri. Example: service index 4 but the current item sits at
                    // source index 7, so 7 is used.
                    int currentTrackIndex = currentServicePlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.areSame(currentServicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null)
                        {
                            currentTrackIndex = sourcePlaylist.indexOf(serviceTrack);
                            if (currentTrackIndex == -1)
                            {
                                currentTrackIndex = sourcePlaylist.indexOfUri(serviceTrack.uri);
                            }
                        } else
                        {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the source's own current index
                    // unchanged.
                    if (sourcePlaylist.isValidIndex(currentTrackIndex))
                    {
                        sourcePlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                sourcePlaylist.playbackState = audioService.getState();
            }
            // Reached when the service held no playlist, or after the alignment above.
            audioService.setPlaylist(sourcePlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored. The toast is created once with empty text and reused
     * afterwards.
     */
    private void showToast(String message)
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
     * A color of -1 means take the toolbar theme's text color; if the theme attribute resolves to
     * 0 the previous primaryColor stays. The secondary color is the theme's accent derived from
     * the primary and falls back to the primary itself.
     */
    private void applyToolbarTheme(int color)
    {
        if (color == -1)
        {
            // Use the color of the toolbar theme
            int toolbarThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0)
            {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else
        {
            primaryColor = color;
        }

        secondaryColor = primaryColor;
        int toolbarThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0)
        {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), primaryColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN, so only their shapes take the
        // color; the title and time texts use the same color.
        ImageView jukeBox = (ImageView) findViewById(R.id.play);
        if (jukeBox != null)
        {
            jukeBox.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        jukeBox = (ImageView) findViewById(R.id.pause);
        if (jukeBox != null)
        {
            jukeBox.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(primaryColor);
        }

        TextView timeInfo = (TextView) findViewById(R.id.time_current);
        if (timeInfo != null)
        {
            timeInfo.setTextColor(primaryColor);
        }

        jukeBox = (ImageView) findViewById(R.id.stop);
        if (jukeBox != null)
        {
            jukeBox.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Each guard that fails shows a long toast and returns: external storage must be mounted, a
     * playlist must exist, the index must be valid, the item must not be a live stream, and a
     * ringtone needs telephony. Otherwise SetRingtoneService receives the item, the playlist
     * folder and the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                } else
                {
                    item = null;
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone; notification and alarm sounds are
                    // allowed on devices without telephony.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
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
     * Looks the time view up on first use; later blink and updater code relies on this field being
     * set.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Marks the track current, hands the playlist to the service and sends the play action with
     * TRACK_INDEX. The adapter is asked for the item only to confirm the index holds one;
     * recyclerView must already be set up by onCreate.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes the next refreshPlaybackUi fetch and show the
            // new now-playing text.
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceBindRequested = true;
                // The UI is restored in onServiceConnected
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * statusText is recorded even when the view is not found, so onSaveInstanceState and the
     * receivers still see the last title.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int nameResId;
        if (type != RingtoneManager.TYPE_ALARM)
        {
            switch (type)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    nameResId = R.string.ringtone;
                    break;

                case RingtoneManager.TYPE_NOTIFICATION:
                    nameResId = R.string.notification_sound;
                    break;

                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else
        {
            nameResId = R.string.alarm_sound;
        }
        return getString(nameResId);
    }

    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Describes the target playlist (path, source, shuffle mode, repeat OFF, id set to this
     * class's name) as the manager's current playlist and starts EXPAND with the resource array
     * ids. The manager saves after expanding, and the refresh progress stays up until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257914.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257914_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio257914/radio_playlist_975260_665279_257914";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio257914_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257914_track_files);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257914_track_titles);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257914_track_descriptions);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257914_track_types);

        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257914_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * The adapter is created once and only gets a new playlist afterwards, which keeps
     * RecyclerView's existing view holders. The list then scrolls to the "listIndex" that
     * savePreferences stored.
     */
    private void updateAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257914));
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Repeats onServiceConnected's auto-play rule for whichever of the playlist and the
        // service arrives last: a requested track first, otherwise track 0 when shouldAutoPlay.
        // Both paths reach the reset of shouldAutoPlay, except the early return when it is already
        // false.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else
            {
                if (!shouldAutoPlay)
                {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(0);
                }
            }
            shouldAutoPlay = false;
        }
    }

    /**
     * A named preferences file shared with any code that opens the same name, unlike
     * getPreferences, which is private to this activity and holds the list position.
     */
    private SharedPreferences getAudioPreferences()
    {
        String PREFS_NAME = "com.mivorio.dev665279.app975260.AudioActivity";
        return this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Order of precedence: the stored "PLAYLIST_MODE", then the local playlist's mode, then the
     * service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaybackOrder()
    {
        SharedPreferences prefs = getAudioPreferences();
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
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

    /**
     * Runs on onPause and before a refresh. Nothing is stored until the layout manager exists; the
     * current track and playback state are stored only when a playlist exists.
     */
    private void savePreferences()
    {
        if (layoutManager != null)
        {
            // NO_POSITION (no row fully visible, as in an empty list) is stored as 0, so
            // updateAdapter scrolls to the top.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION)
            {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service's playlist isSameAs this activity's playlist; many UI updates are
     * limited to this case.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Does nothing until the time view has been looked up; otherwise it stops the timer and leaves
     * the text visible.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && timeCurrentView != null)
        {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Below API 23 (M) no runtime grant exists for system settings, so writing is treated as
     * allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        } else
        {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshAction()
    {
        // If the menu isn't inflated yet, progressWhenReady records the request and
        // onCreateOptionsMenu starts the progress. The flag is saved as
        // "StartProgressWhenActionReady" across recreation.
        boolean pending;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else
        {
            // The menu isn't ready yet; show the progress once it is
            pending = true;
        }
        progressWhenReady = pending;
    }

    /**
     * Puts the seek bar at 0 and the time text at "0:00"; used when playback stops.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Also clears progressWhenReady, so a menu inflated later does not show the progress again.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Does nothing unless the service plays this playlist. With a track it shows the elapsed time
     * and, while playing, restarts the one-second updater; removing callbacks first keeps exactly
     * one update chain.
     */
    private void refreshPlaybackUi()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int elapsedTime = audioService.getPosition();
                setTimeText(elapsedTime != -1 ? TimeFormatter.format(elapsedTime) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else
            {
                setTimeText("0:00");
            }

            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * The manager reads the playlist from its static current-playlist slot, so that slot is set
     * before the SAVE intent starts the service.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257914.PlaylistManager.action.SAVE", null, this, Radio257914_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257914_playlist.json");
        Radio257914_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex)
    {
        if (trackIndex < 0)
        {
            return;
        }

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id carries the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share)
     * and the item id carries the track index; onContextItemSelected reads both back. An invalid
     * index adds nothing and leaves the menu empty.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackIndex)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, matching the check in setRingtone.
            if (canSetRingtone && hasTelephony())
            {
                menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound)
            {
                menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound)
            {
                menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare)
            {
                menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio257914_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the write settings screen opened by requestWriteSettings. If writing is
     * now allowed and an action is pending it continues with the storage permission step;
     * otherwise the pending action is dropped. Every result still reaches super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1)
                {
                    setMediaWithPermission(pendingPermissionCode, pendingTrackIndex);
                }
            } else
            {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play and pause and stop act only when the service is connected;
     * previous and next fall back to moving the local index when the service plays something else;
     * shuffle and repeat change modes with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Resumes at the playlist's current index, or 0 without a playlist;
                    // PLAYER_TYPE 3 matches the playerType the service is given.
                    intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (viewId == R.id.prev)
            {
                // When the service is not playing this playlist, only the local current index
                // moves and the rows are redrawn; nothing starts playing.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            } else if (viewId == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            } else if (viewId == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the effective order
                // from getPlaybackOrder.
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                return;
            } else if (viewId == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF; a null playlist or null
                // mode counts as OFF, so the first press selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;

                    default:
                        return;
                }
            }
        }
    }

    /**
     * The item id is the track index and the group id the action; an id of -1 and unknown groups
     * go to super. Every handled group, including one whose guards fail, returns true at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int key = item.getItemId();
        if (key == -1)
        {
            return super.onContextItemSelected(item);
        }

        int playlistIndex = key;
        int groupId = item.getGroupId();

        // Only records the item and opens dialog 3; onPrepareDialog for that dialog starts the
        // actual fetch.
        if (groupId == 6) // Track Info
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(playlistIndex);
                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    trackInfoItem = audioItem;
                    showDialog(3); // Getting Track Info
                }
            }
            return true;
        }

        switch (groupId)
        {
            case 1: // Set Ringtone
                // Ringtone, notification and alarm all check system write permission first and
                // then storage permission, with the action code carried through both steps.
                if (canSetRingtone)
                {
                    if (canWriteSettings())
                    {
                        setMediaWithPermission(1, playlistIndex);
                        return true;
                    }
                    requestWriteSettings(1, playlistIndex);
                    return true;
                }
                break;

            case 2: // Set Notification Sound
                if (canSetNotificationSound)
                {
                    if (canWriteSettings())
                    {
                        setMediaWithPermission(2, playlistIndex);
                        return true;
                    }
                    requestWriteSettings(2, playlistIndex);
                    return true;
                }
                break;

            case 3: // Set Alarm Sound
                if (canSetAlarmSound)
                {
                    if (canWriteSettings())
                    {
                        setMediaWithPermission(3, playlistIndex);
                        return true;
                    }
                    requestWriteSettings(3, playlistIndex);
                    return true;
                }
                break;

            case 4: // Share
                if (canShare)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(playlistIndex);
                        if (audioItem != null)
                        {
                            String trackDescription = getTrackDescription(audioItem);
                            // Falls back to a listening_to text naming the app when the track
                            // description is empty.
                            String shareText = trackDescription.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : trackDescription;

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            // Download then play: the cache service gets a PendingIntent that plays this track
            // once the download finishes. Streams and non-downloadable items are skipped.
            case 11: // Download and play
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(playlistIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent takes its own request code from RequestCodes.next();
                        // PendingIntents that differ only in extras would otherwise match and
                        // reuse one another.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String prettyTitle = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", playlistIndex);
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX", Radio257914_PlaylistManager.getPrefix());
                        if (prettyTitle != null && !prettyTitle.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", prettyTitle);
                        }

                        Intent loadPlaylistIntentToForward = Radio257914_PlaylistManager.createLoadIntent(this, "Radio257914_playlist.json");
                        // The play intent carries a second PendingIntent that can reload this
                        // screen's saved playlist, for use when the audio service needs the
                        // playlist before playing.
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntentToForward, 0));

                        // Flags 0 means an existing matching PendingIntent is reused unchanged;
                        // the fresh request code keeps this one separate.
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, autoPlayIntent);
                            } else
                            {
                                Intent intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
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

            case 12: // Download
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(playlistIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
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

            case 13: // Cancel download
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(playlistIndex);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(playlistIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16: // Pause
                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 17: // Stop
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 18: // Reset progress
                // The stored progress is reset through the cache service either way; for the
                // current track of this playlist the service's position is reset as well. Rows
                // redraw only when something changed and the adapter exists.
                if (audioService != null && playlist != null)
                {
                    boolean updated = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(playlistIndex), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(playlistIndex), 0);
                        updated = true;
                    }
                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Deletes the cached copy through the bound service, or starts the cache service with
            // a DELETE intent when it is not bound.
            case 19: // Delete
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(playlistIndex);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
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

        return true;
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, and the
     * RecyclerView and layout manager exist before updateAdapter, playTrack or savePreferences can
     * run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257914_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The stub inflates the radio controls layout; NO_ID keeps the inflated view's own id.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
        {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean wasShowingTrackInfo;
        // Restores the track info fields and the refresh flags written by onSaveInstanceState. A
        // saved fetch-in-progress item marks the track info as showing.
        if (savedInstanceState != null)
        {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                wasShowingTrackInfo = true;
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

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
        {
            wasShowingTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null)
        {
            // The auto-play extra applies only to a first launch; after recreation it stays -1 so
            // rotating the screen does not restart playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else
        {
            fromNotification = false;
        }
        shouldAutoPlay = savedInstanceState == null && !fromNotification;

        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no new request is made.
        if (!Radio257914_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257914_track_types, R.array.Radio257914_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // The 24-hour age limit (86,400,000 ms) is sent only when no track info dialog was
                // open; otherwise 0 is sent.
                boolean doPlaylistCleanUpFlag = !showingTrackInfo && !wasShowingTrackInfo;
                long maxAgeMilliseconds = 0;
                if (doPlaylistCleanUpFlag)
                {
                    // May or may not need refreshing, depending on the age of the data files.
                    maxAgeMilliseconds = 24 * 60 * 60 * 1000; // 24 hours in milliseconds
                }
                loadPlaylist(maxAgeMilliseconds);
            } else
            {
                // Create the playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Non-expandable resources build the playlist synchronously, so the adapter can be
                // set up right away.
                builder.path = "Radio257914/radio_playlist_975260_665279_257914";
                builder = builder.fromResources(this, R.array.Radio257914_track_files, R.array.Radio257914_track_titles, R.array.Radio257914_track_descriptions, R.array.Radio257914_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaybackOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                updateAdapter();
            }
        } else
        {
            // A first launch still computes whether the playlist is expandable, so the refresh
            // action and onStop saving behave as usual.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257914_track_types, R.array.Radio257914_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Restores the refresh progress while an expansion started earlier is still running.
            if (Radio257914_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's text color for the controls.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 shows track info; dialog 3 is an indeterminate progress shown while the info is
     * fetched. Both ids match those used with showDialog and removeDialog elsewhere in this class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result = null;
        switch (id)
        {
            case 2: // Track Info Dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3: // Getting Track Info Dialog
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress cancels the fetch and removes the dialog, so a
                        // late result cannot reopen it; with no task running the dialog is only
                        // dismissed.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(3); // Getting Track Info
                        }
                    }
                });

                result = progressDialog;
            }
            break;

            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * The share item is kept as an always-shown action with its icon, or removed; the refresh item
     * is kept only when refreshNeeded and gets a pending progress request now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshAction();
            }
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancelling the fetch keeps its callback from posting dialogs after the activity is gone.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handled items return true. The shuffle items report false after applying their mode, so they
     * are also passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            // Always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first so the list can return to it after the
                // playlist is rebuilt.
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            // Prefers the service's now-playing text, skipping the no_track placeholder, and
            // appends the uri of a remote item; otherwise the playlist's current track is
            // described; an empty result falls back to naming the app.
            case R.id.share:
            {
                String text = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = getTrackDescription(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Saves the list position and playback fields on every pause.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePreferences();

        configChanging = false;
    }

    /**
     * Dialog 2: each section shows its heading, divider and text only when its field is non-empty.
     * Dialog 3: starts the fetch that fits the item's type, and its callback later swaps in dialog
     * 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2: // Track Info
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null)
                    {
                        // An empty or null title shows the track_has_no_title text.
                        String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        title.setText(text);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);

                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);

                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // Restore the scroll position after the text is set
                            ScrollView scrollView = (android.widget.ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Scrolling is posted so it runs after the new text has been laid
                                // out; scrolling before layout would be limited to the old content
                                // height.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null)
                {
                    // Live streams are queried through StreamInfoTask unless the uri equals
                    // lastBadHtml, in which case empty info is shown straight away.
                    if (audioItem.type.isLiveStream())
                    {
                        if (isUrlChanged(audioItem.uri))
                        {
                            trackInfoItem = audioItem;
                            TrackInfoCallback callback = new TrackInfoCallback()
                            {
                                @Override
                                public final void onInfoReady(StreamInfo streamInfo)
                                {
                                    showTrackInfo(audioItem, streamInfo);
                                }

                                @Override
                                public final void onError(String error)
                                {
                                    showTrackInfo(audioItem, StreamInfo.empty());
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else
                        {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else
                    {
                        trackInfoItem = audioItem;
                        TrackInfoCallback callback = new TrackInfoCallback()
                        {
                            @Override
                            public final void onInfoReady(StreamInfo streamInfo)
                            {
                                showTrackInfo(audioItem, streamInfo);
                            }

                            @Override
                            public final void onError(String error)
                            {
                                showTrackInfo(audioItem, StreamInfo.empty());
                            }
                        };
                        // Assets are read through an AssetFileDescriptor. Example: folder "music"
                        // and uri "a.mp3" open "music/a.mp3"; an empty folder uses the uri alone.
                        // Other items go to RemoteInfoTask with the uri.
                        if (audioItem.isAsset())
                        {
                            MetadataTask task = new MetadataTask(callback);
                            trackInfoTask = task;
                            try
                            {
                                String trackFile = audioItem.uri;
                                String trackFolder = playlist != null ? playlist.folder : null;
                                if (trackFolder != null && !"".equals(trackFolder))
                                {
                                    trackFile = trackFolder + "/" + trackFile;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(trackFile)});
                            } catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            showTrackInfo(audioItem, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else
                        {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else if (handler != null)
                {
                    // With no item to fetch the progress dialog is removed, posted so removal
                    // happens after this prepare call returns.
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(3); // Getting Track Info
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from setMediaWithPermission; a granted result sets the matching sound type
     * for the pending index. An empty result array means the request was interrupted. The pending
     * action is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are rechecked. The manager's stored status decides: EXPANDED
     * expands again, SAVED reloads with the 24-hour age limit, any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio257914_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                // The playlist was expanded and still needs to be saved.
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000); // 24 hours in milliseconds
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Runs only when the activity is being recreated for a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate restores. The scroll offset is read from the live view only
     * while the track info dialog is showing; otherwise the last stored offset is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service with a START action and PLAYER_TYPE 3, binds the cache service,
     * and registers three local receivers, each guarded so a repeated onStart does not register
     * twice. onStop reverses every step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        this.playerMode = PodcastPreferences.getPlayerType(this);

        // Bind to the main playback service if necessary
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Subscribe to player state changes
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Subscribe to ringtone ready/error
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Subscribe to playlist manager status changes
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.Radio257914.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257914.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257914.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257914.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows the current state at once when the service was already connected from an earlier
        // start.
        refreshPlaybackUi();
    }

    /**
     * Saving is skipped while the manager is saving or expanding. Receivers are unregistered and
     * views dropped so no update reaches a stopped screen.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio257914_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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

        // Stops the one-second updater chain posted through the time view.
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;

        stopBlinking();
        hideRefreshAction();
    }

    /**
     * A swatch of -1 leaves the controls background unchanged; the toolbar color is applied either
     * way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int toolbarColor)
    {
        if (swatch != -1)
        {
            swatchColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarTheme(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev665279.app975260.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results: loaded or expanded playlists replace the local one, a
     * playlist that could not be loaded triggers an expansion, and errors may hide the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean removeStack = false;

            if ("com.mivorio.dev665279.app975260.Radio257914.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Evaluated before the playlist is replaced, so it compares the service's playlist
                // with the previous local one; when that holds, the new playlist is handed to the
                // service again below.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                {
                    removeStack = true;
                }
                // Loaded playlists always start with repeat OFF and with the shuffle mode from
                // getPlaybackOrder.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist currentPlaylist = Radio257914_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    if (cacheServiceBound)
                    {
                        startCacheSync();
                    }
                    // The loaded playlist is saved again through the manager.
                    savePlaylist();

                    if (removeStack)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // If playback is paused, start the time indicator blinking as a reminder.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
                return;
            }

            if ("com.mivorio.dev665279.app975260.Radio257914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }

            if ("com.mivorio.dev665279.app975260.Radio257914.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                {
                    removeStack = true;
                }
                // Same adoption as for a loaded playlist, without the cache sync and the save,
                // since the manager saves after expanding.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist currentPlaylist = Radio257914_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();

                    if (removeStack)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
                return;
            }

            if (!"com.mivorio.dev665279.app975260.Radio257914.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev665279.app975260.Radio257914.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                // otherwise. Only ERROR_EXPANDING changes the UI, by hiding the refresh progress.
                String status = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus finishStatus = PlaylistStatus.valueOf(status);
                    switch (finishStatus)
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies the audio service's state, position, title and error broadcasts. All of them are
     * ignored while the service plays a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                // The audio service is playing a different playlist
                return;
            }

            if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must name an AudioService.PlaybackState constant; valueOf throws
                // otherwise.
                String stateName = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // Preparing shows the new title and the pause button and resets the time to
                    // "0:00" before playback begins.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayControls(false);
                        stopBlinking();
                        // Stopping blanks the title unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayControls(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and starts blinking the time as a reminder.
                    case Paused:
                        updatePlayControls(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Rows are redrawn for every state change so each row's playing indicator follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing SEEK_POSITION extra reads as 0 and shows "0:00".
                    int seekPosition = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                int seekPosition = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(seekPosition));
                return;
            }

            if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string; while the service is
                // stopped and the title is not already no_track, the new text is replaced by an
                // empty title.
                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                } else
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }

            if (!"com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action))
            {
                // An error message, when present, replaces the track title.
                String message = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache records of the playlist's tracks in line with the files and the player state.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute; doInBackground reads its fields from the
         * background thread.
         */
        Radio257914 activity;

        /**
         * Walks the playlist on a background thread and checks isCancelled before each track.
         * Returns whether any cache record changed, so onPostExecute knows whether to redraw the
         * rows.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean updated = false;

            if (playlist != null && activity.audioCacheService != null)
            {
                // Queued downloads resume only when NetworkState allows downloading.
                boolean networkAvailable = NetworkState.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in as the
                    // current track, so no track here counts as current.
                    AudioItem currentTrack = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    updated = false;
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
                    {
                        AudioItem track = activity.playlist.getItem(trackIndex);
                        if (track != null)
                        {
                            String from = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentTrack);
                            if (activity.audioCacheService.isTracked(from))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(from);
                                // A record marked saved whose file is gone is unmarked. A
                                // DOWNLOADED record becomes saved when the file exists and is
                                // reset to NONE when it does not.
                                if (cacheItem.saved)
                                {
                                    if (!activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        // The saved file is gone
                                        activity.audioCacheService.setItemSaved(from, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemSaved(from, true);
                                    } else
                                    {
                                        activity.audioCacheService.setItemStatus(from, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                if (networkAvailable && status == CacheItem.CacheState.QUEUED)
                                {
                                    // Resume queued downloads
                                    if (track.isDownloadable() && !track.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrentTrack))
                                {
                                    // No longer the track being played
                                    activity.audioCacheService.setItemStatus(from, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current track's record always takes the service's live state:
                            // STREAMING or PLAYING while playing, PAUSED while paused. Because
                            // this counts as an update on every run, a playing track always causes
                            // a redraw.
                            if (samePlaylist && isCurrentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(from, CacheItem.CacheState.STREAMING);
                                    } else
                                    {
                                        activity.audioCacheService.setItemStatus(from, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(from, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else
                {
                    // No audio service, so we can only refresh the cache status
                    int trackCount = activity.playlist.size();
                    updated = false;
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
                    {
                        AudioItem track = activity.playlist.getItem(trackIndex);
                        if (track != null)
                        {
                            String from = track.uri;
                            if (activity.audioCacheService.isTracked(from))
                            {
                                CacheItem cacheRecord = activity.audioCacheService.getItem(from);
                                if (cacheRecord.saved)
                                {
                                    if (activity.cachedFileExists(cacheRecord.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemSaved(from, false);
                                } else
                                {
                                    if (cacheRecord.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (activity.cachedFileExists(cacheRecord.fileName))
                                    {
                                        activity.audioCacheService.setItemSaved(from, true);
                                    } else
                                    {
                                        activity.audioCacheService.setItemStatus(from, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null)
            {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the rows on the main thread only when the task was not cancelled and some record
         * changed.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
