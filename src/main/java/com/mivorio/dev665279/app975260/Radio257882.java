/*
 * Runs a radio playlist screen. It obtains a playlist either by building it straight from
 * string-array resources or by asking a separate playlist-manager service, whose local broadcasts
 * PlaylistManagerReceiver handles. It binds to the audio playback service and the audio cache
 * service, sends them play, pause, stop and navigation commands as started intents, and reflects
 * their state broadcasts in the buttons, seek bar, elapsed-time label and title through
 * AudioServiceReceiver. onStart binds both services and registers the receivers, and onStop undoes
 * each of these, so fields pointing at views and services are checked or looked up again before
 * use. Long-press menus lead to track info dialogs, sharing, ringtone setting behind permission
 * checks, and cache actions, while CacheSyncTask reconciles cache records with files on disk in
 * the background.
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

import com.mivorio.dev665279.app975260.AudioService.PlaybackState;
import com.mivorio.dev665279.app975260.CacheItem.CacheState;
import com.mivorio.dev665279.app975260.Playlist.AdvanceReason;
import com.mivorio.dev665279.app975260.Playlist.PlaylistSource;
import com.mivorio.dev665279.app975260.Playlist.RepeatMode;
import com.mivorio.dev665279.app975260.Playlist.ShuffleMode;
import com.mivorio.dev665279.app975260.PlaylistAdapter.ItemClickListener;
import com.mivorio.dev665279.app975260.PlaylistAdapter.TrackMenuListener;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own button click listener and as the row-click and track-menu listener that
 * refreshPlaylistView passes to PlaylistAdapter, so row taps come back through onItemClick and
 * long presses through onCreateTrackMenu.
 */
