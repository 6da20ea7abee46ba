/*
 * Shows a fixed radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * with a bound AudioCacheService for downloads and cache records. The playlist is either built
 * straight from resource arrays in onCreate or loaded and expanded by the
 * Radio257922_PlaylistManager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. The playlist, audioService and audioCacheService fields are shared by
 * the receivers, the service connections, the background CacheSyncTask and the click handlers.
 * onStart binds both services and registers the receivers, and onStop undoes each step.
 * Context-menu actions set tracks as ringtone, notification or alarm sounds after write-settings
 * and storage permission steps, share them, show their info, or manage downloads.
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

/**
 * Activity for one radio playlist; the adapter calls back into onItemClick and onCreateTrackMenu,
 * and the control-bar buttons call onClick. Playback state is read from AudioService only while
 * the player holds this activity's playlist, which isPlayingPlaylist checks before most UI
 * updates.
 */
public class Radio257922 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
  /**
   * Shared by every instance; isParentReachable asks it whether the "material" parent can be
   * reached from this activity.
   */
  private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
  private static boolean enabled = true;

  /**
   * Reconciles, on a background thread, each playlist item's cache record with the files on disk
   * and with the player's state, then returns a Boolean telling whether any record changed.
   * onPostExecute rebinds the list only for a true result from a run that was not cancelled, so a
   * run that finds nothing to fix costs no redraw.
   */
  final class CacheSyncTask extends AsyncTask {

    /**
     * Set by startCacheSync before execute; doInBackground reads the activity's fields through it
     * directly, so it must never be null when the task runs.
     */
    Radio257922 activity;

    @Override
    protected final Object doInBackground(Object params[]) {
      Playlist currentPlaylist = activity.playlist;
      boolean updated = false;
      // With no playlist or no bound cache service there is nothing to reconcile, and the task
      // returns false.
      if (currentPlaylist != null && activity.audioCacheService != null) {
        // Read once per run, so every QUEUED item in this pass sees the same download decision.
        boolean downloadAllowed = NetworkState.isDownloadAllowed();
        if (activity.audioService != null) {
          boolean isSameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem nowPlayingItem;
          // When the player holds another playlist, a placeholder item from AudioItem.empty()
          // stands in for the current item, and isSameList false keeps the playback-state block
          // below from running.
          if (isSameList) {
            nowPlayingItem = activity.audioService.getCurrentItem();
          } else {
            nowPlayingItem = AudioItem.empty();
          }
          int count = activity.playlist.size();
          // The loop checks isCancelled on each item, so a run cancelled by a newer startCacheSync
          // stops partway and its result is then ignored.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            // Slots that hold no item are skipped, so they never count towards the result.
            if (item == null) {
              continue;
            }
            String s = item.uri;
            boolean isCurrent = item.isSameAs(nowPlayingItem);
            // Only tracked uris have a cache record; an untracked item can still get its status
            // set by the playback block at the end of the loop.
            if (activity.audioCacheService.isTracked(s)) {
              CacheItem cacheitem = activity.audioCacheService.getItem(s);
              // A record marked saved whose file has gone loses its saved flag; if the file is
              // still there nothing changes and updated stays as it was.
              if (cacheitem.saved) {
                boolean fileExists;
                // The file counts as present only if the record names a non-empty file and that
                // name, resolved by getCachePath, exists on disk.
                if (activity.audioCacheService != null && cacheitem.fileName != null && cacheitem.fileName.length() > 0 && (new File(activity.audioCacheService.getCachePath(cacheitem.fileName))).exists()) {
                  fileExists = true;
                } else {
                  fileExists = false;
                }
                if (!fileExists) {
                  activity.audioCacheService.setItemSaved(s, false);
                  updated = true;
                }
              } else if (cacheitem.state == CacheItem.CacheState.DOWNLOADED) {
                boolean fileExists;
                if (activity.audioCacheService != null && cacheitem.fileName != null && cacheitem.fileName.length() > 0 && (new File(activity.audioCacheService.getCachePath(cacheitem.fileName))).exists()) {
                  fileExists = true;
                } else {
                  fileExists = false;
                }
                if (fileExists) {
                  activity.audioCacheService.setItemSaved(s, true);
                } else {
                  activity.audioCacheService.setItemStatus(s, CacheItem.CacheState.NONE);
                }
                updated = true;
              }
              CacheItem.CacheState csitem = cacheitem.state;
              // QUEUED items start downloading only when the network state allows it and the item
              // is downloadable and not a live stream; otherwise they stay queued for a later run.
              if (downloadAllowed && csitem == CacheItem.CacheState.QUEUED) {
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                  activity.audioCacheService.downloadFile(item.uri);
                }
              } else if ((csitem == CacheItem.CacheState.PLAYING || csitem == CacheItem.CacheState.STREAMING) && (!isSameList || !isCurrent)) {
                activity.audioCacheService.setItemStatus(s, CacheItem.CacheState.STOPPED);
                updated = true;
              }
            }
            // For the player's current item the status follows the player: STREAMING or PLAYING
            // while playing, PAUSED while paused, and left as it is when stopped.
            if (isSameList && isCurrent) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.audioCacheService.setItemStatus(s, CacheItem.CacheState.STREAMING);
                } else {
                  activity.audioCacheService.setItemStatus(s, CacheItem.CacheState.PLAYING);
                }
                updated = true;
              } else if (activity.audioService.isPaused()) {
                activity.audioCacheService.setItemStatus(s, CacheItem.CacheState.PAUSED);
                updated = true;
              }
            }
          }
        } else {
          // Without a bound player only the file checks run: no downloads start and no playback
          // statuses change.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String s = item.uri;
            if (activity.audioCacheService.isTracked(s)) {
              CacheItem cacheitem = activity.audioCacheService.getItem(s);
              // Same saved-file check as above, written with continue so each case ends the item.
              if (cacheitem.saved) {
                boolean fileExists;
                if (activity.audioCacheService != null && cacheitem.fileName != null && cacheitem.fileName.length() > 0 && (new File(activity.audioCacheService.getCachePath(cacheitem.fileName))).exists()) {
                  fileExists = true;
                } else {
                  fileExists = false;
                }
                if (fileExists) {
                  continue;
                }
                activity.audioCacheService.setItemSaved(s, false);
                updated = true;
                continue;
              }
              // Only DOWNLOADED records still need a file check here; every other state is left
              // alone.
              if (cacheitem.state != CacheItem.CacheState.DOWNLOADED) {
                continue;
              }
              boolean fileExists;
              if (activity.audioCacheService != null && cacheitem.fileName != null && cacheitem.fileName.length() > 0 && (new File(activity.audioCacheService.getCachePath(cacheitem.fileName))).exists()) {
                fileExists = true;
              } else {
                fileExists = false;
              }
              if (fileExists) {
                activity.audioCacheService.setItemSaved(s, true);
              } else {
                activity.audioCacheService.setItemStatus(s, CacheItem.CacheState.NONE);
              }
              updated = true;
            }
          }
        }
      }
      // Boxed so that onPostExecute can unbox it; false means no record changed.
      return new Boolean(updated);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // recyclerView may be null, and the adapter may not exist yet, so both are checked before
      // the full rebind.
      if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }


  /**
   * Handles player broadcasts registered in onStart. Every broadcast is ignored unless the player
   * holds this activity's playlist, so another screen's playback never changes this control bar.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String s = intent.getAction();
      if (!isPlayingPlaylist()) {
        return;
      }
      if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(s)) {
        String state = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
        intent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);
        // The STATE extra must hold a PlaybackState constant name; Enum.valueOf throws for a null
        // or unknown name.
        switch (AudioService.PlaybackState.valueOf(state)) {
          // A new track is being prepared: show its title, switch to the pause button, stop the
          // paused-time blinking and reset progress to 0:00.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (progressBlinker != null && currentTimeView != null) {
              progressBlinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          case Stopped:
            // onStop sets seekBar to null, so it is looked up again before being reset.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            updatePlayPauseButtons(false);
            if (progressBlinker != null && currentTimeView != null) {
              progressBlinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            // The title is blanked on stop unless it already shows the no-track text, so that
            // message stays visible.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            // updatePlaybackUi also restarts the once-a-second progressUpdater chain.
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            if (progressBlinker != null && currentTimeView != null) {
              progressBlinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          case Paused:
            // While paused the elapsed time blinks through progressBlinker until a later state
            // stops it.
            updatePlayPauseButtons(false);
            if (progressBlinker != null) {
              progressBlinker.start();
            }
            break;
          default:
            break;
        }
        // Rebinds every row after any state change so each row's indicator follows the player;
        // recyclerView is set in onCreate.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(s)) {
        // The position from the extra, default 0, goes to the seek bar when there is one and
        // always to the time label through TimeFormatter.
        int i = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
        if (seekBar != null) {
          seekBar.setProgress(i);
          setTimeText(TimeFormatter.format(i));
        } else {
          setTimeText(TimeFormatter.format(i));
        }
      } else if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s)) {
        String text = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");
        // An empty text becomes the no-track message; a non-empty text sent while the player is
        // stopped is replaced by an empty title, unless the title already shows the no-track
        // message.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else if (audioService != null
            && audioService.getState() == AudioService.PlaybackState.Stopped
            && statusText != null
            && !statusText.equals(getString(R.string.no_track))) {
          text = "";
        }
        setTrackTitle(text);
      } else if (!"com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(s)
          && "com.mivorio.dev665279.app975260.broadcast.ERROR".equals(s)) {
        String message = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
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
   * Handles the results of the LOAD, EXPAND and SAVE requests sent to Radio257922_PlaylistManager;
   * the finished playlist is read from the manager's static current playlist, not from the intent.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      if ("com.mivorio.dev665279.app975260.Radio257922.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intent.getAction())) {
        // Computed before the playlist field is replaced, so it compares the player's playlist
        // with the old one: the player gets the new list only if it had none or held this
        // activity's list.
        boolean playerManagesPlaylist = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        // Each loaded playlist starts with repeat OFF and takes its shuffle order from
        // getPlayOrder, so a saved shuffle choice survives a reload.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode playOrder = getPlayOrder();
        Playlist loadedPlaylist = Radio257922_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playOrder;
          // syncPlaylist runs before the view refresh so the list is shown with any current index
          // carried over from the player.
          syncPlaylist(playlist);
          refreshPlaylistView();
          // If the cache service is not bound yet, cacheConnection starts the sync once it
          // connects.
          if (cacheBound) {
            startCacheSync();
          }
          // The loaded playlist is written back through the manager under the same file name it
          // was loaded from.
          savePlaylist();
          if (playerManagesPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackUi();
          // A player that is already paused on this list gets the blinking time back, as after a
          // fresh bind.
          if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && progressBlinker != null) {
            progressBlinker.start();
          }
        }
        return;
      } else if ("com.mivorio.dev665279.app975260.Radio257922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intent.getAction())) {
        // A failed or stale load falls back to building the playlist again from the resource
        // arrays.
        expandPlaylist();
        return;
      } else if ("com.mivorio.dev665279.app975260.Radio257922.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intent.getAction())) {
        // Handled like PLAYLIST_LOADED, except that no cache sync or save is started here;
        // expandPlaylist asks the manager to save after expanding.
        boolean playerManagesPlaylist = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode playOrder = getPlayOrder();
        Playlist loadedPlaylist = Radio257922_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playOrder;
          syncPlaylist(playlist);
          refreshPlaylistView();
          if (playerManagesPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // Pairs with the startRefreshAnimation() call made in expandPlaylist and clears the
        // deferred-start flag.
        stopRefreshAnimation();
        return;
      } else if (!"com.mivorio.dev665279.app975260.Radio257922.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intent.getAction())
          && "com.mivorio.dev665279.app975260.Radio257922.PlaylistManager.broadcast.ERROR".equals(intent.getAction())) {
        String s = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
        if (s != null) {
          // The STATUS extra must name a PlaylistStatus constant, since valueOf throws for unknown
          // names; a missing extra is ignored.
          switch (PlaylistStatus.valueOf(s)) {
            case ERROR_EXPANDING: {
              stopRefreshAnimation();
              return;
            }
            case ERROR_LOADING:
            case ERROR_SAVING: {
              return;
            }
            default:
              return;
          }
        }
      }
    }

  }


  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String s = intent.getAction();
      if (!"com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET".equals(s)) {
        "com.mivorio.dev665279.app975260.SetRingtoneService.ERROR".equals(s);
      }
    }
  }


  /**
   * Shared-preferences file for the shuffle and repeat modes, kept apart from getPreferences,
   * which holds the list scroll position and playback state.
   */
  private static final String preferencesName = "com.mivorio.dev665279.app975260.AudioActivity";
  /**
   * First fully visible row, written by savePlaybackState and used by refreshPlaylistView to
   * restore the scroll.
   */
  private static final String LISTINDEX_KEY = "listIndex";
  /**
   * Key under which savePlaybackState stores the playlist's current index.
   */
  private static final String currentTrack_KEY = "currentTrack";
  /**
   * Null until playerConnection connects, and set back to null in onDestroy; every use checks it
   * first.
   */
  private AudioService audioService;
  /**
   * True between onServiceConnected and onStop or a disconnect; onStop unbinds only when this is
   * set.
   */
  private boolean serviceBound;
  private boolean retainingConfig;
  /**
   * Set by cacheConnection; calls that need it check for null and fall back to intents to
   * AudioCacheService when it is missing.
   */
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  /**
   * The one sync task allowed to run; startCacheSync cancels the previous one and onStop cancels
   * and drops it.
   */
  private CacheSyncTask cacheTask;
  /**
   * Set when a bind has been requested but not yet answered, so onStart does not bind twice;
   * cleared together with serviceBound in onStop.
   */
  private boolean serviceBinding;
  /**
   * Whether the playlist has to be built by the manager instead of straight from resources; kept
   * across recreation, and checked in onStop and onRestart.
   */
  private boolean playlistExpandable;
  /**
   * Set on a fresh launch not opened from a notification. Whichever of playerConnection and
   * refreshPlaylistView first sees both a playlist and the service starts track 0 and clears it.
   */
  private boolean autoPlayPending;
  /**
   * Remembers that the refresh animation should run once the menu item exists; onCreateOptionsMenu
   * starts it.
   */
  private boolean startProgressWhenReady;
  /**
   * Keeps the refresh item in the options menu; without it onCreateOptionsMenu removes the item.
   */
  private boolean refreshActionNeeded;
  private View trackInfoView;
  private int toolbarIconColor;
  private int toolbarTintColor;
  private int toolbarSwatchColor;
  private Playlist playlist;
  private PlayerType playerType;
  /**
   * Track index from the "AutoPlayTrack" launch extra, or -1; it takes priority over
   * autoPlayPending and is reset to -1 once used.
   */
  private int autoPlayTrack;
  /**
   * Track waiting on a permission step, or -1; cleared after each permission result or dialog
   * cancel.
   */
  private int pendingTrackIndex;
  /**
   * Menu action code 1, 2 or 3 (ringtone, notification, alarm) waiting on a permission step, or
   * -1; it also serves as the permission request code.
   */
  private int pendingPermissionRequest;
  /**
   * One Toast reused by showToast, so rapid mode toggles replace the shown text instead of queuing
   * messages.
   */
  private Toast toast;


  /**
   * These menu switches are fixed by the constructor: only sharing is enabled, and the share
   * action shows in the toolbar.
   */
  private boolean ringtoneMenuEnabled;
  private boolean notificationMenuEnabled;
  private boolean alarmMenuEnabled;
  private boolean shareMenuEnabled;
  private boolean shareAsAction;

  /**
   * Content of the track-info dialog (id 2), filled by showTrackInfo and kept across recreation
   * through the saved-state bundle.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Lookup currently filling the progress dialog (id 3); cancelling that dialog or destroying the
   * activity cancels it.
   */
  TrackInfoTask pendingTask;
  /**
   * Item whose info is being fetched; onPrepareDialog for id 3 reads it, and it is saved so the
   * lookup can start again after recreation.
   */
  AudioItem pendingItem;
  /**
   * True while the track-info dialog should be open; both of that dialog's close paths clear it.
   */
  boolean showingTrackInfo;
  /**
   * Compared by isNewUrl: a live stream whose uri equals this value skips the network lookup and
   * shows empty stream info.
   */
  volatile String lastBadUrl;
  /**
   * Which visibility the next blink tick applies to the time label.
   */
  private boolean progressBlinkOn;
  /**
   * Created in the constructor, so it posts to the main thread; used to run dialog work from
   * lookup callbacks.
   */
  private final Handler handler;


  private int displayRotation;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private CacheLoader trackLoader;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Last text given to setTrackTitle, kept in the saved-state bundle and compared with the
   * no-track message by the broadcast handler.
   */
  private String statusText;
  int appNameId;
  /**
   * Refresh item from the options menu, or null when the menu is not built or the item was
   * removed; animation calls check it.
   */
  private MenuItem refreshMenuItem;

  private ServiceConnection playerConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
      // The binder carries a reference to the service; a null result leaves audioService null, and
      // the later steps check for that.
      audioService = (AudioService) ((ServiceBinder) ibinder).serviceRef.get();
      serviceBound = true;
      updatePlaybackUi();
      if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && progressBlinker != null) {
        progressBlinker.start();
      }
      // If the player already holds this same playlist with items, the activity and adapter switch
      // to the player's object so both share one index and state; if the player holds none or an
      // empty one, this list is handed over; a different non-empty list is left alone.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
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
        // Operator precedence makes this isStopped() || (isPaused() && not this list): a player
        // paused on this same list is not restarted, while one paused on another list is.
        boolean mayStart = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
        // An explicit launch track wins over the plain auto-play flag, and both are cleared
        // whether or not playback started.
        if (autoPlayTrack >= 0) {
          if (mayStart) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
          return;
        }
        if (autoPlayPending) {
          if (mayStart) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname) {
      serviceBound = false;
    }
  };

  /**
   * On connect, points the cache service at its data files, asks it to load them, then starts a
   * sync; a disconnect only clears the bound flag.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceRef.get();
      cacheBound = true;
      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.requestLoad("Radio257922_cache.dat");
      startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname) {
      cacheBound = false;
      trackLoader = null;
    }
  };

  // Toggles the elapsed time label while playback is paused
  private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {

    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (progressBlinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        progressBlinkOn = !progressBlinkOn;
      }
    }
  });

  /**
   * Updates the seek bar and time label from the player's position and posts itself again one
   * second later while the player is playing, so the chain ends once playback stops; a position of
   * -1 shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {

    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int i = audioService.getPosition();
          if (i != -1) {
            seekBar.setProgress(i);
            setTimeText(TimeFormatter.format(i));
          } else {
            seekBar.setProgress(i);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
          return;
        }
        int i = audioService.getPosition();
        if (i != -1) {
          setTimeText(TimeFormatter.format(i));
        } else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          currentTimeView.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Sets the defaults the rest of the class relies on: -1 means no index or request pending, and
   * the icon colours are placeholders until applyToolbarColor runs.
   */
  public Radio257922() {
    retainingConfig = false;
    serviceBound = false;
    serviceBinding = false;
    appNameId = -1;
    pendingPermissionRequest = -1;
    pendingTrackIndex = -1;
    playerType = PlayerType.STREAM;
    toast = null;
    toolbarIconColor = 0xdfffffff;
    toolbarTintColor = 0xdfffffff;
    ringtoneMenuEnabled = false;
    notificationMenuEnabled = false;
    alarmMenuEnabled = false;
    shareMenuEnabled = true;
    shareAsAction = true;
    progressBlinkOn = false;
    handler = new Handler();
    displayRotation = -1;
    autoPlayTrack = -1;
  }

  /**
   * Builds the share text for an item. Example: title "Song", artist "A", album empty, year "1999"
   * gives "Song (A, 1999)"; with no artist but album "B" it gives "Song (B, 1999)"; with no title
   * it falls back to the uri. Remote items with a title get their uri appended after a space, and
   * the result is always wrapped in the listening_to string.
   */
  private String buildNowPlayingText(AudioItem audioItem) {
    String s = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title == null || title.length() <= 0) {
        String uri = audioItem.uri;
        if (uri != null && uri.length() > 0) {
          s = audioItem.uri;
        }
      } else {
        String artist = audioItem.artist;
        boolean hasArtist;
        String album;
        boolean hasAlbum;
        String year;
        boolean hasYear;
        if (artist != null && artist.length() > 0) {
          hasArtist = true;
        } else {
          hasArtist = false;
        }
        album = audioItem.album;
        hasAlbum = false;
        if (album != null) {
          int i = album.length();
          hasAlbum = false;
          if (i > 0) {
            hasAlbum = true;
          }
        }
        year = audioItem.year;
        hasYear = false;
        if (year != null) {
          int j = year.length();
          hasYear = false;
          if (j > 0) {
            hasYear = true;
          }
        }
        if (hasArtist || hasAlbum || hasYear) {
          s = (new StringBuilder(title)).append(" (").toString();
          if (hasArtist) {
            String text = (new StringBuilder(s)).append(artist).toString();
            if (hasAlbum) {
              text = (new StringBuilder(text)).append(", ").append(album).toString();
            }
            if (hasYear) {
              text = (new StringBuilder(text)).append(", ").append(year).toString();
            }
            s = (new StringBuilder(text)).append(")").toString();
          } else {
            if (hasAlbum) {
              s = (new StringBuilder(s)).append(album).toString();
              if (hasYear) {
                s = (new StringBuilder(s)).append(", ").append(year).toString();
              }
            } else if (hasYear) {
              s = (new StringBuilder(s)).append(year).toString();
            }
            s = (new StringBuilder(s)).append(")").toString();
          }
        } else {
          s = title;
        }
        if (audioItem.isRemote()) {
          s = (s.length() > 0 ? s + " " : s) + audioItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, s);
  }

  /**
   * ringtoneType here is a RingtoneManager constant. Each precondition has its own message:
   * storage mounted, a playlist, a valid index, not a live stream, and a phone for the ringtone
   * type; only then is SetRingtoneService started with the item, the playlist folder and the type.
   */
  private void setAudioAs(int trackIndex, int ringtoneType) {
    // Compares with the literal value of Environment.MEDIA_MOUNTED.
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem audioItem = null;
        if (playlist.isValidIndex(trackIndex)) {
          audioItem = playlist.getItem(trackIndex);
        }
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          // The ringtone type is refused when hasPhoneService() is false, which happens when the
          // telephony manager reports PHONE_TYPE_NONE.
          if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", audioItem);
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
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
        getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }

  /**
   * ringtoneType here is the menu action code 1, 2 or 3, which doubles as the permission request
   * code so that onRequestPermissionsResult can map the answer back. Both pending fields are
   * stored first so the dialog and result callbacks can find them.
   */
  private void setAudioWithPermission(int ringtoneType, int trackIndex) {
    pendingPermissionRequest = ringtoneType;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      // If the user denied the permission before, an explanation dialog comes first, and only its
      // OK button goes on to the system request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

          @Override
          public final void onClick(DialogInterface dialoginterface, int i) {
            switch (i) {
              // Any other button drops the pending request.
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Radio257922.this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    pendingPermissionRequest);
                return;
              default:
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
                return;
            }
          }

        }, new DialogInterface.OnCancelListener() {

          @Override
          public final void onCancel(DialogInterface dialoginterface) {
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
          }

        });
        return;
      } else {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
            ringtoneType);
        return;
      }
    }
    // With the permission already granted, the action code maps to its RingtoneManager type; any
    // other code does nothing, and the pending state is cleared either way.
    switch (ringtoneType) {
      case 1:
        setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
    }
    pendingPermissionRequest = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Asks the manager to load the saved playlist file; maxage is in milliseconds (callers pass 0 or
   * 86400000, one day), and the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxage) {
    Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257922.PlaylistManager.action.LOAD", null, this, Radio257922_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257922_playlist.json");
    intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);
    startService(intent);
  }

  /**
   * Called from lookup callbacks, so the dialog work is posted to the main-thread handler; the
   * pending fields are cleared first, which turns the progress dialog's cancel listener into a
   * no-op.
   */
  private void showTrackInfo(final AudioItem item, final StreamInfo streaminfo) {
    pendingTask = null;
    pendingItem = null;
    if (handler == null) {
      return;
    } else {
      handler.post(new Runnable() {

        @Override
        public final void run() {
          removeDialog(3);
          String metadata = "";
          String s = System.getProperty("line.separator");
          // Without stream info, with the empty placeholder, or for a non-live item, only the item
          // title is used and the metadata text stays empty, which hides that section in the
          // dialog.
          if (streaminfo == null || streaminfo == StreamInfo.empty() || !item.type.isLiveStream()) {
            trackInfoTitle = item.title;
          } else {
            String title;
            // A live stream that reports a song gets the station title, a blank line, then the
            // song. Example: "Station" and "Tune" give "Station", an empty line, "Tune".
            if (streaminfo.getSongTitle().length() > 0) {
              title = (new StringBuilder(String.valueOf(item.title))).append(s).append(s).append(streaminfo.getSongTitle()).toString();
            } else {
              title = item.title;
            }
            trackInfoTitle = title;
            // A non-zero status shows the online text; listener counts and bitrate follow on
            // separate lines.
            StringBuilder stringbuilder = (new StringBuilder(String.valueOf(getString(streaminfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))))
                .append(s)
                .append(getString(R.string.metadata_current_listeners, Integer.valueOf(streaminfo.currentListeners), Integer.valueOf(streaminfo.uniqueListeners)))
                .append(s)
                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streaminfo.peakListeners)))
                .append(s)
                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(streaminfo.maxListeners)))
                .append(s)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(streaminfo.bitrate)));
            metadata = stringbuilder.toString();
          }
          trackInfoShoutcast = metadata;
          trackInfoArtist = streaminfo != null ? streaminfo.artist : "";
          trackInfoAlbum = streaminfo != null ? streaminfo.album : "";
          trackInfoYear = streaminfo != null ? streaminfo.year : "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          // Dialog 3 was removed above, so the info dialog replaces the progress spinner.
          showDialog(2);
          isNewUrl(item.uri);
        }

      });
      return;
    }
  }

  /**
   * Sets the mode on the activity's playlist and on the player's playlist (often the same object),
   * then saves its name under PLAYLIST_MODE so getPlayOrder and later loads use it; the message is
   * shown only when non-empty.
   */
  private void setShuffleMode(Playlist.ShuffleMode shufflemode, String s) {
    if (playlist != null) {
      playlist.shuffleMode = shufflemode;
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shufflemode;
    }
    SharedPreferences sharedpreferences = getAudioPreferences();
    if (sharedpreferences != null) {
      SharedPreferences.Editor editor = sharedpreferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shufflemode.name());
        editor.commit();
      }
    }
    if (s != null && s.length() > 0) {
      showToast(s);
    }
  }

  /**
   * Sends the mode to the player and the local playlist and stores its name under REPEAT_MODE; an
   * empty or null message shows no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatmode, String s) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatmode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatmode;
    }
    SharedPreferences sharedpreferences = getAudioPreferences();
    if (sharedpreferences != null) {
      SharedPreferences.Editor editor = sharedpreferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatmode.name());
        editor.commit();
      }
    }
    if (s != null && s.length() > 0) {
      showToast(s);
    }
  }

  /**
   * One listener serves both OK and Cancel, so it must tell them apart by button id; dismissing
   * the dialog goes to the cancel listener instead.
   */
  private void showConfirmDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener) {
    (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
  }

  /**
   * Exactly one of play and pause is visible: pause only while playing and while the player holds
   * this playlist. The buttons are looked up lazily because onCreate may run before the controls
   * are inflated.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPause = playing && isPlayingPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      int k;
      if (showPause) {
        k = View.GONE;
      } else {
        k = View.VISIBLE;
      }
      playButton.setVisibility(k);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      int l;
      if (showPause) {
        l = View.VISIBLE;
      } else {
        l = View.GONE;
      }
      pauseButton.setVisibility(l);
    }
  }

  /**
   * A null uri counts as not new.
   */
  private boolean isNewUrl(String s) {
    return s != null && !s.equals(lastBadUrl);
  }

  /**
   * Opens the system screen for this package's write-settings permission with request code 50;
   * onActivityResult picks the flow up again, and declining or cancelling clears the pending
   * request.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    pendingPermissionRequest = requestCode;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

      @Override
      public final void onClick(DialogInterface dialoginterface, int i) {
        switch (i) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.mivorio.dev665279.app975260"));
            startActivityForResult(intent, 50);
            return;
          default:
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
            return;
        }
      }

    }, new DialogInterface.OnCancelListener() {

      @Override
      public final void onCancel(DialogInterface dialoginterface) {
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
      }

    });
  }

  /**
   * Checks the cache records of the playlist's items against the files on disk, in place of a
   * check that is still running.
   */
  private void startCacheSync() {
    // cancel(true) also interrupts the old task, whose loop stops at its next isCancelled check.
    if (cacheTask != null) {
      cacheTask.cancel(true);
    }
    cacheTask = new CacheSyncTask();
    // Must be set before execute, because doInBackground reads the activity through this field.
    cacheTask.activity = this;
    cacheTask.execute();
  }

  /**
   * Hands newPlaylist to the service. If the service holds a different copy of the same playlist,
   * the current index is carried over first. The playback state is copied from the service
   * whenever it holds any playlist. If the service holds an unrelated playlist, nothing changes.
   */
  private void syncPlaylist(Playlist newPlaylist) {
    // Needs both the service and the new list; otherwise the player keeps what it has.
    if (audioService == null || newPlaylist == null) {
      return;
    }
    Playlist servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null) {
      Playlist.ensureInitialized();
      // The player's list is compared with the old playlist field, not newPlaylist. Example: if
      // the player's index 4 no longer holds its current item, that item is looked up in the new
      // list by equality and then by uri, and a miss (-1) leaves the new list's index unchanged.
      if (!servicePlaylist.matches(playlist)) {
        if (!servicePlaylist.isSameAs(newPlaylist)) {
          return;
        }
        int i = servicePlaylist.getCurrentIndex();
        if (i == -1 || !AudioItem.areSame(servicePlaylist.getItem(i), audioService.getCurrentItem())) {
          AudioItem audioitem = audioService.getCurrentItem();
          i = -1;
          if (audioitem != null) {
            i = newPlaylist.indexOf(audioitem);
            if (i == -1) {
              i = newPlaylist.indexOfUri(audioitem.uri);
            }
          }
        }
        if (newPlaylist.isValidIndex(i)) {
          newPlaylist.setCurrentIndex(i);
        }
      }
      newPlaylist.playbackState = audioService.getState();
    }
    audioService.setPlaylist(newPlaylist);
    audioService.playerType = 3;
  }

  /**
   * Empty or null text is ignored; the single Toast is created on first use and then only gets new
   * text.
   */
  private void showToast(String s) {
    if (s == null || s.length() <= 0) {
      return;
    }
    if (toast == null) {
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (toast != null) {
      toast.setText(s);
      toast.show();
    }
  }

  /**
   * -1 means take the icon colour from the toolbar theme's text colour, keeping the old colour if
   * the theme attribute is missing; any other value is used as is. The colour then tints the play,
   * pause and stop icons and the title and time text.
   */
  private void applyToolbarColor(int i) {
    int j;
    int k;
    if (i == -1) {
      j = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (j != 0) {
        k = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, j));
        toolbarIconColor = k;
      }
    } else {
      toolbarIconColor = i;
    }
    toolbarTintColor = toolbarIconColor;
    int l = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
    if (l != 0) {
      // The tint falls back to the icon colour when the toolbar theme attribute cannot be
      // resolved.
      toolbarTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, l), toolbarIconColor);
    }
    ImageView imageview = (ImageView) findViewById(R.id.play);
    if (imageview != null) {
      imageview.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
    }
    imageview = (ImageView) findViewById(R.id.pause);
    if (imageview != null) {
      imageview.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textview = (TextView) findViewById(R.id.track_title);
    if (textview != null) {
      textview.setTextColor(toolbarIconColor);
    }
    textview = (TextView) findViewById(R.id.time_current);
    if (textview != null) {
      textview.setTextColor(toolbarIconColor);
    }
    imageview = (ImageView) findViewById(R.id.stop);
    if (imageview != null) {
      imageview.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * statusText is stored even when the view is missing, so the text still goes into the saved
   * state.
   */
  private void setTrackTitle(String s) {
    statusText = s;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(s);
    }
  }

  private void setTimeText(String s) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(s);
    }
  }

  /**
   * The playlist's index is set first, even if the call then returns early for lack of an adapter
   * item or a service. Clearing trackTitleView makes the next updatePlaybackUi fetch the new
   * title, and an unbound player is bound so its connection refreshes the UI.
   */
  private void playTrack(int i) {
    if (playlist != null) {
      playlist.setCurrentIndex(i);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if ((adapter != null ? adapter.getItem(i) : null) == null || audioService == null) {
      return;
    }
    audioService.setPlaylist(playlist);
    audioService.playerType = 3;
    audioService.setAutoPlay(false);
    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", i);
    startService(intent);
    trackTitleView = null;
    if (!serviceBound) {
      serviceBinding = true;
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      return;
    }
    updatePlaybackUi();
  }

  /**
   * Takes RingtoneManager type constants, not menu codes; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int i) {
    int j;
    switch (i) {
      case RingtoneManager.TYPE_RINGTONE:
        j = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        j = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        j = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException((new StringBuilder("Invalid type: ")).append(i).toString());
    }
    return getString(j);
  }

  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Hands the manager an empty playlist with this screen's path, source, modes and id through its
   * static slot, plus the resource array ids to fill it from. The answer is PLAYLIST_EXPANDED or
   * an ERROR status, and either one stops the animation started here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257922.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257922_PlaylistManager.class);
    Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
    playlistbuilder.path = "Radio257922/radio_playlist_975260_665279_257922";
    playlistbuilder.source = Playlist.PlaylistSource.AUTOMATIC;
    playlistbuilder.shuffleMode = getPlayOrder();
    playlistbuilder.repeatMode = Playlist.RepeatMode.OFF;
    playlistbuilder.id = getClass().getName();
    Radio257922_PlaylistManager.setCurrentPlaylist(playlistbuilder.build());
    intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257922_track_files);
    intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257922_track_titles);
    intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257922_track_descriptions);
    intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257922_track_types);
    intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257922_playlist.json");
    intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Creates the adapter on first use and swaps the list in later, restores the saved scroll row,
   * then runs the same auto-play rule as playerConnection, so whichever runs with both a playlist
   * and a service uses up the flags.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257922));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
    if (sharedpreferences != null) {
      int i = sharedpreferences.getInt(LISTINDEX_KEY, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(i);
      }
    }
    if (playlist != null && audioService != null) {
      if (autoPlayTrack < 0) {
        if (!autoPlayPending) {
          return;
        }
        boolean sameList = playlist.isSameAs(audioService.getPlaylist());
        // As in playerConnection: starts when stopped, or when paused on another list; a pause on
        // this same list is kept.
        if (audioService.isStopped() || audioService.isPaused() && !sameList) {
          playTrack(0);
        }
      } else {
        boolean sameList = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !sameList) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      autoPlayPending = false;
    }
  }

  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
  }

  /**
   * A stored PLAYLIST_MODE wins, and valueOf throws if it names no constant; otherwise the current
   * playlist's mode, then the player's, then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getPlayOrder() {
    Playlist.ShuffleMode shufflemode;
    shufflemode = null;
    SharedPreferences sharedpreferences = getAudioPreferences();
    String savedMode = sharedpreferences != null ? sharedpreferences.getString("PLAYLIST_MODE", null) : null;
    if (savedMode != null) {
      shufflemode = Playlist.ShuffleMode.valueOf(savedMode);
    }
    if (shufflemode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shufflemode;
  }

  /**
   * Stores the first fully visible row (0 when none is, since NO_POSITION is -1) and, with a
   * playlist, its playback state name and current index.
   */
  private void savePlaybackState() {
    if (layoutManager == null) {
      return;
    }
    int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (visiblePosition == RecyclerView.NO_POSITION) {
      visiblePosition = 0;
    }
    SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
    if (sharedpreferences != null) {
      SharedPreferences.Editor editor = sharedpreferences.edit();
      if (editor != null) {
        editor.putInt(LISTINDEX_KEY, visiblePosition);
        if (playlist != null) {
          editor.putString("playerState", playlist.playbackState.name());
          editor.putInt(currentTrack_KEY, playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  /**
   * True only when the player's playlist is the same list as this activity's; a null service or
   * playlist gives false.
   */
  private boolean isPlayingPlaylist() {
    boolean playing = false;
    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
      playing = true;
    }
    return playing;
  }

  /**
   * Below Android 6.0 there is no runtime write-settings permission, so the answer is true.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  /**
   * A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE counts as
   * none.
   */
  private boolean hasPhoneService() {
    TelephonyManager telephonymanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Without a menu item the start is deferred through startProgressWhenReady, which
   * onCreateOptionsMenu checks.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
      return;
    } else {
      startProgressWhenReady = true;
      return;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Acts only while the player holds this playlist. The title is fetched only when trackTitleView
   * is null, which playTrack and onStop force.
   */
  private void updatePlaybackUi() {
    if (audioService != null && isPlayingPlaylist()) {
      if (audioService.hasTrack()) {
        int i;
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        i = audioService.getPosition();
        if (i != -1) {
          setTimeText(TimeFormatter.format(i));
        } else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying() && currentTimeView != null) {
          // Removing first keeps a single progressUpdater chain when this runs several times.
          currentTimeView.removeCallbacks(progressUpdater);
          currentTimeView.postDelayed(progressUpdater, 1000L);
        }
      } else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * The manager reads the list from its static slot, so setCurrentPlaylist must come before
   * startService.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257922.PlaylistManager.action.SAVE", null, this, Radio257922_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257922_playlist.json");
    Radio257922_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  @Override
  public final void onItemClick(int i) {
    // Negative positions, such as a row with no adapter position, are ignored.
    if (i < 0) {
      return;
    }
    playTrack(i);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info)
   * and its item id is the track index, which onContextItemSelected reads back.
   */
  @Override
  public final void onCreateTrackMenu(ContextMenu contextmenu, int i) {
    if (playlist == null) {
      return;
    }
    if (!playlist.isValidIndex(i)) {
      return;
    }
    AudioItem audioitem = playlist.getItem(i);
    if (audioitem != null) {
      contextmenu.setHeaderTitle(audioitem.title);
      contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
    } else {
      contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // The ringtone entry appears only when hasPhoneService() is true, matching the check in
    // setAudioAs.
    if (ringtoneMenuEnabled && hasPhoneService()) {
      contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationMenuEnabled) {
      contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmMenuEnabled) {
      contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareMenuEnabled) {
      contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio257922_activity_title);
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
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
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
   * Request 50 comes back from the write-settings screen; if the permission is now granted and
   * both pending values are set, the flow goes on to the storage permission step, otherwise it is
   * dropped.
   */
  @Override
  protected void onActivityResult(int i, int j, Intent intent) {
    switch (i) {
      case 50:
        if (canWriteSettings()) {
          if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
            setAudioWithPermission(pendingPermissionRequest, pendingTrackIndex);
          }
        } else {
          pendingPermissionRequest = -1;
          pendingTrackIndex = -1;
        }
        break;
    }
    super.onActivityResult(i, j, intent);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play sends the current index (0 without a playlist) to the player; prev and next go through
   * the player when it holds this playlist, else they only move the local index and redraw; the
   * repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
   */
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    switch (view.getId()) {
      case R.id.play:
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int i;
          if (playlist != null) {
            i = playlist.getCurrentIndex();
          } else {
            i = 0;
          }
          intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", i);
          intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
        break;
      case R.id.pause:
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      case R.id.prev:
        if (isPlayingPlaylist()) {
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
        break;
      case R.id.next:
        if (isPlayingPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
        // Anything other than SEQUENTIAL, including SHUFFLE, toggles back to SEQUENTIAL.
        if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        break;
      case R.id.indicator_repeat:
        switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

  /**
   * Item id -1 carries no track index and goes to the superclass; otherwise the group id picks the
   * action and the item id is the track.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuitem) {
    int i;
    i = menuitem.getItemId();
    if (i == -1) {
      return super.onContextItemSelected(menuitem);
    }
    switch (menuitem.getGroupId()) {
      // Each sound type checks write-settings first, then storage; the action codes match the menu
      // groups.
      case 1:
        if (ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            setAudioWithPermission(1, i);
          } else {
            requestWriteSettingsPermission(1, i);
          }
        }
        return true;
      case 2:
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            setAudioWithPermission(2, i);
          } else {
            requestWriteSettingsPermission(2, i);
          }
        }
        return true;
      case 3:
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            setAudioWithPermission(3, i);
          } else {
            requestWriteSettingsPermission(3, i);
          }
        }
        return true;
      case 4:
        if (shareMenuEnabled) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem audioitem = playlist.getItem(i);
            if (audioitem != null) {
              String s = buildNowPlayingText(audioitem);
              // A share text built for the item is wrapped in the listening_to string; the
              // app-name fallback applies only if that comes out empty.
              if (s.length() == 0) {
                s = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
              }
              intent = new Intent("android.intent.action.SEND");
              intent.setType("text/plain");
              intent.putExtra("android.intent.extra.TEXT", s);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        return true;
      case 6:
        if (playlist != null) {
          AudioItem audioitem = playlist.getItem(i);
          if (audioitem != null) {
            audioitem.type.isLiveStream();
            pendingItem = audioitem;
            showDialog(3);
          }
        }
        return true;
      // Download then play: a PendingIntent to play track i carries a load intent for the saved
      // playlist file so the player can rebuild the list later. Each PendingIntent gets its own
      // request code from RequestCodes.next so they do not replace each other.
      case 11:
        if (playlist != null) {
          AudioItem audioitem = playlist.getItem(i);
          if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream()) {
            int reqcode = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String title = audioitem.title;
            Intent delayedPlayIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.PLAY", null, this, AudioService.class);
            delayedPlayIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", i);
            delayedPlayIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null) {
              delayedPlayIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            delayedPlayIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX", Radio257922_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              delayedPlayIntent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", title);
            }
            Intent loadIntent = Radio257922_PlaylistManager.createLoadIntent(this, "Radio257922_playlist.json");
            delayedPlayIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent pendingDelayedPlayIntent = PendingIntent.getService(this, reqcode, delayedPlayIntent, 0);
            if (pendingDelayedPlayIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // A bound cache service takes the queued download directly; otherwise the same request
            // goes to AudioCacheService as an intent.
            if (audioCacheService != null) {
              audioCacheService.enqueueDownload(audioitem.uri, false, true, pendingDelayedPlayIntent);
            } else {
              Intent downloadIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioitem.uri);
              downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT", pendingDelayedPlayIntent);
              startService(downloadIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          }
        }
        return true;
      case 12:
        if (playlist != null) {
          AudioItem audioitem = playlist.getItem(i);
          if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.downloadFile(audioitem.uri);
            } else {
              Intent intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioitem.uri);
              intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        return true;
      case 13:
        if (playlist != null && audioCacheService != null) {
          AudioItem audioitem = playlist.getItem(i);
          if (audioitem != null) {
            audioCacheService.cancelDownload(audioitem.uri);
          }
        }
        return true;
      case 14:
      case 15:
        playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
        return true;
      case 16:
        // Pause and stop act only when row i is the current track of the player's playlist.
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        return true;
      case 17:
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        return true;
      // Rewinds a track: the player's position is reset when it is the current track, and the
      // cache service's stored progress for its uri is set to 0; the list redraws only if
      // something was reset.
      case 18:
        if (audioService != null && playlist != null) {
          boolean foundItem = false;
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
            foundItem = true;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.resetPosition();
            if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getUri(i), 0);
            }
          } else if (audioCacheService != null) {
            foundItem = true;
            audioCacheService.setItemProgress(playlist.getUri(i), 0);
          }
          if (foundItem) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;
      case 19:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(i);
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(audioItem.uri);
            } else {
              Intent deleteIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
              startService(deleteIntent);
            }
          }
        }
        return true;
      default:
        return super.onContextItemSelected(menuitem);
    }
  }

  /**
   * Inflates the control bar into its stub, wires the buttons, restores dialog and flag state,
   * decides auto-play, then gets the playlist either from resources or through the manager, unless
   * the manager is already busy.
   */
  @Override
  public void onCreate(Bundle savedinstancestate) {
    super.onCreate(savedinstancestate);
    boolean autoPlay;
    Intent intent;
    boolean fromNotification;
    boolean wasShowingTrackInfo;
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio257922_activity_title);
    ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
    if (viewstub != null) {
      viewstub.setLayoutResource(R.layout.radio_controls);
      viewstub.setInflatedId(ViewStub.NO_ID);
      // If the controls cannot be inflated, the stub is hidden, and the lazy button lookups
      // elsewhere then find nothing.
      if (viewstub.inflate() == null) {
        viewstub.setVisibility(View.GONE);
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
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (appNameId == -1) {
      appNameId = AppInfo.getAppNameId(this);
    }

    // Restores the track-info dialog state; a saved pendingItem marks the dialog as showing so the
    // lookup can run again.
    if (savedinstancestate != null) {
      wasShowingTrackInfo = savedinstancestate.getBoolean("ShowingTrackInfo");
      showingTrackInfo = wasShowingTrackInfo;
      lastBadUrl = savedinstancestate.getString("LastBad7Html");
      pendingItem = savedinstancestate.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        wasShowingTrackInfo = true;
      }
      trackInfoTitle = savedinstancestate.getString("TrackInfoTitle");
      trackInfoAlbum = savedinstancestate.getString("TrackInfoAlbum");
      trackInfoArtist = savedinstancestate.getString("TrackInfoArtist");
      trackInfoYear = savedinstancestate.getString("TrackInfoYear");
      trackInfoShoutcast = savedinstancestate.getString("TrackInfoShoutcast");
      trackInfoDescription = savedinstancestate.getString("TrackInfoDescription");
      trackInfoScrollY = savedinstancestate.getInt("TrackInfoScrollY", 0);
      statusText = savedinstancestate.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedinstancestate.getBoolean("StartProgressWhenActionReady");
      refreshActionNeeded = savedinstancestate.getBoolean("NeedRefreshAction");
      playlistExpandable = savedinstancestate.getBoolean("PlaylistIsExpandable");

    } else {
      wasShowingTrackInfo = false;
    }
    intent = getIntent();
    fromNotification = false;
    if (intent != null) {
      // The launch extra is honoured only on a fresh start, so recreation does not replay a track.
      autoPlayTrack = savedinstancestate == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // Auto-play happens only on a fresh start that did not come from a notification.
    if (savedinstancestate == null && !fromNotification) {
      autoPlay = true;
    } else {
      autoPlay = false;
    }
    autoPlayPending = autoPlay;
    // When the manager is already loading or expanding, no new request starts; its broadcast will
    // deliver the playlist.
    if (!Radio257922_PlaylistManager.isLoadingOrExpanding(this)) {
      boolean needsExpanding = Playlist.isExpandable(this, R.array.Radio257922_track_types, R.array.Radio257922_track_files);
      playlistExpandable = needsExpanding;
      if (needsExpanding) {
        refreshActionNeeded = true;
        long l;
        // Track info showing before recreation leads to a load with max age 0 instead of one day.
        if (showingTrackInfo || wasShowingTrackInfo) {
          l = 0L;
        } else {
          l = 86400000L;
        }
        loadPlaylist(l);
      } else {
        // A playlist that needs no expanding is built straight from the resource arrays, with the
        // same path, id and modes that expandPlaylist uses.
        Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
        playlistbuilder.path = "Radio257922/radio_playlist_975260_665279_257922";
        playlistbuilder = playlistbuilder.fromResources(this, R.array.Radio257922_track_files, R.array.Radio257922_track_titles, R.array.Radio257922_track_descriptions, R.array.Radio257922_track_types);
        playlistbuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistbuilder.shuffleMode = getPlayOrder();
        playlistbuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistbuilder.id = getClass().getName();
        playlist = playlistbuilder.build();
        refreshPlaylistView();
      }
    } else {
      // Flags are recomputed only on a fresh start, since recreation restored them from the
      // bundle.
      if (savedinstancestate == null) {
        boolean expandable = playlistExpandable = Playlist.isExpandable(this, R.array.Radio257922_track_types, R.array.Radio257922_track_files);
        refreshActionNeeded = expandable;
      }
      if (Radio257922_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // Opaque white (0xffffffff) until onToolbarSwatchReady passes a colour of its own.
    applyToolbarColor(0xffffffff);
  }

  /**
   * Dialog 2 shows the track info and clears showingTrackInfo on OK or cancel; dialog 3 is the
   * lookup spinner, and cancelling it cancels the pending lookup.
   */
  @Override
  protected Dialog onCreateDialog(int i) {
    switch (i) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

          @Override
          public final void onClick(DialogInterface dialoginterface, int j) {
            showingTrackInfo = false;
          }

        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public final void onCancel(DialogInterface dialoginterface) {
            showingTrackInfo = false;
          }

        }).create();
      case 3:
        ProgressDialog progressdialog = new ProgressDialog(this);
        progressdialog.setMessage(getString(R.string.getting_track_info));
        progressdialog.setIndeterminate(true);
        progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialoginterface) {
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        return progressdialog;
      default:
        return super.onCreateDialog(i);
    }
  }

  /**
   * The share item is forced to show as an action; the refresh item is kept only when
   * refreshActionNeeded, and any deferred animation starts once it exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuinflater = getMenuInflater();
    menuinflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareAsAction) {
      MenuItem menuitem = menu.findItem(R.id.share);
      if (menuitem != null) {
        menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (menuitem != null) {
          menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuitem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (refreshActionNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuinflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any running info lookup and drops the service reference; unbinding already happened in
   * onStop.
   */
  @Override
  protected void onDestroy() {
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Items that do not set handled, such as the shuffle items, are also offered to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuitem) {
    int i = menuitem.getItemId();
    boolean handled = false;
    switch (i) {
      case R.id.refresh:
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
        String shareText = "";
        // Without a current player track, the share text comes from the playlist's current item;
        // otherwise from the player's now-playing text (not the no-track text) plus the uri for
        // remote items. Example: text "Tune" and a remote uri give "listening_to(Tune) uri".
        if (audioService == null || !audioService.hasTrack()) {
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            shareText = buildNowPlayingText(playlist.getCurrentItem());
          }
        } else {
          String s = audioService.getNowPlayingText();
          if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, s);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (shareText.length() > 0) {
              shareText = shareText + " ";
            }
            shareText = shareText + currentItem.uri;
          }
        }
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
        }
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        startActivity(intent);
        handled = true;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
    }

    if (!handled) {
      if (!super.onOptionsItemSelected(menuitem)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Saves the scroll row and playback state each time the activity leaves the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackState();
    retainingConfig = false;
  }

  /**
   * Starts the lookup for dialog 3: a live stream uses StreamInfoTask unless its uri equals
   * lastBadUrl; an asset is read from its file descriptor by MetadataTask; anything else uses
   * RemoteInfoTask. Errors show empty info.
   */
  @Override
  protected void onPrepareDialog(int i, Dialog dialog) {
    super.onPrepareDialog(i, dialog);

    switch (i) {
      case 3:
        final AudioItem gettingtrackinfo = pendingItem;
        if (gettingtrackinfo != null) {
          if (gettingtrackinfo.type.isLiveStream()) {
            if (isNewUrl(gettingtrackinfo.uri)) {
              pendingItem = gettingtrackinfo;
              StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoCallback() {
                @Override
                public final void onInfoReady(StreamInfo streaminfo) {
                  showTrackInfo(gettingtrackinfo, streaminfo);
                }

                @Override
                public final void onError(String error) {
                  showTrackInfo(gettingtrackinfo, StreamInfo.empty());
                }
              });
              pendingTask = streamTask;
              streamTask.execute(new String[]{
                      gettingtrackinfo.uri
              });
            } else {
              showTrackInfo(gettingtrackinfo, StreamInfo.empty());
            }
          } else {
            pendingItem = gettingtrackinfo;
            final TrackInfoCallback tagListener = new TrackInfoCallback() {
              @Override
              public final void onInfoReady(StreamInfo streaminfo) {
                showTrackInfo(gettingtrackinfo, streaminfo);
              }

              @Override
              public final void onError(String error) {
                showTrackInfo(gettingtrackinfo, StreamInfo.empty());
              }
            };

            if (gettingtrackinfo.isAsset()) {

              MetadataTask mdtask = new MetadataTask(tagListener);
              pendingTask = mdtask;
              try {
                String s = gettingtrackinfo.uri;
                String audioFolder = playlist != null ? playlist.folder : null;
                // Asset paths are prefixed with the playlist folder when one is set, as in
                // "folder/track".
                if (audioFolder != null && !"".equals(audioFolder)) {
                  s = (new StringBuilder(String.valueOf(audioFolder))).append("/").append(s).toString();
                }
                AssetFileDescriptor afd = getAssets().openFd(s);
                mdtask.execute(new AssetFileDescriptor[]{
                        afd
                });
              } catch (IOException ioexception) {
                // If the asset cannot be opened, the lookup is dropped and the spinner is removed
                // by a post, outside the dialog preparation.
                ioexception.printStackTrace();
                pendingTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public final void run() {
                      removeDialog(3);
                    }
                  });
                }
              }
            } else {
              RemoteInfoTask rtask = new RemoteInfoTask(tagListener);
              pendingTask = rtask;
              rtask.execute(new String[]{
                      gettingtrackinfo.uri
              });
            }
          }
        } else if (handler != null) {
          // Without an item there is nothing to fetch, so the spinner is removed on the next loop
          // pass.
          handler.post(new Runnable() {
            @Override
            public final void run() {
              removeDialog(3);
            }
          });
        }
        break;

      case 2:
        // Each section (artist, album, year, metadata, description) shows its heading, rule and
        // text only when its value is non-empty; the title falls back to a no-title string.
        if (showingTrackInfo && trackInfoView != null) {
          TextView titletextview = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titletextview != null) {
            titletextview.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
          }
          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          TextView infotextview = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (infotextview != null) {
              infotextview.setText(trackInfoArtist);
              infotextview.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (infotextview != null) {
              infotextview.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          infotextview = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (infotextview != null) {
              infotextview.setText(trackInfoAlbum);
              infotextview.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (infotextview != null) {
              infotextview.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          infotextview = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (infotextview != null) {
              infotextview.setText(trackInfoYear);
              infotextview.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (infotextview != null) {
              infotextview.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          infotextview = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (infotextview != null) {
              infotextview.setText(trackInfoShoutcast);
              infotextview.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (infotextview != null) {
              infotextview.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          infotextview = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (infotextview != null) {
              infotextview.setText(trackInfoDescription);
              infotextview.setVisibility(View.VISIBLE);
              final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scroll != null) {
                // Posted so the saved scroll offset is applied after the dialog has laid out its
                // text.
                scroll.post(new Runnable() {
                  @Override
                  public final void run() {
                    scroll.scrollTo(0, trackInfoScrollY);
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
            if (infotextview != null) {
              infotextview.setVisibility(View.GONE);
            }
          }
        }
        break;

      default:
        break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The request code is the menu action code from setAudioWithPermission; a grant sets the
   * matching sound, and the pending state is cleared whatever the answer.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionRequest = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Returning to an expandable playlist re-expands it if the manager finished in the EXPANDED
   * state, or reloads with a one-day max age if the last step was a save.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio257922_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }

    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedinstancestate) {
    super.onRestoreInstanceState(savedinstancestate);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The scroll offset is read only while the info dialog is showing; otherwise the last stored
   * value is saved.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    if (pendingItem != null) {
      bundle.putParcelable("GettingTrackInfo", pendingItem);
    }
    bundle.putString("LastBad7Html", lastBadUrl);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View view = trackInfoView.findViewById(R.id.scrollview);
        if (view != null) {
          trackInfoScrollY = view.getScrollY();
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
    bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    bundle.putBoolean("NeedRefreshAction", refreshActionNeeded);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putString("StatusText", statusText);
  }

  /**
   * Binds the player (unless bound or binding) and the cache service, and registers the three
   * receivers once each; updatePlaybackUi then refreshes from any player already bound.
   */
  @Override
  protected void onStart() {
    super.onStart();
    IntentFilter intentfilter;
    playerType = PodcastPreferences.getPlayerType(this);
    // serviceBinding guards against a second bind while the first is still pending.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev665279.app975260.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      intentfilter = new IntentFilter("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED");
      intentfilter.addAction("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentfilter.addAction("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED");
      intentfilter.addAction("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED");
      intentfilter.addAction("com.mivorio.dev665279.app975260.broadcast.ERROR");
      intentfilter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
      }
    }

    if (setRingtoneReceiver == null) {
      intentfilter = new IntentFilter("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
      intentfilter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
      intentfilter.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentfilter);
      }
    }

    if (playlistManagerReceiver == null) {
      intentfilter = new IntentFilter("com.mivorio.dev665279.app975260.Radio257922.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentfilter.addAction("com.mivorio.dev665279.app975260.Radio257922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentfilter.addAction("com.mivorio.dev665279.app975260.Radio257922.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentfilter.addAction("com.mivorio.dev665279.app975260.Radio257922.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentfilter.addAction("com.mivorio.dev665279.app975260.Radio257922.PlaylistManager.broadcast.ERROR");
      intentfilter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentfilter);
      }
    }
    updatePlaybackUi();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
   * the sync, unbinds, unregisters, stops progress and blinking, and drops the cached views so
   * they are looked up again.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable && !Radio257922_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (serviceBound) {
      unbindService(playerConnection);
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
    if (currentTimeView != null) {
      currentTimeView.removeCallbacks(progressUpdater);
    }
    trackTitleView = null;
    seekBar = null;
    if (progressBlinker != null) {
      progressBlinker.stop();
      if (currentTimeView != null) {
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
    stopRefreshAnimation();
  }

  /**
   * A swatch colour of -1 leaves the control-bar background alone; the second value goes to
   * applyToolbarColor, where -1 means use the theme colour.
   */
  @Override
  protected void onToolbarSwatchReady(int i, int j) {
    if (i != -1) {
      toolbarSwatchColor = i;
      LinearLayout llt = (LinearLayout) findViewById(R.id.music_controls);
      if (llt != null) {
        llt.setBackgroundColor(toolbarSwatchColor);
      }
    }
    applyToolbarColor(j);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
}