public class Radio257882 extends MivorioActivity
  implements View.OnClickListener, ItemClickListener,
    TrackMenuListener
{
  /**
   * Used only as the prefix of the per-playlist cache file requested in cacheConnection, which
   * gives "Radio257882_cache.dat".
   */
  private static final String PLAYLISTNAME = "Radio257882";
  /**
   * The file name the playlist manager loads and saves; it is sent with load, save and expand
   * requests and inside the nested load intent of the download-and-play action.
   */
  private static final String PLAYLIST_FILENAME = "Radio257882_playlist.json";
  /**
   * Given to both playlist builders, the direct resource build in onCreate and the placeholder
   * built in expandPlaylist, so both produce playlists with the same path.
   */
  private static final String PLAYLIST_PATH = "Radio257882/radio_playlist_975260_665279_257882";
  /**
   * 86,400,000 ms is 24 hours; loadPlaylist sends it as the MAX_AGE_MILLISECS extra, while
   * onCreate sends 0 instead when track info UI is being restored.
   */
  private static final long PLAYLIST_MAX_AGE = 86400000L;
  /**
   * Stamped on the audio service and on play intents each time this screen hands its playlist to
   * the service.
   */
  private static final int PLAYER_TYPE = 3;

  /**
   * Preference file read and written through getPlayerPreferences for the PLAYLIST_MODE and
   * REPEAT_MODE keys; the list position keys below go to getPreferences instead.
   */
  private static final String PREFS_FILE_NAME = "com.mivorio.dev665279.app975260.AudioActivity";
  /**
   * Written together by savePlaylistPosition; only the list index is read back, by
   * refreshPlaylistView to scroll to the saved row.
   */
  private static final String PREF_LISTINDEX = "listIndex";
  private static final String PLAYER_STATE_NAME = "playerState";
  private static final String PLAYER_CURRENT_TRACK = "currentTrack";

  /**
   * Instance-state bundle keys; each is written in onSaveInstanceState and read back in onCreate.
   */
  private static final String SAVED_GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
  private static final String SAVED_LAST_BAD_7_HTML_KEY = "LastBad7Html";
  private static final String SAVED_SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
  private static final String SAVED_REFRESH_PROGRESS_KEY = "StartProgressWhenActionReady";
  private static final String SAVED_NEED_REFRESH_KEY = "NeedRefreshAction";
  private static final String SAVED_EXPAND_PLAYLIST_KEY = "PlaylistIsExpandable";
  private static final String SAVED_STATUS_TEXT_KEY = "StatusText";
  private static final String SAVED_TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
  private static final String SAVED_TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
  private static final String SAVED_TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
  private static final String SAVED_TRACK_INFO_YEAR_KEY = "TrackInfoYear";
  private static final String SAVED_TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
  private static final String SAVED_TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
  private static final String SAVED_TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

  /**
   * Intent extra holding a track index to play automatically; onCreate reads it only when there is
   * no saved state.
   */
  private static final String EXTRA_START_POSITION = "AutoPlayTrack";

  /**
   * Managed dialog ids for showDialog; the download dialog is the progress dialog shown while
   * track info is fetched, and it is replaced by the track info dialog once the data arrives.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_TRACK_INFO_DOWNLOAD = 3;

  /**
   * Request codes for the WRITE_EXTERNAL_STORAGE request; each maps to one RingtoneManager type in
   * both onRequestPermissionsResult and requestStoragePermission.
   */
  private static final int REQUEST_RINGTONE_WRITE_STORAGE = 1;
  private static final int REQUEST_NOTIFICATION_WRITE_STORAGE = 2;
  private static final int REQUEST_ALARM_WRITE_STORAGE = 3;
  /**
   * Request code for the system write-settings screen; onActivityResult uses it to continue a
   * pending ringtone request.
   */
  private static final int REQUEST_SETTINGS_WRITE_ACCESS = 50;

  /**
   * Context menu group ids; every entry's item id carries the track index, so
   * onContextItemSelected dispatches on the group and reads the track from the id.
   */
  private static final int MENU_GROUP_RINGTONE = 1;
  private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
  private static final int MENU_GROUP_ALARM_SOUND = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_TRACK_INFO = 6;

  private static boolean keepAlive = true;

  /**
   * Applies the audio service's local broadcasts to the controls; nothing happens unless the
   * service currently holds a playlist that isSameAs this screen's, so playback from another
   * screen leaves this one untouched.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // This check also returns while audioService is null, for example before the first binding
      // completes or after onDestroy.
      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
        intent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);
        // The STATE extra must hold the exact name of a PlaybackState constant, since Enum.valueOf
        // rejects any other string.
        switch (PlaybackState.valueOf(state)) {
          // Paused keeps the play button visible and starts blinkTimer, which flashes the
          // elapsed-time label.
          case Paused:
            updatePlayButtons(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;

          case Stopped:
            // seekBar is set to null in onStop, so after a restart it is looked up again here
            // before the reset.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            updatePlayButtons(false);
            // Stopping the blink can leave the label hidden halfway through a cycle, so it is made
            // visible explicitly.
            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            // On Stopped the title is cleared unless it already shows the no-track string.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          case Preparing:
            // Preparing takes the title from the service, shows the pause button and resets the
            // position display to zero for the new track.
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayButtons(true);
            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;

          case Playing:
            // refreshPlaybackState reads the position again and restarts the one-second
            // progressRunnable ticks.
            refreshPlaybackState();
            updatePlayButtons(true);
            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;

          default:
            break;
        }

        // Every state change redraws all playlist rows; recyclerView is assigned in onCreate,
        // before any receiver is registered in onStart.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action)) {
        int seekPos;
        if (seekBar != null) {
          // The position extra defaults to 0; the label is updated in both branches and the seek
          // bar only when it is present.
          seekPos = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPos);
          setTimeText(TimeFormatter.format(seekPos));
        } else {
          seekPos = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(seekPos));
        }
      } else if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");
        // A missing or empty now-playing text falls back to the no-track string.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else if (audioService != null
            && audioService.getState() == PlaybackState.Stopped
            && statusText != null
            && !statusText.equals(getString(R.string.no_track))) {
          // Do not overwrite any error message
          text = "";
        }
        setTrackTitle(text);
      } else if ("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action)) {
        // An error message replaces the title and, through setTrackTitle, statusText, so it is
        // also kept in the saved state.
        String error = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
        if (error != null) {
          setTrackTitle(error);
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
   * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the screen's
   * playlist, a failed load starts an expansion, and the end of an expansion or an expansion error
   * stops the refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev665279.app975260.Radio257882.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed against the old playlist before it is replaced: the service adopts the new list
        // only if it held no list or held this screen's previous one.
        boolean copyPlaylistState = audioService != null
          && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        // Repeat starts as OFF and shuffle comes from preferences, overriding whatever modes the
        // loaded list carried.
        RepeatMode repeatMode = getRepeatModeDefault();
        ShuffleMode shuffleMode = getShuffleMode();

        // The result is handed over through static state in the manager rather than in the intent;
        // null means there is nothing to apply.
        Playlist wsPlaylist = Radio257882_PlaylistManager.getLoadedPlaylist();
        if (wsPlaylist != null) {
          playlist = wsPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Carries the service's current track into the new list when both describe the same
          // playlist, then gives the list to the service.
          syncPlaylistWithService(playlist);

          refreshPlaylistView();
          // The sync needs audioCache, so it runs here only while the cache service is bound;
          // otherwise cacheConnection starts one when it connects.
          if (cacheBound) {
            startCacheSync();
          }
          // savePlaylist also installs this list as the manager's loaded playlist before asking it
          // to write the file.
          savePlaylist();
          if (copyPlaylistState) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
          }
          refreshPlaybackState();
          // Restarts the time blink when the service sits paused on the newly installed list,
          // matching the Paused branch of AudioServiceReceiver.
          if (audioService != null && isPlayingThisPlaylist()
              && audioService.getState() == PlaybackState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      } else if ("com.mivorio.dev665279.app975260.Radio257882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // With no usable saved file the playlist is rebuilt from resources; the manager's
        // PLAYLIST_EXPANDED answer is handled in the next branch.
        expandPlaylist();
      } else if ("com.mivorio.dev665279.app975260.Radio257882.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same replacement as the loaded case, but without a cache sync or save; the expand
        // request itself sets SAVE_AFTER_EXPANDING.
        boolean copyPlaylistState = audioService != null
          && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        RepeatMode repeatMode = getRepeatModeDefault();
        ShuffleMode shuffleMode = getShuffleMode();

        Playlist wsPlaylist = Radio257882_PlaylistManager.getLoadedPlaylist();
        if (wsPlaylist != null) {
          playlist = wsPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncPlaylistWithService(playlist);

          refreshPlaylistView();
          if (copyPlaylistState) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
          }
        }

        // Runs whether or not a playlist was delivered, so the spinner stops after every
        // expansion.
        stopRefreshSpinner();
      } else if ("com.mivorio.dev665279.app975260.Radio257882.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Ignore it
      } else if ("com.mivorio.dev665279.app975260.Radio257882.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
        if (status != null) {
          // The STATUS extra must be the exact name of a PlaylistStatus constant; only expansion
          // errors change the UI, loading and saving errors are ignored here.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_LOADING:
              break;

            case ERROR_SAVING:
              break;

            case ERROR_EXPANDING:
              stopRefreshSpinner();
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
   * Set in audioConnection and cleared only in onDestroy, so after onStop unbinds it can still
   * refer to the service.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  /**
   * serviceBinding marks a bind in progress so onStart does not bind twice; both flags are reset
   * together in onStop.
   */
  private boolean serviceBound = false;
  /**
   * True from cacheConnection's connect until onStop or a disconnect; PlaylistManagerReceiver uses
   * it to decide whether a cache sync can run now.
   */
  private boolean cacheBound;
  private boolean serviceBinding = false;
  /**
   * Like audioService, this is not cleared by onStop; every use outside the connection checks it
   * for null.
   */
  private AudioCacheService audioCache;
  private CacheLoader serviceHolder;
  /**
   * The single running CacheSyncTask; startCacheSync cancels and replaces it, and onStop cancels
   * it.
   */
  private CacheSyncTask syncTask;
  /**
   * May be replaced by the service's own instance in onServiceConnected, or by the manager's
   * result in PlaylistManagerReceiver.
   */
  private Playlist playlist;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  // The relevant user preferences
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  /**
   * Decides whether the toolbar share item stays in the menu, forced into the action bar, or is
   * removed.
   */
  private boolean shareAction = true;

  /**
   * Refreshed from PodcastPreferences on each onStart.
   */
  private PlayerType playerMode = PlayerType.STREAM;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * seekBar and titleView are set to null in onStop; code that needs them looks them up again with
   * findViewById.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView titleView;

  /**
   * The last text passed to setTrackTitle, saved in the bundle and shown again by onCreate after
   * recreation.
   */
  private String statusText;

  /**
   * Flipped on every blink tick, so the label alternates between visible and invisible.
   */
  private boolean blinkVisible = false;
  int appNameId = -1;
  /**
   * Created during construction on the main thread, so runnables posted from task callbacks run on
   * the UI thread.
   */
  private final Handler uiHandler = new Handler();

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * The toolbar refresh item, non-null only while needRefresh keeps it in the menu; the spinner
   * methods expand and collapse it.
   */
  private MenuItem refreshItem;
  /**
   * Both are -1 while no ringtone request is in progress; they carry the requested action and
   * track across the settings screen and permission dialogs.
   */
  private int pendingRequestCode = -1;
  private int pendingItemIndex = -1;

  /** Set when the activity is first created to false, true when the service is first started */
  private boolean autoPlayPending;

  /**
   * Track from EXTRA_START_POSITION, -1 when none; whichever of onServiceConnected or
   * refreshPlaylistView first has both a playlist and a service plays it and resets this.
   */
  private int pendingAutoPlayTrack = -1;
  private int initialRotation = -1;

  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainingConfig;
  /**
   * Set when the spinner should run but the refresh menu item does not exist yet;
   * onCreateOptionsMenu starts it and it is saved across recreation.
   */
  private boolean progressWhenReady;
  /**
   * Whether the refresh menu item is kept; onCreate sets it for expandable playlists.
   */
  private boolean needRefresh;

  /**
   * Compared by isNewTrackInfo with a live stream's uri; a match skips the network fetch and shows
   * the dialog with StreamInfo.empty(). It is saved and restored with the instance state.
   */
  volatile String lastInfoUrl;
  /**
   * The track whose info is being fetched, parcelled into the saved state so that onPrepareDialog
   * can start the fetch again after recreation.
   */
  AudioItem pendingItem;

  /**
   * The running info fetch; cancelled by the progress dialog's cancel listener and by onDestroy,
   * and cleared by the callbacks when they finish.
   */
  TrackInfoTask infoTask;
  /**
   * Content of the track info dialog, kept in fields and in the saved state so onPrepareDialog can
   * fill the dialog again after recreation.
   */
  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Vertical scroll of the info dialog, captured in onSaveInstanceState and applied after the
   * description text is set.
   */
  int trackInfoScrollY;
  private View trackInfoView;
  /**
   * True when the resources call for the manager to build the playlist; decides between a manager
   * load and a direct build, and whether onStop and onRestart involve the manager.
   */
  private boolean playlistExpandable;
  /**
   * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
   */
  private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
  /**
   * One Toast is reused by showToast, which replaces its text on each call.
   */
  private Toast toast = null;
  /**
   * Background colour from onToolbarSwatchReady, applied to the controls bar.
   */
  private int toolbarColor;
  /**
   * Replaced by the toolbar theme's text colour in applyThemeColors when that theme resolves, or
   * by the colour passed to it.
   */
  private int defaultColor = -536870913;
  private int resolvedColor = -536870913;

  /**
   * Runs when binding completes: adopts the service, settles which side's playlist both will use,
   * and performs any auto-play still pending.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;

      // Steps below check audioService for null before use, because the value taken from the
      // binder is not checked here.
      refreshPlaybackState();
      if (audioService != null && isPlayingThisPlaylist()
          && audioService.getState() == PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }

      // Needs both a playlist and a service; while the manager is still loading the playlist this
      // block is skipped and PlaylistManagerReceiver syncs later.
      if (playlist != null && audioService != null) {
        Playlist serviceList = audioService.getPlaylist();
        // A non-empty service list that isSameAs this one wins: the screen switches to the
        // service's instance so both share index and state. A different non-empty list is left
        // alone, and an empty or missing one receives this screen's list.
        if (serviceList != null && serviceList.size() != 0) {
          if (playlist.isSameAs(serviceList)) {
            playlist = serviceList;
            audioService.playerType = PLAYER_TYPE;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(serviceList);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = PLAYER_TYPE;
          audioService.setAutoPlay(false);
        }

        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        // Auto-play is allowed only when the service is stopped, or paused on a different list;
        // for example a service paused on this same list gives false, so its paused track is kept.
        boolean mayPlay = audioService.isStopped()
            || audioService.isPaused() && !samePlaylist;
        // An explicit start track takes precedence over track 0; either way both pending values
        // are cleared so auto-play happens at most once.
        if (pendingAutoPlayTrack >= 0) {
          if (mayPlay) {
            playTrack(pendingAutoPlayTrack);
          }
          pendingAutoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          if (mayPlay) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // Switches the service to the shared cache file, requests this playlist's own cache file,
      // then starts a sync so records match the files on disk.
      audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      audioCache.switchFile("audio_cache.dat");
      audioCache.requestLoad(PLAYLISTNAME + "_cache.dat");
      startCacheSync();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      serviceHolder = null;
    }
  };

  // Toggles the time display while playback is paused
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    // Each tick shows or hides the label according to blinkVisible and then flips it; BlinkTimer
    // decides how often ticks happen.
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Updates the seek bar and label once, then posts itself again after 1000 ms while the service
   * reports isPlaying, so the chain ends by itself once playback stops or pauses.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      int position;

      if (audioService != null) {
        if (seekBar != null) {
          position = audioService.getPosition();
          // A position of -1 from the service is shown as 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        } else {
          position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormatter.format(position));
          } else {
            setTimeText("0:00");
          }

          // Without a seek bar the repeat is posted on the time label, the same view
          // refreshPlaybackState and onStop remove callbacks from.
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Gives "radio_event" from the literal "Radio".
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio257882_activity_title);
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Class names of possible parent screens come from the activity_000_classes string array.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared static helper with the key "material".
    return parentChecker.isReachable(this, "material");
  }

  /**
   * Builds the controls, restores saved state, chooses how the playlist is obtained and records
   * the screen rotation; service binding waits for onStart.
   */
  @Override
  public void onCreate(Bundle savedData) {
    boolean showStatusNow = false;
    boolean fromNotification = false;

    super.onCreate(savedData);
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio257882_activity_title);

    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsStub != null) {
      // The stub is replaced by radio_controls; with an inflated id of NO_ID the inflated root
      // keeps the id from that layout.
      controlsStub.setLayoutResource(R.layout.radio_controls);
      controlsStub.setInflatedId(View.NO_ID);
      if (controlsStub.inflate() == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }

    // Each button may be absent from the inflated layout, so each one is wired only when found.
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

    // recyclerView must exist in audio_main, since later code calls getAdapter on it without a
    // null check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // -1 marks the app name id as not yet resolved.
    if (appNameId == -1) {
      appNameId = AppInfo.getAppNameId(this);
    }

    if (savedData != null) {
      // Restore the current state of the activity
      showingTrackInfo = savedData.getBoolean(SAVED_SHOWING_TRACK_INFO_KEY);
      // showStatusNow becomes true when an info dialog was showing or an info fetch was pending;
      // it later forces a playlist load with a maximum age of 0.
      showStatusNow = showingTrackInfo;
      lastInfoUrl = savedData.getString(SAVED_LAST_BAD_7_HTML_KEY);
      pendingItem = savedData.getParcelable(SAVED_GETTING_TRACK_INFO_KEY);
      if (pendingItem != null) {
        showStatusNow = true;
      }
      trackInfoTitle = savedData.getString(SAVED_TRACK_INFO_TITLE_KEY);
      trackInfoAlbum = savedData.getString(SAVED_TRACK_INFO_ALBUM_KEY);
      trackInfoArtist = savedData.getString(SAVED_TRACK_INFO_ARTIST_KEY);
      trackInfoYear = savedData.getString(SAVED_TRACK_INFO_YEAR_KEY);
      trackInfoShoutcast = savedData.getString(SAVED_TRACK_INFO_SHOUTCAST_KEY);
      trackInfoDescription = savedData.getString(SAVED_TRACK_INFO_DESCRIPTION_KEY);
      trackInfoScrollY = savedData.getInt(SAVED_TRACK_INFO_SCROLL_Y_KEY, 0);
      statusText = savedData.getString(SAVED_STATUS_TEXT_KEY);
      // The restored status is shown at once; setTrackTitle stores it into statusText again.
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      progressWhenReady = savedData.getBoolean(SAVED_REFRESH_PROGRESS_KEY);
      needRefresh = savedData.getBoolean(SAVED_NEED_REFRESH_KEY);
      playlistExpandable = savedData.getBoolean(SAVED_EXPAND_PLAYLIST_KEY);
    }

    Intent intent = getIntent();
    if (intent != null) {
      // The start track extra counts only on a fresh creation and is ignored when restoring.
      pendingAutoPlayTrack = savedData == null ? intent.getIntExtra(EXTRA_START_POSITION, -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    // Track 0 is played automatically only on a fresh launch that did not come from the
    // notification, marked by the "fromNotification" extra.
    autoPlayPending = savedData == null && !fromNotification;

    // If the manager is neither loading nor expanding, the source is decided now; otherwise its
    // running job will broadcast the result to PlaylistManagerReceiver.
    if (!Radio257882_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio257882_track_types, R.array.Radio257882_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        // Expandable lists go through the manager: a maximum age of 0 while track info UI is being
        // restored, 24 hours otherwise.
        loadPlaylist(showingTrackInfo || showStatusNow ? 0L : PLAYLIST_MAX_AGE);
      } else {
        // Normal loading for non-dynamic playlist.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // A non-expandable list is built synchronously from the four string arrays, with the class
        // name as id, the same id expandPlaylist uses.
        builder.path = PLAYLIST_PATH;
        Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio257882_track_files,
            R.array.Radio257882_track_titles, R.array.Radio257882_track_descriptions,
            R.array.Radio257882_track_types);
        resourceBuilder.source = PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = RepeatMode.OFF;
        resourceBuilder.id = getClass().getName();
        playlist = resourceBuilder.build();
        refreshPlaylistView();
      }
    } else {
      // Get playlist restriction flags.
      if (savedData == null) {
        // Only on a fresh start; after recreation both flags already came from the bundle.
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio257882_track_types, R.array.Radio257882_track_files);
        needRefresh = playlistExpandable;
      }

      // The playlist will be loaded when a PLAYLIST_LOADED message arrives.
      if (Radio257882_PlaylistManager.isExpanding(this)) {
        startRefreshSpinner();
      }
    }

    // The hardware volume keys control the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Load advertisements
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
        getDefaultDisplay();
    if (display != null) {
      initialRotation = display.getRotation();
    }

    // -1 tells applyThemeColors to resolve the colour from the toolbar theme.
    applyThemeColors(-1);
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int bodyColor) {
    LinearLayout controls;

    // A background colour of -1 leaves the controls bar as is, but the body colour is still
    // applied to icons and text.
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(bodyColor);
  }

  /**
   * Binds the audio service with a START action and PLAYER_TYPE, binds the cache service, and
   * registers the three receivers at most once each; the final refresh uses whatever service
   * reference is already held, and onServiceConnected refreshes again once bound.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerMode = PodcastPreferences.getPlayerType(this);
    // serviceBinding stops a second onStart from binding again before the first connection
    // arrives.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev665279.app975260.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", PLAYER_TYPE);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioReceiver == null) {
      IntentFilter intents = new IntentFilter("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED");
      intents.addAction("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intents.addAction("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED");
      intents.addAction("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED");
      intents.addAction("com.mivorio.dev665279.app975260.broadcast.ERROR");
      intents.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, intents);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter ringtoneIntents = new IntentFilter("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
      ringtoneIntents.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
      ringtoneIntents.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntents);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter playlistIntents = new IntentFilter("com.mivorio.dev665279.app975260.Radio257882.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistIntents.addAction("com.mivorio.dev665279.app975260.Radio257882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistIntents.addAction("com.mivorio.dev665279.app975260.Radio257882.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistIntents.addAction("com.mivorio.dev665279.app975260.Radio257882.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistIntents.addAction("com.mivorio.dev665279.app975260.Radio257882.PlaylistManager.broadcast.ERROR");
      playlistIntents.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, playlistIntents);
      }
    }

    refreshPlaybackState();
  }

  @Override
  protected void onStop() {
    // Saves an expandable playlist unless the manager is already saving or expanding, then
    // releases everything onStart acquired.
    super.onStop();

    if (playlistExpandable
        && !Radio257882_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (syncTask != null) {
      syncTask.cancel(true);
      syncTask = null;
    }

    if (serviceBound) {
      unbindService(audioConnection);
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

    // The blink and the one-second ticks are stopped so they do not run while the screen is
    // hidden, and the label is left visible.
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
    if (currentTimeView != null) {
      currentTimeView.removeCallbacks(progressRunnable);
    }

    // A null titleView makes refreshPlaybackState set the title from the service on the next
    // start.
    titleView = null;
    seekBar = null;

    // Also resets progressWhenReady, so a menu created later does not start spinning.
    stopRefreshSpinner();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingItem != null) {
      outState.putParcelable(SAVED_GETTING_TRACK_INFO_KEY, pendingItem);
    }
    outState.putString(SAVED_LAST_BAD_7_HTML_KEY, lastInfoUrl);
    outState.putBoolean(SAVED_SHOWING_TRACK_INFO_KEY, showingTrackInfo);
    // The scroll offset is stored only when the dialog is showing and its scroll view is found;
    // otherwise the key is absent and onCreate reads 0.
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scroller = trackInfoView.findViewById(R.id.scrollview);
        if (scroller != null) {
          trackInfoScrollY = scroller.getScrollY();
          outState.putInt(SAVED_TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
        }
      }
    }
    outState.putString(SAVED_TRACK_INFO_TITLE_KEY, trackInfoTitle);
    outState.putString(SAVED_TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
    outState.putString(SAVED_TRACK_INFO_ARTIST_KEY, trackInfoArtist);
    outState.putString(SAVED_TRACK_INFO_YEAR_KEY, trackInfoYear);
    outState.putString(SAVED_TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
    outState.putString(SAVED_TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

    outState.putBoolean(SAVED_REFRESH_PROGRESS_KEY, progressWhenReady);
    outState.putBoolean(SAVED_NEED_REFRESH_KEY, needRefresh);
    outState.putBoolean(SAVED_EXPAND_PLAYLIST_KEY, playlistExpandable);
    outState.putString(SAVED_STATUS_TEXT_KEY, statusText);
  }

  @Override
  protected void onRestoreInstanceState (Bundle savedData) {
    super.onRestoreInstanceState(savedData);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Save the list position.
    savePlaylistPosition();

    retainingConfig = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Called when the activity is recreated for a configuration change, so the flag tells that
    // case apart until onPause clears it.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The pending code and index are cleared after any result, granted or not. pendingItemIndex
    // holds the track index.
    switch (requestCode) {
      case REQUEST_RINGTONE_WRITE_STORAGE:
        // Only the first result is checked, since each request asks for the single storage
        // permission; a denial does nothing beyond clearing the pending values.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case REQUEST_NOTIFICATION_WRITE_STORAGE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case REQUEST_ALARM_WRITE_STORAGE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingRequestCode = -1;
    pendingItemIndex = -1;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // On return from the write-settings screen the flow continues to the storage permission if
    // writing is now allowed and a request is pending; if still refused the pending values are
    // cleared.
    if (requestCode == REQUEST_SETTINGS_WRITE_ACCESS) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingItemIndex != -1) {
          requestStoragePermission(pendingRequestCode, pendingItemIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingItemIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  protected void onDestroy() {
    // Cancels any running info fetch and drops the references that its callbacks and the receivers
    // use.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;

    audioService = null;

    super.onDestroy();
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // For expandable lists the manager's stored status decides: EXPANDED starts a new expansion,
    // SAVED reloads the file with the 24 hour age; other statuses do nothing.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio257882_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(PLAYLIST_MAX_AGE);
      }
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    // The info dialog is built once around an inflated body; OK and cancel clear showingTrackInfo
    // so onPrepareDialog stops filling it and the state is not saved as showing.
    switch (id) {
      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
        break;

      case DIALOG_TRACK_INFO_DOWNLOAD:
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        // Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
        // showDialog builds a new one.
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;
              removeDialog(DIALOG_TRACK_INFO_DOWNLOAD);
            }
          }
        });
        dialog = progress;
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // Runs each time a managed dialog is shown, including when it is shown again after recreation:
    // the info dialog is filled from the trackInfo fields, the download dialog starts the fetch.
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // An empty title shows a placeholder; each optional section below (heading, divider and
          // text) is shown or hidden as a group, hidden when its value is null or empty.
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            titleText.setText(trackInfoTitle);
          } else {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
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

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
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

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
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

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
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

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);

            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so the scroll runs after the new text has been laid out, restoring the
              // saved offset.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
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
    } else if (id == DIALOG_TRACK_INFO_DOWNLOAD) {
      // pendingItem decides what to fetch; with none, the dialog is removed in a posted runnable
      // once preparation has returned.
      final AudioItem toUse = pendingItem;
      if (toUse != null) {
        // Live streams fetch stream info by uri unless the uri equals lastInfoUrl, in which case
        // the dialog is shown at once with StreamInfo.empty().
        if (toUse.type.isLiveStream()) {
          if (isNewTrackInfo(toUse.uri)) {
            pendingItem = toUse;

            TrackInfoCallback remoteInfoResult = new TrackInfoCallback() {
              @Override
              public void onInfoReady(final StreamInfo streamInfo) {
                // showTrackInfo clears the task fields and posts the switch from the progress
                // dialog to the info dialog onto the UI thread.
                showTrackInfo(toUse, streamInfo);
              }

              @Override
              public void onError(final String error) {
                infoTask = null;
                pendingItem = null;
                if (uiHandler != null) {
                  uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(DIALOG_TRACK_INFO_DOWNLOAD);
                      showToast(getString(R.string.metadata_error));
                    }
                  });
                }
              }

              public void notifyCancelled() {
                if (uiHandler != null) {
                  uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(DIALOG_TRACK_INFO_DOWNLOAD);
                    }
                  });
                }
              }
            };
            StreamInfoTask streamInfoTask = new StreamInfoTask(remoteInfoResult);
            infoTask = streamInfoTask;
            streamInfoTask.execute(new String[]{toUse.uri});
          } else {
            showTrackInfo(toUse, StreamInfo.empty());
          }
        } else {
          // Other tracks read tag metadata: assets through MetadataTask on a file descriptor,
          // anything else through RemoteInfoTask by uri; both report to this callback.
          pendingItem = toUse;
          TrackInfoCallback result = new TrackInfoCallback() {
            @Override
            public void onInfoReady(final StreamInfo metadata) {
              infoTask = null;
              pendingItem = null;
              if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_TRACK_INFO_DOWNLOAD);
                    // Title, album, artist and year come from the metadata, the description from
                    // the playlist item, and the stream section is emptied.
                    trackInfoTitle = metadata.title;
                    trackInfoAlbum = metadata.album;
                    trackInfoArtist = metadata.artist;
                    trackInfoYear = metadata.year;
                    trackInfoShoutcast = "";
                    trackInfoDescription = toUse.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                  }
                });
              }
            }

            @Override
            public void onError(final String error) {
              infoTask = null;
              pendingItem = null;
              if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_TRACK_INFO_DOWNLOAD);
                    showToast(getString(R.string.metadata_error));
                  }
                });
              }
            }

            public void notifyCancelled() {
              if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_TRACK_INFO_DOWNLOAD);
                  }
                });
              }
            }
          };

          if (toUse.isAsset()) {
            MetadataTask metadataTask = new MetadataTask(result);
            infoTask = metadataTask;
            try {
              String path = toUse.uri;
              String folder = playlist != null ? playlist.folder : null;
              // A playlist folder is prefixed to the asset path; for example folder "music" and
              // uri "a.mp3" give "music/a.mp3".
              if (folder != null && !"".equals(folder)) {
                path = folder + "/" + path;
              }
              // A missing or unreadable asset throws IOException, which clears the fetch and shows
              // an error naming the track.
              AssetFileDescriptor afd = getAssets().openFd(path);
              metadataTask.execute(new AssetFileDescriptor[]{afd});
            } catch (IOException e) {
              e.printStackTrace();
              infoTask = null;
              pendingItem = null;
              if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_TRACK_INFO_DOWNLOAD);
                    showToast(getString(R.string.error_loading_track_info_resource, toUse.title));
                  }
                });
              }
            }
          } else {
            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(result);
            infoTask = remoteInfoTask;
            remoteInfoTask.execute(new String[]{toUse.uri});
          }
        }
      } else {
        if (uiHandler != null) {
          uiHandler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_TRACK_INFO_DOWNLOAD);
            }
          });
        }
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    // With shareAction the share item is forced into the action bar with its icon; otherwise it is
    // removed.
    if (shareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only when needRefresh; a spinner deferred through progressWhenReady
    // starts as soon as the item exists.
    if (needRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        startRefreshSpinner();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.share:
        String infoText = "";
        // Sharing prefers the service's now-playing text, adding the uri for remote items, then
        // the playlist's current item, then the app name.
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0
              && !title.equals(getString(R.string.no_track))) {
            // For example a now-playing title "Song" gives the listening_to text formatted with
            // "Song", followed by a space and the uri if the item is remote.
            infoText = getString(R.string.listening_to, title);
          }
          AudioItem item1 = audioService.getCurrentItem();
          if (item1 != null && item1.isRemote()) {
            if (infoText.length() > 0) {
              infoText += " ";
            }
            infoText += item1.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          infoText = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (infoText.length() == 0) {
          infoText = getString(R.string.listening_to, AppInfo.getAppName(Radio257882.this, appNameId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, infoText);
        startActivity(intent);
        handled = true;
        break;

      case R.id.refresh:
        // As fast as possible, save the current list position
        savePlaylistPosition();
        expandPlaylist();

        handled = true;
        String action = getEventName();
        String factor = getActivityTitleForAnalytics();
        break;

      case R.id.goto_current_track:
        // Always answers with the no-current-track message.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;

      case R.id.shuffle_mode_off:
        // The shuffle items leave handled false, so super.onOptionsItemSelected also receives
        // them.
        setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        setPlaylistMode(ShuffleMode.SHUFFLE, null);
        break;

      case R.id.repeat_mode_off:
        // Repeat items count as handled only when a playlist exists; otherwise they go to the
        // superclass.
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      default:
        break;
    }

    if (!handled) {
      return super.onOptionsItemSelected(item);
    }

    return true;
  }

  /* PlaylistItem listener methods */
  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION which is -1, are ignored.
    if (position < 0) {
      return;
    }

    playTrack(position);

    String action = getEventName();
    String factor = getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateTrackMenu(final ContextMenu menu, final int trackIndex) {
    // Entries are added only for a valid index; each uses trackIndex as its item id and its group
    // to choose the action, and the info entry appears only when the item exists.
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(MENU_GROUP_TRACK_INFO, trackIndex, 0,
            R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also requires telephony, as judged by hasPhoneService.
      if (ringtoneAllowed && hasPhoneService()) {
        menu.add(MENU_GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(MENU_GROUP_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(MENU_GROUP_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareAllowed) {
        menu.add(MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int trackIndex = item.getItemId();
    // An item id of -1 is not a track index, so such items go to the superclass.
    if (trackIndex == -1) {
      return super.onContextItemSelected(item);
    }

    Intent intent;
    int group = item.getGroupId();
    switch (group) {
      case MENU_GROUP_RINGTONE:
        // Set as ringtone
        if (ringtoneAllowed) {
          // Each sound type first needs write-settings access, which is requested through the
          // system screen when missing, then the storage permission, and only then setAsRingtone.
          if (canWriteSettings()) {
            requestStoragePermission(REQUEST_RINGTONE_WRITE_STORAGE, trackIndex);
          } else {
            requestSettingsPermission(REQUEST_RINGTONE_WRITE_STORAGE, trackIndex);
          }
        }
        break;

      case MENU_GROUP_NOTIFICATION_SOUND:
        // Set as notification sound
        if (notificationAllowed) {
          if (canWriteSettings()) {
            requestStoragePermission(REQUEST_NOTIFICATION_WRITE_STORAGE, trackIndex);
          } else {
            requestSettingsPermission(REQUEST_NOTIFICATION_WRITE_STORAGE, trackIndex);
          }
        }
        break;

      case MENU_GROUP_ALARM_SOUND:
        // Set as alarm sound
        if (alarmAllowed) {
          if (canWriteSettings()) {
            requestStoragePermission(REQUEST_ALARM_WRITE_STORAGE, trackIndex);
          } else {
            requestSettingsPermission(REQUEST_ALARM_WRITE_STORAGE, trackIndex);
          }
        }
        break;

      case MENU_GROUP_SHARE:
        // Share the track name
        if (shareAllowed) {
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(trackIndex);
            if (selectedItem != null) {
              String shareText = buildNowPlayingText(selectedItem);
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppInfo.getAppName(Radio257882.this, appNameId));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;

      case MENU_GROUP_TRACK_INFO:
        // Show the stream information
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(trackIndex);
          if (selectedItem != null) {
            boolean isStreaming = selectedItem.type.isLiveStream();
            // pendingItem is set before showDialog so onPrepareDialog of the progress dialog knows
            // which track to fetch.
            pendingItem = selectedItem;
            showDialog(DIALOG_TRACK_INFO_DOWNLOAD);
          }
        }
        break;

      case 11:
        // Download the track and play it when caching is done.
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(trackIndex);
          if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
            // The action intent carries the track index, player type, playlist id, manager prefix,
            // optional title and a nested intent that loads PLAYLIST_FILENAME; the cache receives
            // it wrapped as autoplayIntent with the download.
            int requestCode = RequestCodes.next();

            String title = selectedItem.title;
            Intent actionIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.PLAY",
                null, this, AudioService.class);
            actionIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", trackIndex);
            actionIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", PLAYER_TYPE);
            if (playlist != null) {
              actionIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID", playlist.id);
            }
            actionIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX",
                Radio257882_PlaylistManager.getPrefix());
            if (title != null && !title.isEmpty()) {
              actionIntent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", title);
            }
            intent = Radio257882_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
            actionIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), intent, 0));
            PendingIntent autoplayIntent = PendingIntent.getService(
                this, requestCode, actionIntent, 0);
            if (autoplayIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
              return true;
            }
            // A bound cache takes the download directly; otherwise a DOWNLOAD intent is started on
            // the application context.
            if (audioCache != null) {
              audioCache.enqueueDownload(selectedItem.uri, false, true,
                  autoplayIntent);
            } else {
              intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI",
                  selectedItem.uri);
              intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", true);
              intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT", autoplayIntent);
              startService(intent);
            }
            String action = getEventName();
            String factor = getActivityTitleForAnalytics();
          }
        }
        break;

      case 12:
        // Download the track without playing it.
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(trackIndex);
          if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
            if (audioCache != null) {
              // Same two routes as above, without an autoplay intent and with AUTOPLAY set to
              // false.
              audioCache.downloadFile(selectedItem.uri);
            } else {
              intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", selectedItem.uri);
              intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;

      case 13:
        // Stop downloading the track.
        if (playlist != null && audioCache != null) {
          AudioItem selectedItem = playlist.getItem(trackIndex);
          if (selectedItem != null) {
            // Only possible while the cache service is bound; otherwise the item is left alone.
            audioCache.cancelDownload(selectedItem.uri);
          }
        }
        break;

      case 14:
      case 15:
        playTrack(trackIndex);
        String action = getEventName();
        String factor = getActivityTitleForAnalytics();
        break;

      case 16:
        // Pause the track if it is the current one.
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist())
            && playlist.isCurrentIndex(trackIndex)) {
          audioService.playerType = PLAYER_TYPE;
          audioService.setAutoPlay(false);
          intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      case 17:
        // Stop the track if it is the current one.
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist())
            && playlist.isCurrentIndex(trackIndex)) {
          audioService.playerType = PLAYER_TYPE;
          audioService.setAutoPlay(false);
          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      case 18:
        // Stop the cached item
        if (audioService != null && playlist != null) {
          // Saved progress is reset to 0; for the current track the service position is reset too,
          // and the rows are redrawn when anything changed.
          boolean changed = false;
          if (playlist.isSameAs(audioService.getPlaylist())
              && playlist.isCurrentIndex(trackIndex)) {
            audioService.playerType = PLAYER_TYPE;
            audioService.setAutoPlay(false);
            audioService.resetPosition();
            if (audioCache != null) {
              audioCache.setItemProgress(playlist.getUri(trackIndex), 0);
            }
            changed = true;
          } else if (audioCache != null) {
            audioCache.setItemProgress(playlist.getUri(trackIndex), 0);
            changed = true;
          }
          // Redraw the playlist so the changes become visible
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      case 19:
        // Delete the cached file for the track.
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(trackIndex);
          if (selectedItem != null) {
            if (audioCache != null) {
              // Deletion goes to the bound cache, or through a DELETE intent when it is not bound.
              audioCache.deleteCachedFile(selectedItem.uri);
            } else {
              intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI",
                  selectedItem.uri);
              startService(intent);
            }
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  @Override
  public void onClick(View view) {
    Intent intent = null;

    if (view == null) {
      return;
    }

    int id = view.getId();
    if (id == R.id.play) {
      // Play hands this list to the service and plays its current index, or 0 without a playlist.
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = PLAYER_TYPE;
        intent = new Intent(audioService.getPlayAction(), null, this,
            audioService.getClass());
        intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", PLAYER_TYPE);
        startService(intent);

        String action = getEventName();
        String factor = getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this,
            audioService.getClass()));
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this,
            audioService.getClass()));
      }
    } else if (id == R.id.prev) {
      // While the service plays this list, previous and next go through the service; otherwise
      // only the local index moves and the rows are redrawn.
      if (isPlayingThisPlaylist()) {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
      if (isPlayingThisPlaylist()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      } else if (playlist != null) {
        playlist.next(AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // Any mode other than SEQUENTIAL switches to sequential, so the button toggles between the
      // two.
      if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
        setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // A null playlist or repeat mode counts as OFF; each tap moves OFF to ONE_TRACK, ONE_TRACK
      // to ALL_TRACKS and ALL_TRACKS back to OFF.
      switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF) {
        case OFF:
          setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;

        case ALL_TRACKS:
          setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;

        case ONE_TRACK:
          setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;

        default:
          break;
      }
    }
  }

  /**
   * Installs a playlist built only with path, source, modes and id as the manager's loaded
   * playlist, then sends the manager the four resource ids and the file name and asks it to save
   * after expanding.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257882.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Radio257882_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.path = PLAYLIST_PATH;
    builder.source = PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = RepeatMode.OFF;
    builder.id = getClass().getName();
    Radio257882_PlaylistManager.setLoadedPlaylist(builder.build());

    intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257882_track_files);
    intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257882_track_titles);
    intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257882_track_descriptions);
    intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257882_track_types);
    intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    startRefreshSpinner();
  }

  /**
   * Clears the fetch fields at once, then on the UI thread swaps the progress dialog for the info
   * dialog filled from the stream data.
   */
  private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
    infoTask = null;
    pendingItem = null;
    if (uiHandler != null) {
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_TRACK_INFO_DOWNLOAD);
          String description;

          // StreamInfo.empty() is compared by identity, so only that exact object counts as no
          // data.
          if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String endl = System.getProperty("line.separator");
            // With a song title the dialog title becomes the station title, a blank line and the
            // song; for example "Station" and "Song" give "Station", then an empty line, then
            // "Song".
            trackInfoTitle = streamInfo.getSongTitle().length() > 0
                ? item.title + endl + endl + streamInfo.getSongTitle()
                : item.title;

            // A nonzero status counts as online; listener counts, peak, maximum and bitrate follow
            // on separate lines.
            description = getString(streamInfo.status != 0
                ? R.string.metadata_status_online
                : R.string.metadata_status_offline);
            description += endl +
                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) +
                endl + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) +
                endl + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) +
                endl + getString(R.string.metadata_bitrate, streamInfo.bitrate);
          } else {
            trackInfoTitle = item.title;
            description = "";
          }

          trackInfoShoutcast = description;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;

          showDialog(DIALOG_TRACK_INFO);
          isNewTrackInfo(item.uri);
        }

      });
    }
  }

  /**
   * For example title "Blue" with artist "A", no album and year "1999" gives "Blue (A, 1999)"; a
   * remote item adds a space and its uri, a missing title leaves just the uri, and the result is
   * always wrapped in listening_to.
   */
  private String buildNowPlayingText(AudioItem item) {
    String infoText = "";
    if (item != null) {
      if (item.title != null && item.title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        infoText = item.title;
        if (hasArtist || hasAlbum || hasYear) {
          infoText += " (";
          if (hasArtist) {
            infoText += artist;
            if (hasAlbum) {
              infoText += ", " + album;
            }
            if (hasYear) {
              infoText += ", " + year;
            }
          } else if (hasAlbum) {
            infoText += album;
            if (hasYear) {
              infoText += ", " + year;
            }
          } else {
            if (hasYear) {
              infoText += year;
            }
          }
          infoText += ")";
        }
        if (item.isRemote()) {
          if (infoText.length() > 0) {
            infoText += " ";
          }
          infoText += item.uri;
        }
      } else if (item.uri != null && item.uri.length() > 0) {
        infoText = item.uri;
      }
    }
    return getString(R.string.listening_to, infoText);
  }

  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener) {
    // Both buttons share one listener, which tells them apart by the which argument.
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /* local methods */
  private void requestStoragePermission(final int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingItemIndex = trackIndex;

    String access = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    if (ContextCompat.checkSelfPermission(this, access)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          this, access)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Radio257882.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
                    break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
              }
            });
        return;
      }

      // No rationale recommendation so just ask.
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          requestCode);
      return;
    }

    // Permission has already been granted. Act as though it had just been confirmed.
    switch (requestCode) {
      case REQUEST_RINGTONE_WRITE_STORAGE:
        setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;

      case REQUEST_NOTIFICATION_WRITE_STORAGE:
        setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case REQUEST_ALARM_WRITE_STORAGE:
        setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
        break;

      default:
        break;
    }

    pendingRequestCode = -1;
    pendingItemIndex = -1;
  }

  /**
   * Explains the need, then opens the system write-settings page for this package;
   * onActivityResult continues from there.
   */
  private void requestSettingsPermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingItemIndex = trackIndex;

    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The settings screen expects a "package:" uri naming the application package.
                intent.setData(Uri.parse("package:com.mivorio.dev665279.app975260"));
                startActivityForResult(intent, REQUEST_SETTINGS_WRITE_ACCESS);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingItemIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingItemIndex = -1;
          }
        });
  }

  /**
   * Hands newPlaylist to the service after carrying over the service's current track and playback
   * state; if the service's list differs from both the current playlist and newPlaylist, nothing
   * is handed over.
   */
  private void syncPlaylistWithService(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.ensureInitialized();
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int serviceTrack = servicePlaylist.getCurrentIndex();
          // The service list's index is trusted only if it still points at the service's current
          // item; otherwise that item is searched in newPlaylist, first by item and then by uri.
          if (serviceTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceTrack), audioService.getCurrentItem())) {
            AudioItem serviceItem = audioService.getCurrentItem();
            if (serviceItem != null) {
              serviceTrack = newPlaylist.indexOf(serviceItem);
              if (serviceTrack == -1) {
                serviceTrack = newPlaylist.indexOfUri(serviceItem.uri);
              }
            } else {
              serviceTrack = -1;
            }
          }
          // For example a current item at index 4 in the service list and at 2 in the new list
          // sets the new list's index to 2; -1 leaves the new list's index unchanged.
          if (newPlaylist.isValidIndex(serviceTrack)) {
            newPlaylist.setCurrentIndex(serviceTrack);
          }
        }
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = PLAYER_TYPE;
    }
  }

  /**
   * The playlist travels through the manager's static loaded slot; the intent carries only the
   * file name.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257882.PlaylistManager.action.SAVE",
        null, this, Radio257882_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
        PLAYLIST_FILENAME);
    Radio257882_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  /**
   * The index is set on the playlist first, and the item comes from the adapter, so an index the
   * adapter cannot supply does nothing further.
   */
  private void playTrack(int i) {
    if (playlist != null) {
      playlist.setCurrentIndex(i);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(i) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = PLAYER_TYPE;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this,
          audioService.getClass());
      intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", i);
      startService(intent);
      // A null titleView lets refreshPlaybackState set the new track's title.
      titleView = null;
      if (!serviceBound) {
        serviceBinding = true;
        // When not bound yet, the same play intent is used to bind, and onServiceConnected then
        // refreshes the controls.
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshPlaybackState();
      }
    }
  }

  /**
   * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
   * PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257882.PlaylistManager.action.LOAD",
        null, this, Radio257882_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Stores the first fully visible row, using 0 when none is fully visible, together with the
   * player state and the current track. playlist.playbackState must be non-null here.
   */
  private void savePlaylistPosition() {
    if (layoutManager != null) {
      int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisibleItem == -1) {
        firstVisibleItem = 0;
      }

      SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
      if (state != null) {
        SharedPreferences.Editor editor = state.edit();

        if (editor != null) {
          editor.putInt(PREF_LISTINDEX, firstVisibleItem);
          if (playlist != null) {
            editor.putString(PLAYER_STATE_NAME, playlist.playbackState.name());
            editor.putInt(PLAYER_CURRENT_TRACK, playlist.getCurrentIndex());
          }

          // commit writes synchronously, so the values are stored before the activity goes on to
          // stop.
          editor.commit();
        }
      }
    }
  }

  /**
   * True only when both exist and the service's list isSameAs this screen's.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null
        && playlist.isSameAs(audioService.getPlaylist());
  }

  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }

    // The adapter is created once and later only given the new playlist.
    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
          playlist, R.layout.audio_list_row_radio257882);
      recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
    if (state != null) {
      // Scrolls to the first row saved by savePlaylistPosition, 0 when none was saved.
      final int defaultTrack = state.getInt(PREF_LISTINDEX, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(defaultTrack);
      }
    }

    if (playlist != null && audioService != null) {
      // Settles pending auto-play with the same rule as onServiceConnected: only a stopped
      // service, or one paused on another list, is made to play.
      if (pendingAutoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped()
            || audioService.isPaused() && !samePlaylist) {
          playTrack(pendingAutoPlayTrack);
        }
        pendingAutoPlayTrack = -1;
      } else if (!autoPlayPending) {
        // With nothing pending the method returns here and autoPlayPending stays false.
        return;
      } else {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped()
            || audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  private SharedPreferences getPlayerPreferences() {
    return getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
  }

  private RepeatMode getRepeatModeDefault() {
    return RepeatMode.OFF;
  }

  private ShuffleMode getShuffleMode() {
    ShuffleMode shuffleMode = null;
    // A saved PLAYLIST_MODE wins, then the playlist's mode, then the service's, then SEQUENTIAL; a
    // saved name must match a ShuffleMode constant.
    String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
    if (savedMode != null) {
      shuffleMode = ShuffleMode.valueOf(savedMode);
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  private boolean isNewTrackInfo(String trackId) {
    // A null id never counts as new.
    return trackId != null && !trackId.equals(lastInfoUrl);
  }

  private boolean isCacheFileExisting(String path) {
    // False while the cache is unbound or the path is empty; otherwise the file at the path the
    // cache maps it to must exist. CacheSyncTask calls this from its background thread.
    return audioCache != null && path != null && path.length() > 0
        && new File(audioCache.getCachePath(path)).exists();
  }

  /**
   * Checks the cache records of the playlist's items against the files on disk, in place of a
   * check that is still running.
   */
  private void startCacheSync() {
    // cancel(true) asks the old task to stop; its loops check isCancelled on every item.
    if (syncTask != null) {
      syncTask.cancel(true);
    }
    syncTask = new CacheSyncTask(this);
    syncTask.execute();
  }

  private boolean canWriteSettings() {
    boolean can = true;
    // Before Android 6.0 (API 23) there is no runtime grant for writing settings, so true is
    // returned.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      can = Settings.System.canWrite(this);
    }

    return can;
  }

  private boolean hasPhoneService() {
    TelephonyManager telephonyServices = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    // A null telephony manager counts as having phone service; only PHONE_TYPE_NONE gives false.
    return telephonyServices == null || telephonyServices.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private void startRefreshSpinner() {
    boolean pending;
    // Expands the action view when the menu item exists; otherwise progressWhenReady defers the
    // spinner until onCreateOptionsMenu.
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      pending = false;
    } else {
      pending = true;
    }
    progressWhenReady = pending;
  }

  private void stopRefreshSpinner() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    progressWhenReady = false;
  }

  private void refreshPlaybackState() {
    // Acts only when the service holds this list; the title is set only when titleView is null,
    // which happens after onStop or playTrack.
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasTrack()) {
        if (titleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

        if (audioService.isPlaying() && currentTimeView != null) {
          // Removing before posting keeps a single progressRunnable chain running.
          currentTimeView.removeCallbacks(progressRunnable);
          currentTimeView.postDelayed(progressRunnable, 1000);
        }
      } else {
        setTimeText("0:00");
      }
      updatePlayButtons(audioService.isPlaying());
    }
  }

  private void applyThemeColors(int bodyColor) {
    // -1 resolves the colour from the toolbar theme's text colour; if the theme attribute is
    // missing, defaultColor is left unchanged.
    if (bodyColor == -1) {
      int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        bodyColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
        defaultColor = bodyColor;
      }
    } else {
      defaultColor = bodyColor;
    }

    resolvedColor = defaultColor;
    int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      resolvedColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), defaultColor);
    }

    // The play, pause and stop icons are tinted and the title and time text coloured with
    // defaultColor.
    ImageView icon = (ImageView) findViewById(R.id.play);
    if (icon != null) {
      icon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    }
    icon = (ImageView) findViewById(R.id.pause);
    if (icon != null) {
      icon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    }
    TextView text = (TextView) findViewById(R.id.track_title);
    if (text != null) {
      text.setTextColor(defaultColor);
    }
    text = (TextView) findViewById(R.id.time_current);
    if (text != null) {
      text.setTextColor(defaultColor);
    }
    icon = (ImageView) findViewById(R.id.stop);
    if (icon != null) {
      icon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    }
  }

  private void showToast(String message) {
    // Null or empty messages are ignored.
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void updatePlayButtons(boolean playing) {
    // Pause shows only while playing this list; in every other case play shows.
    boolean thisPlaylist = playing && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (thisPlaylist) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (thisPlaylist) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void setTrackTitle(String titleText) {
    // statusText is updated even when the view is missing, so the saved state still holds the
    // latest text.
    statusText = titleText;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(titleText);
    }
  }

  private void setTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setAsRingtone(int trackIndex, final int ringtoneType) {
    final String extStorageState = Environment.getExternalStorageState();
    // Requires mounted external storage, then checks the index again, refuses live streams, and
    // refuses TYPE_RINGTONE without telephony; otherwise SetRingtoneService receives the item,
    // folder and type.
    if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
      if (playlist != null) {
        AudioItem item = null;
        // The playlist may have changed since the menu was shown, so check the index again.
        boolean validIndex = playlist.isValidIndex(trackIndex);
        if (validIndex) {
          item = playlist.getItem(trackIndex);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            String unableToSetThis = getString(R.string.unable_to_set_live_stream,
                getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, unableToSetThis, Toast.LENGTH_LONG).show();
          } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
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
      String unableToSetThat = getString(R.string.unable_to_set_no_external_storage,
          getRingtoneTypeName(ringtoneType));
      Toast.makeText(this, unableToSetThat, Toast.LENGTH_LONG).show();
    }
  }

  private String getRingtoneTypeName(int ringtoneType) {
    int stringId = -1;

    switch (ringtoneType) {
      case RingtoneManager.TYPE_ALARM:
        stringId = R.string.alarm_sound;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        stringId = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_RINGTONE:
        stringId = R.string.ringtone;
        break;

      default:
        // Any value other than the three RingtoneManager types used here throws
        // IllegalArgumentException.
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return getString(stringId);
  }

  /**
   * The mode goes to the service, the playlist and the REPEAT_MODE preference; a non-empty text is
   * shown as a toast.
   */
  private void setRepeatMode(RepeatMode mode, String toastText) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences preferences = getPlayerPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * The mode goes to the local list and the service's list, which may be the same instance, and to
   * PLAYLIST_MODE, which getShuffleMode reads first.
   */
  private void setPlaylistMode(ShuffleMode mode, String toastText) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }
    SharedPreferences preferences = getPlayerPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * Compares the cache's records for each playlist item with the files on disk and the live
   * playback state, off the UI thread, and reports whether any record changed.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    Radio257882 activity;

    CacheSyncTask(Radio257882 activity) {
      super();
      this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      Playlist currentPlaylist = activity.playlist;
      boolean contentsChanged = false;
      if (currentPlaylist != null && activity.audioCache != null) {
        // Queued downloads are started only when NetworkState allows downloading.
        boolean unmeteredConnected = NetworkState.isDownloadAllowed();
        if (activity.audioService != null) {
          boolean isSameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When another list is playing, AudioItem.empty() is used, so none of this list's items
          // are treated as the one playing.
          AudioItem playingItem = isSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int itemCount = activity.playlist.size();
          for (int i = 0; i < itemCount && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean matchesPlaying = item.isSameAs(playingItem);
              if (activity.audioCache.isTracked(uri)) {
                CacheItem cacheInfo = activity.audioCache.getItem(uri);
                // A saved entry stays saved only while its file exists.
                if (cacheInfo.saved) {
                  if (!activity.isCacheFileExisting(cacheInfo.fileName)) {
                    activity.audioCache.setItemSaved(uri, false);
                    contentsChanged = true;
                  }
                } else if (cacheInfo.state == CacheState.DOWNLOADED) {
                  if (activity.isCacheFileExisting(cacheInfo.fileName)) {
                    activity.audioCache.setItemSaved(uri, true);
                  } else {
                    activity.audioCache.setItemStatus(uri, CacheState.NONE);
                  }
                  contentsChanged = true;
                }

                CacheState status = cacheInfo.state;
                if (unmeteredConnected && status == CacheState.QUEUED) {
                  if (item.isDownloadable()
                      && !item.type.isLiveStream()) {
                    activity.audioCache.downloadFile(item.uri);
                  }
                } else if ((status == CacheState.PLAYING
                    || status == CacheState.STREAMING)
                    && (!isSameList || !matchesPlaying)) {
                  activity.audioCache.setItemStatus(uri, CacheState.STOPPED);
                  contentsChanged = true;
                }
              }
              // The service's current item gets STREAMING, PLAYING or PAUSED from the live service
              // state; when it is neither playing nor paused its record is left as it is.
              if (isSameList && matchesPlaying) {
                CacheState playingStatus;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    playingStatus = CacheState.STREAMING;
                  } else {
                    playingStatus = CacheState.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  playingStatus = CacheState.PAUSED;
                }
                activity.audioCache.setItemStatus(uri, playingStatus);
                contentsChanged = true;
              }
            }
          }
        } else {
          // Without a service only the file checks run, with the same rules as above.
          int itemCount = activity.playlist.size();
          for (int i = 0; i < itemCount && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (activity.audioCache.isTracked(uri)) {
                CacheItem cacheInfo = activity.audioCache.getItem(uri);
                if (cacheInfo.saved) {
                  if (activity.isCacheFileExisting(cacheInfo.fileName)) {
                    continue;
                  }
                  activity.audioCache.setItemSaved(uri, false);
                } else {
                  if (cacheInfo.state != CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (activity.isCacheFileExisting(cacheInfo.fileName)) {
                    activity.audioCache.setItemSaved(uri, true);
                  } else {
                    activity.audioCache.setItemStatus(uri, CacheState.NONE);
                  }
                }
                contentsChanged = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService persistentService = activity.audioCache;
      }

      // True when any record changed, which tells onPostExecute to redraw the rows.
      return new Boolean(contentsChanged);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Boolean result) {
      // Rows are not redrawn when the task was cancelled or nothing changed.
      if (!isCancelled() && result && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

  }

}
