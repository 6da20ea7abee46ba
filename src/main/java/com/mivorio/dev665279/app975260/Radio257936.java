/*
 * An audio player screen that lists a station playlist and drives playback through a bound
 * AudioService, with per-track downloads, cache state and deletion handled through a bound
 * AudioCacheService. The playlist is built from string-array resources, or, when it can be
 * expanded, loaded, expanded and saved by Radio257936_PlaylistManager, which answers through local
 * broadcasts and a shared static holder. Service state, position, now-playing text and errors also
 * arrive as local broadcasts and update the title, time text, seek bar and play/pause buttons.
 * Long-pressing a row opens a context menu for track info, sharing, downloads and setting the
 * track as a ringtone, notification or alarm sound. Setting a sound passes through a
 * write-settings check and a storage permission request, with the pending request kept in fields
 * between the steps. Binding and receiver registration happen in onStart and are undone in onStop,
 * so both services and broadcasts are live only while the screen is visible.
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

/**
 * The activity is its own click listener for the transport buttons and its own row-click and
 * context-menu listener for PlaylistAdapter. Rows therefore call back into onItemClick and
 * onCreateTrackMenu here.
 */
public class Radio257936 extends MivorioActivity
                        implements View.OnClickListener,
                        PlaylistAdapter.ItemClickListener,
                        PlaylistAdapter.TrackMenuListener {
    private static boolean verboseLogging = true;
	/**
	 * A single static helper is shared by every instance. isParentReachable asks it about the
	 * "material" parent.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	/**
	 * Holds the swatch colour from onToolbarSwatchReady. It is only written when that colour is
	 * not -1, and it is used as the background of the music controls.
	 */
	private int toolbarColor;
    /**
     * Mirrors the text last passed to setTitleText, so it always matches the title view once that
     * view exists. It is saved across recreation. It is compared with the no_track string to
     * decide whether a stop blanks the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Every use checks it for
     * null, because broadcasts, clicks and the cache task can run before the connection arrives.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while it is registered with localBroadcastManager, between onStart and
     * onStop. onStart uses the null check to avoid registering it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from onServiceConnected of cacheConnection until onServiceDisconnected or onStop. It
     * gates the cache resync after a playlist load and the unbind in onStop.
     */
    private boolean cacheBound;
    /**
     * Set when the cache service connects. When it is null, download and delete requests fall back
     * to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate before any receiver is registered. All three receivers register on it,
     * so they only hear broadcasts sent through LocalBroadcastManager inside this app.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync task is kept. startCacheSync cancels the previous one before starting
     * another, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once in onCreateDialog for dialog 2 and reused. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text of the track info dialog. showTrackInfo writes them,
     * onPrepareDialog reads them, and they are saved and restored so the dialog survives
     * recreation with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before dialog 3 is shown, read in
     * onPrepareDialog to start the fetch, and cleared when the info is shown or the dialog is
     * cancelled. It is saved as a parcelable, so a recreated activity repeats the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch for dialog 3. Cancelling the progress dialog and onDestroy both cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the URL of the last live stream whose info fetch produced nothing, and it is compared
     * by isDifferentFromLastBad. It is volatile, so a write made on one thread is visible to reads
     * on another.
     */
    volatile String lastBad7Html;
    /**
     * Whether the resource playlist can be expanded by the playlist manager. It decides between
     * the manager path and a direct build in onCreate, and whether onStop and onRestart save or
     * reload.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. It is cleared after the
     * first chance to auto-play track 0, which is either in onServiceConnected or in
     * updateAdapter, depending on which runs with both the playlist and the service present.
     */
    private boolean needsInitialPlay;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the inflated options menu keeps the refresh item. While it is null, a
     * requested refresh animation is recorded in startProgressWhenActionReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is requested before the menu item exists. onCreateOptionsMenu
     * starts the animation once the item is found.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. OK and cancel clear it, and
     * onPrepareDialog skips filling the view when it is false.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. It can be replaced by the service's own object in
     * onServiceConnected, so both then share one instance and its current index.
     */
    private Playlist playlist;
    private CacheLoader playlistLoadTask;
    /**
     * Views cached from findViewById on first use. seekBar and trackTitleView are nulled in
     * onStop, so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate asks AppInfo for it. It is used to name the app in share text when no
     * track text is available.
     */
    int appNameId = -1;
    /**
     * Together with permissionItemIndex, this carries a pending sound request across the
     * permission dialogs and the system settings screen. The code is 1 for ringtone, 2 for
     * notification and 3 for alarm, and the index is a playlist position. -1 in either means
     * nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast is reused, so a new message replaces the one on screen instead of queueing.
	 * It is reset to null after a cancel, and showToast makes a new one.
	 */
	private Toast toast = null;
	/**
	 * The starting text and icon colour. applyToolbarColor replaces it from the theme or the
	 * swatch.
	 */
	private int textColor = -536870913;
    private int toolbarTint = -536870913;
    /**
     * serviceBound is set in onServiceConnected. serviceBinding is set when a bind is requested,
     * so onStart does not bind a second time while a connection is still pending. onStop clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide both which context menu entries are added and whether a selected entry is
     * acted on. Ringtone, notification and alarm start off, and sharing starts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * The visibility the next blink tick applies to the time text. Each tick flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so it posts to the main thread's Looper. Task callbacks use it to
     * run dialog and toast work on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * A track index from the launch intent's AutoPlayTrack extra, or -1. It is read once on a
     * fresh launch and cleared after its single play attempt.
     */
    private int autoPlayTrackIndex = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability is delegated to the shared static helper, with "material" as its argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
		return true;
	}

    /**
     * Runs when AudioService connects. It refreshes the UI, makes the service and this activity
     * agree on one playlist, and then makes the one-time launch play attempt.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,
				IBinder service) {
			// The binder is cast to ServiceBinder and its serviceRef is read. The result may be
			// null, which the checks below allow for.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
            // The UI is refreshed first, so the title, time and buttons reflect what the service
            // is already doing before the playlist is adopted.
            refreshPlaybackUi();
            // When the service is paused on this playlist, the time text starts blinking, matching
            // what the Paused broadcast does.
            if (audioService != null
                    && isServiceOnOurPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused
				) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one gets this playlist, with auto-play
                // turned off.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds this same playlist, the activity takes the
                    // service's object and gives it to the adapter. After that, index changes made
                    // by the service show up in the list.
                    if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // The adapter is cast to PlaylistAdapter because setPlaylist is defined
                        // there. It is null if updateAdapter has not run yet.
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }

                // An explicit track from the launch intent wins over the default first-track
                // start. Both flags are cleared here so the track plays only once per launch. As
                // in updateAdapter, it plays only when the service is stopped, or paused on a
                // different playlist.
                boolean mayPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                if (autoPlayTrackIndex >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    needsInitialPlay = false;
                } else if (needsInitialPlay) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    needsInitialPlay = false;
                }
            }
        }
		
		// Only the bound flag is cleared here. audioService keeps its reference until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
	        serviceBound = false;
		}
	};

	/**
	 * Runs when AudioCacheService connects. It first selects audio_cache.dat, then requests a load
	 * of Radio257936_cache.dat, and then starts a sync of cache states against the current
	 * playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,
				IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio257936_cache.dat");
            startCacheSync();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
			playlistLoadTask = null;
		}
	};

    /**
     * Receives results from Radio257936_PlaylistManager. A loaded or expanded playlist is read
     * from the manager's static holder, not from the intent. PLAYLIST_SAVED is part of the filter
     * in onStart but has no branch here, so it is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app975260.Radio257936.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is worked out before the playlist field is replaced, because it compares
                // the service's playlist with the old one. It is true when the service has no
                // playlist or holds the playlist being replaced.
                boolean updatePlayerService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Repeat is forced to OFF on every load, while shuffle comes from getShuffleMode,
                // which prefers the saved preference.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null result means nothing was placed in the holder, and the broadcast then
                // changes nothing.
                final Playlist loadedPlaylist = Radio257936_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // setCurrentPlaylistInService runs before the direct setPlaylist below, so the
                    // service's current track is first carried over to the new playlist object.
                    setCurrentPlaylistInService(playlist);
                    updateAdapter();
                    // The cache is resynced only if its service is bound. Otherwise
                    // cacheConnection starts a sync when it connects.
                    if (cacheBound) {
                        startCacheSync();
                    }
                    // The loaded playlist is saved again right away. savePlaylist also places it
                    // back in the manager's holder.
                    savePlaylist();
                    if (updatePlayerService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null
                            && isServiceOnOurPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused
                            ) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev665279.app975260.Radio257936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylistFromResources();
            } else if ("com.mivorio.dev665279.app975260.Radio257936.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updatePlayerService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist expandedPlaylist = Radio257936_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistInService(playlist);
                    updateAdapter();
                    if (updatePlayerService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev665279.app975260.Radio257936.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands newPlaylist to the service, first carrying over the service's current track when it
     * still holds a different object for the same playlist. Nothing happens while the service or
     * newPlaylist is null.
     */
    private void setCurrentPlaylistInService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's playlist is not this playlist object, it is only updated if
                // it is the same playlist by identity (isSameAs). A service playing some other
                // playlist is left untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's recorded index is trusted only if the item at that index is
                    // the one the service is playing. Otherwise the playing item is looked up in
                    // newPlaylist, first by equality and then by URI. For example, if the service
                    // is at index 2 but playing the item that now sits at 4 in newPlaylist, the
                    // index becomes 4.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, from a stopped service or a track that newPlaylist no longer
                    // has, leaves newPlaylist's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's state is copied onto the new playlist, so savePlaybackState and
                // the rows see the real state.
                newPlaylist.playbackState = audioService.getState();
            }
            // When the service had no playlist at all, newPlaylist is handed over directly, with
            // no carry-over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Receives playback broadcasts from AudioService. Every broadcast is ignored while the service
     * is on some other playlist, so another screen's playback does not change this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            if (!isServiceOnOurPlaylist()) {
				return;
			}
			// The state arrives as the name of an AudioService.PlaybackState, and the list is
			// redrawn after any state so the rows show the new state.
			if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);
            	AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
            	switch (state) {
            	// Playing shows the pause button and ends any blinking. The time text is forced
            	// visible, since a blink may have left it invisible.
            	case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    if (blinkTimer != null && timeCurrentView != null) {
	                    blinkTimer.stop();
	                    timeCurrentView.setVisibility(View.VISIBLE);
            		}
            		break;
            	// Paused swaps back to the play button and starts blinking the time text.
            	case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
            		break;
            	// While a track is preparing, the title takes the service's now-playing text and
            	// the seek bar and time reset to zero.
            	case Preparing:
                    if (audioService != null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if (blinkTimer != null && timeCurrentView != null) {
	                    blinkTimer.stop();
	                    timeCurrentView.setVisibility(View.VISIBLE);
            		}
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
            	case Stopped:
                    // The seek bar is nulled in onStop, so it is looked up again here before it is
                    // reset.
                    if (seekBar == null) {
                        seekBar = (SeekBar) Radio257936.this.findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null && timeCurrentView != null) {
	                    blinkTimer.stop();
	                    timeCurrentView.setVisibility(View.VISIBLE);
	                }
                    // On stop the title is blanked, unless it already shows the no_track text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTitleText("");
                    }
                    break;
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
			} else if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    	    	final String displayText = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");
                if (displayText == null || displayText.length() == 0) {
                    setTitleText(getString(R.string.no_track));
				} else {
                    String titleText = displayText;
					if (audioService != null) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                titleText = "";
                            }
						}
					}
                    setTitleText(titleText);
                }
			} else if ("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here
            } else if ("com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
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

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev665279.app975260.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * The activity's title string, used as the analytics title.
     */
    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio257936_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

    @Override
	public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport and mode buttons by view id. Play, pause and stop go to the service
     * through intents that use the service's own action strings and class. Previous and next only
     * move the service when it is on this playlist.
     */
    @Override
    public void onClick(View target) {
    	if (target == null) {
    		return;
    	}
    	int id = target.getId();
    	if (id == R.id.play) {
    		if (audioService != null) {
                // This playlist is pushed into the service before the play intent is started, so
                // the service plays this list. It starts at the playlist's current index, or at 0
                // when there is no playlist. Without a bound service the click does nothing.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
    			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int startTrack = (playlist != null ? playlist.getCurrentIndex() : 0);
    			intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", startTrack);
				intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
    			
				startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
    		}
			return;
    	} else if (id == R.id.pause) {
    		if (audioService != null) {
    			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
    		}
			return;
    	} else if (id == R.id.stop) {
    		if (audioService != null) {
    			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
    		}
    		return;
    	} else if (id == R.id.prev) {
    		if (isServiceOnOurPlaylist()) {
    			Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
    		} else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
    		return;
    	} else if (id == R.id.next) {
    		if (isServiceOnOurPlaylist()) {
    			Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
    		} else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
    		return;
    	} else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
    	} else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a missing playlist or
            // a null mode counted as OFF.
            Playlist.RepeatMode currentMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (currentMode) {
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
    		return;
    	}
    }
    
    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored. Any other position
     * is played.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The item id is the row position and the group id is the action,
     * which onContextItemSelected decodes. For example, long-pressing row 5 with sharing enabled
     * adds an entry with group 4 and id 5.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {

        // No entries are added for an invalid position or a missing playlist.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6, track info, is offered only when the row has an item. Otherwise the header
            // falls back to a generic title.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only when the device reports a phone radio.
        if (ringtoneEnabled && hasPhoneRadio()) {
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

    /**
     * True only when the service is bound, a playlist exists, and the service's playlist is the
     * same playlist by isSameAs. Play/pause display and broadcast handling both depend on it.
     */
    private boolean isServiceOnOurPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M there is no per-app write-settings grant, so the result is true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as having a phone radio. Only PHONE_TYPE_NONE makes the
     * result false.
     */
    private boolean hasPhoneRadio() {
        boolean result = false;
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        }
        return result;
    }

    /**
     * Second step of setting a sound: ensures WRITE_EXTERNAL_STORAGE, then calls setRingtone.
     * requestCode is 1, 2 or 3 for ringtone, notification or alarm. The pending request is stored
     * first, because the dialog callbacks and onRequestPermissionsResult read it from the fields.
     */
    private void requestStorageAndSetSound(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        permissionItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the system says a rationale is due, a confirm dialog explains first. Only
                // OK triggers the request, and cancel or dismiss clears the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio257936.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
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
            // With the permission already held, the sound is set right away and the pending
            // request is cleared. A code other than 1 to 3 does nothing.
            switch (requestCode) {
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    /**
     * Codes 1 to 3 set the matching sound only when the first result is a grant. A cancelled
     * request has empty arrays and so does nothing. The pending request is cleared for every code,
     * including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index
     * gives an item, that the item is not a live stream, and that a ringtone has a phone radio.
     * Only then does it start SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type. Each failed check shows its own toast.
     */
    private void setRingtone(final int i, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(i) ? playlist.getItem(i) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Radio257936.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The item id is the row position and the group id is the action, as set up by
     * onCreateTrackMenu. An id of -1 is not a row entry and goes to super.
     */
    @Override
	public boolean onContextItemSelected(MenuItem menuItem) {
        final int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int item = menuItem.getGroupId();
        Intent intent;
        AudioItem playlistItem;
        switch (item) {
            // Groups 1 to 3 each run only when their feature flag is on. They go straight to the
            // storage step when settings can be written, and otherwise to the write-settings
            // screen, which resumes the chain in onActivityResult.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Sharing sends plain text built by describeNowPlaying through ACTION_SEND. No intent
            // is started when the playlist or the item is missing, and a toast is shown instead.
            case 4:
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            String playingString = describeNowPlaying(playlistItem);
                            if (playingString.length() == 0) {
                                playingString = getString(
                                        R.string.listening_to,
                                        AppInfo.getAppName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, playingString);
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
                break;
            // Track info stores the item and shows progress dialog 3. onPrepareDialog for that
            // dialog starts the fetch.
            case 6:
                if (playlist != null) {
                    playlistItem = playlist.getItem(position);
                    if (playlistItem != null) {
                        playlistItem.type.isLiveStream();
                        pendingTrackInfoItem = playlistItem;
                        showDialog(3);
                    }
                }
                break;
            // Download-then-play works only for a downloadable item that is not a live stream. It
            // builds a PLAY intent for AudioService carrying the track index, the playlist id, the
            // manager's action prefix, the title and a nested PendingIntent that reloads the saved
            // playlist. This is handed to the cache service as the autoplay intent.
            case 11:
                if (playlist != null) {
                    playlistItem = playlist.getItem(position);
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes. The
                        // system matches PendingIntents without looking at extras, so play intents
                        // for different tracks would otherwise be merged.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = playlistItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio257936_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio257936_PlaylistManager.createLoadIntent(this, "Radio257936_playlist.json");
                        playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // If no PendingIntent could be made, a toast reports it and the event
                        // still counts as handled.
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(playlistItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", playlistItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Download only, with the same item checks as above. Autoplay is off when the request
            // goes through an intent.
            case 12:
                if (playlist != null) {
                    playlistItem = playlist.getItem(position);
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(playlistItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", playlistItem.uri);
                            intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service. Without it the entry does
            // nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    playlistItem = playlist.getItem(position);
                    if (playlistItem != null) {
                        audioCacheService.cancelDownload(playlistItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row's track.
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the service's current track on this
            // playlist. Both turn auto-play off first.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Resetting progress on the service's current track also resets the service position.
            // On any other row only the cache progress is zeroed, and only if the cache service is
            // bound. The list is redrawn only when something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean cacheChanged = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        cacheChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        cacheChanged = true;
                    }
                    if (cacheChanged) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // it is not bound.
            case 19:
                if (playlist != null) {
                    playlistItem = playlist.getItem(position);
                    if (playlistItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(playlistItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", playlistItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Unknown groups go to super. Every known group reports the event as handled, even
            // when its feature flag skipped the action.
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Fills the track info fields from the item and optional stream info, then swaps the progress
     * dialog for dialog 2. The task and pending item are cleared first, so later saves or cancels
     * do not repeat the fetch. The UI work is posted to the handler because this is called from
     * fetch callbacks.
     */
    private void showTrackInfo(final AudioItem audioItem,
                               final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastText;
                    // StreamInfo.empty() is compared by reference, so only that exact object
                    // counts as no stream info.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String sep = System.getProperty("line.separator");
                        // For example, the item title "Station" with the song "Song" gives
                        // "Station", two line separators, then "Song". An empty song title leaves
                        // just "Station".
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + sep + sep + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A nonzero status is shown as online. Each listener and bitrate
                        // figure goes on its own line.
                        shoutcastText =
                                getString(streamInfo.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                        + sep
                                        + getString(R.string.metadata_current_listeners,
                                        streamInfo.currentListeners,
                                        streamInfo.uniqueListeners)
                                        + sep
                                        + getString(R.string.metadata_peak_listeners,
                                        streamInfo.peakListeners)
                                        + sep
                                        + getString(R.string.metadata_max_listeners,
                                        streamInfo.maxListeners)
                                        + sep
                                        + getString(R.string.metadata_bitrate,
                                        streamInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // The scroll offset resets, so a new dialog opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URL that differs from the last failed stream URL, and false for null. It
     * is used to skip refetching a stream whose info already came back empty.
     */
    private boolean isDifferentFromLastBad(String html) {
        return html != null && !html.equals(lastBad7Html);
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the path the cache
     * service gives for it exists on disk.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Checks the cache records of the playlist's items against the files on disk, in place of a
     * check that is still running.
     */
    private void startCacheSync() {
        // cancel(true) marks the running task cancelled. Its loops check isCancelled on every item
        // and its onPostExecute skips the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The activity is set before execute, because doInBackground reads everything through it.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Dismissing the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * First step of setting a sound when settings cannot be written. It stores the pending request
     * and, after confirmation, opens this package's write-settings screen with request code 50.
     * The result is handled in onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        permissionItemIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev665279.app975260"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen returns no grant result, so the permission is checked again. If
        // granted, the stored request goes on to the storage step. Otherwise it is dropped.
        if (requestCode == 50) { // Settings.ACTION_MANAGE_WRITE_SETTINGS
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionItemIndex != -1) {
                    requestStorageAndSetSound(permissionRequestCode, permissionItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Null or empty messages are ignored. The single toast is created lazily and its text
     * replaced.
     */
    private void showToast(String message) {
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

    /**
     * Sets up the controls, the list and the restored dialog state, then decides how the playlist
     * arrives. It is either built directly from resources, loaded or expanded through the playlist
     * manager, or left to broadcasts from a manager that is already busy. Binding and receivers
     * wait until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257936_activity_title);
        // The stub is replaced by radio_controls. With NO_ID as the inflated id, the inflated view
        // keeps the id from its own layout file.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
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
        boolean pendingMetadata = false;
        // These keys match the ones written in onSaveInstanceState. A restored status text is put
        // back into the title right away.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            pendingMetadata = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        boolean autoPlay = false;
        if (intent != null) {
            // The explicit track and the notification flag are read from the intent. The track is
            // honoured only on a fresh launch, so recreation does not replay it.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            autoPlay = intent.getBooleanExtra("fromNotification", false);
        }

        // A launch from a notification does not auto-play track 0.
        needsInitialPlay = savedInstanceState == null && !autoPlay;

        // When the manager is not already loading or expanding, this activity starts the work
        // itself. Otherwise the result comes through PlaylistManagerReceiver.
        boolean fromResources = !Radio257936_PlaylistManager.isLoadingOrExpanding(this);

        if (fromResources) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257936_track_types, R.array.Radio257936_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // An expandable playlist is loaded from the saved file when that file is fresh
                // enough. The maximum age is 0 when the info dialog is showing or pending, and
                // otherwise 86400000 ms, which is 24 hours.
                loadPlaylistIfStale(showingTrackInfo || pendingMetadata ? 0L : 86400000L);
            } else {
                // A playlist that cannot be expanded is built at once from the four resource
                // arrays, with repeat off and the class name as its id, and the list is filled.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio257936/radio_playlist_975260_665279_257936";
                final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio257936_track_files,
                        R.array.Radio257936_track_titles,
                        R.array.Radio257936_track_descriptions,
                        R.array.Radio257936_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                updateAdapter();
            }
        } else {
            // While the manager is busy, expandability is worked out only on a fresh launch, since
            // a restored state already holds it. The refresh animation shows if an expansion is
            // running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257936_track_types, R.array.Radio257936_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio257936_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor for the theme's text colour until a swatch arrives.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Gives the display name for the three RingtoneManager types used here. Any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Dialog 2 is the track info dialog built on trackInfoView, and dialog 3 is the indeterminate
     * progress shown while info is fetched. Closing dialog 2 by OK or cancel clears
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog
                        // only when a task exists.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The share item is shown as an action when sharing is visible, and otherwise removed. The
     * refresh item is kept only when needRefreshAction is set, and a deferred refresh animation
     * starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh saves the list position and state, then expands the playlist again. Repeat items
     * need a playlist to count as handled. Shuffle items leave handled false, so they also reach
     * super.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        boolean handled = false;

        switch(id) {
            case R.id.refresh: {
                savePlaybackState();
                refreshPlaylistFromResources();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
            } break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The share text comes from the service's now-playing text plus the URI of a remote
            // item, separated by a space. Without a track it comes from the playlist's current
            // item. If still empty, it falls back to the listening_to string with the app name.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem playlistItem = playlist.getCurrentItem();
                    message = describeNowPlaying(playlistItem);
                }
                if (message.length() == 0) {
                    message = getString(
                            R.string.listening_to,
                            AppInfo.getAppName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
            } break;
            // The stop menu item sends the service's stop action and counts as handled even
            // without a service.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            } break;
        }
        return handled ? handled : super.onOptionsItemSelected(menuItem);
	}

    // The shuffle mode comes from the saved choice, the playlist or the service, else sequential
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            // A stored name that is not a ShuffleMode makes valueOf throw
            // IllegalArgumentException.
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The mode is written onto this playlist and onto the service's playlist, which may be the
     * same object, and is stored under PLAYLIST_MODE. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service receives the mode through setRepeatMode, the local playlist through its field,
     * and the choice is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A private preferences file shared by the shuffle and repeat settings.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev665279.app975260.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The view is looked up on first use, and null views are skipped.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is updated even when no title view exists, so saved state still has the latest
     * text.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
	protected void onPause() {
		super.onPause();
        // Every pause saves the list scroll position and playback state, and the refresh menu item
        // does the same.
        savePlaybackState();
        retainingInstance = false;
	}

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, with the playlist's
     * state name and current index. For example, a list scrolled so that row 7 is the first fully
     * shown one saves listIndex 7, which updateAdapter later scrolls back to.
     */
    private void savePlaybackState() {
		if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }
            SharedPreferences savedState = getPreferences(Context.MODE_PRIVATE);
            if (savedState != null) {
                SharedPreferences.Editor editor = savedState.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
		}
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields. Each of the artist, album, year, stream and
	 * description sections is hidden, together with its heading and line, when its text is empty.
	 * Dialog 3 starts the fetch for the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Nothing is filled unless the dialog is meant to show and its view exists.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			TextView textView;
			textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				// An empty or missing title shows the track_has_no_title text.
				textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
			}
			View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
			View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistLabel != null) {
					artistLabel.setVisibility(View.VISIBLE);
				}
				if (artistSeparator != null) {
					artistSeparator.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistLabel != null) {
					artistLabel.setVisibility(View.GONE);
				}
				if (artistSeparator != null) {
					artistSeparator.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			View albumLabel = trackInfoView.findViewById(R.id.album_heading);
			View albumSeparator = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumLabel != null) {
					albumLabel.setVisibility(View.VISIBLE);
				}
				if (albumSeparator != null) {
					albumSeparator.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumLabel != null) {
					albumLabel.setVisibility(View.GONE);
				}
				if (albumSeparator != null) {
					albumSeparator.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			View yearLabel = trackInfoView.findViewById(R.id.year_heading);
			View yearSeparator = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearLabel != null) {
					yearLabel.setVisibility(View.VISIBLE);
				}
				if (yearSeparator != null) {
					yearSeparator.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearLabel != null) {
					yearLabel.setVisibility(View.GONE);
				}
				if (yearSeparator != null) {
					yearSeparator.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastLabel != null) {
					shoutcastLabel.setVisibility(View.VISIBLE);
				}
				if (shoutcastSeparator != null) {
					shoutcastSeparator.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastLabel != null) {
					shoutcastLabel.setVisibility(View.GONE);
				}
				if (shoutcastSeparator != null) {
					shoutcastSeparator.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionSeparator != null) {
					descriptionSeparator.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the text is laid out. Scrolling
                        // earlier would have no content height to scroll into.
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
				if (descriptionSeparator != null) {
					descriptionSeparator.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
            return;
		}
        else if (id == 3) {
            if (pendingTrackInfoItem != null) {
                // A live stream is fetched through StreamInfoTask unless its URL matches the last
                // one that came back empty.
                if (pendingTrackInfoItem.type.isLiveStream()) {
                    String url = pendingTrackInfoItem.uri;
                    if (isDifferentFromLastBad(url)) {
                        final AudioItem item = pendingTrackInfoItem;
                        pendingTrackInfoItem = item;
                        TrackInfoCallback retrievalListener = new TrackInfoCallback() {
                            @Override
                            public void onError(String error) {
                                onInfoReady(null);
                            }

                            @Override
                            public void onInfoReady(StreamInfo streamInfo) {
                                // Real stream info shows the dialog with the stream's details.
                                // Anything else records the URL in lastBad7Html, swaps the
                                // progress dialog for a failure toast, and shows the dialog with
                                // empty info.
                                if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                                    showTrackInfo(item, streamInfo);
                                } else {
                                    if (isDifferentFromLastBad(url)) {
                                        // The stream's URL is remembered in lastBad7Html, which
                                        // is what the check before the fetch compares against.
                                        lastBad7Html = url;
                                    }
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                removeDialog(3);
                                                if (toast != null) {
                                                    toast.cancel();
                                                    toast = null;
                                                }
                                                showToast(getString(R.string.failed_to_retrieve_shoutcast_info));
                                                showTrackInfo(item, StreamInfo.empty());
                                            }
                                        });
                                    }
                                }
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(retrievalListener);
                        trackInfoTask = task;
                        task.execute(url);
                        return;
                    } else {
                        // A stream whose info already came back empty skips the network and shows
                        // the dialog with the item's own text.
                        showTrackInfo(pendingTrackInfoItem, StreamInfo.empty());
                    }
                } else {
                    // Non-stream items are read as local assets or fetched remotely. When the
                    // callback gets any info it shows the dialog with empty stream info, so only
                    // the item's title and description appear. A null result adds the failure
                    // toast first.
                    final AudioItem item = pendingTrackInfoItem;
                    pendingTrackInfoItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onError(String error) {
                            onInfoReady(null);
                        }

                        @Override
                        public void onInfoReady(StreamInfo info) {
                            if (info != null) {
                                showTrackInfo(item, StreamInfo.empty());
                            } else {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            if (toast != null) {
                                                toast.cancel();
                                                toast = null;
                                            }
                                            showToast(getString(R.string.failed_to_retrieve_shoutcast_info));
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        }
                    };
                    // Asset paths are joined to the playlist folder when there is one. For
                    // example, the folder "music" and the URI "a.mp3" open "music/a.mp3".
                    boolean retrievingLocalAudioItem = pendingTrackInfoItem.isAsset();
                    if (retrievingLocalAudioItem) {
                        MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        try {
                            String rawFileName = pendingTrackInfoItem.uri;
                            String sourceFolder = playlist != null ? playlist.folder : null;
                            if (sourceFolder != null && !"".equals(sourceFolder)) {
                                rawFileName = sourceFolder + "/" + rawFileName;
                            }
                            AssetFileDescriptor audioDescriptor = getAssets().openFd(rawFileName);
                            task.execute(audioDescriptor);
                            return;
                        } catch (IOException e) {
                            // An asset that cannot be opened clears the fetch state and shows the
                            // dialog with empty info after a failure toast.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                final AudioItem failingAudioItem = item;
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        if (toast != null) {
                                            toast.cancel();
                                            toast = null;
                                        }
                                        showToast(getString(R.string.failed_to_retrieve_shoutcast_info));
                                        showTrackInfo(failingAudioItem, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // A non-asset item is looked up remotely by its URI.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(pendingTrackInfoItem.uri);
                        return;
                    }
                    return;
                }
            } else {
                // With no pending item, as after a fetch finished before recreation, the progress
                // dialog is only removed and the failure toast shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                            if (toast != null) {
                                toast.cancel();
                                toast = null;
                            }
                            showToast(getString(R.string.failed_to_retrieve_shoutcast_info));
                        }
                    });
                }
            }
        }
	}

    /**
     * Builds the listening_to text for an item. The title is followed by whichever of artist,
     * album and year exist in parentheses, and a remote item's URI is appended after a space. For
     * example, the title "Song" with the artist "A" and the year "1999" gives "Song (A, 1999)".
     * With no title, the URI alone is used.
     */
    private String describeNowPlaying(AudioItem playlistItem)  {
        String playingString = "";
        if (playlistItem != null) {
            String song = playlistItem.title;
            if (song != null && song.length() > 0) {
                String artist = playlistItem.artist;
                String album = playlistItem.album;
                String year = playlistItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String info = "";
                if (hasArtist || hasAlbum || hasYear) {
                    info = " (";
                    if (hasArtist) {
                        info += artist;
                        if (hasAlbum) {
                            info += ", " + album;
                        }
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasAlbum) {
                        info += album;
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasYear) {
                        info += year;
                    }
                    info += ")";
                }
                playingString = song + info;
                String url = playlistItem.uri;
                if (playlistItem.isRemote()) {
                    if (playingString.length() > 0) {
                        playingString += " ";
                    }
                    playingString += url;
                }
            } else {
                String url = playlistItem.uri;
                if (url != null && url.length() > 0) {
                    playingString = playlistItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, playingString);
    }

    @Override
	protected void onResume() {
		super.onResume();
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys onCreate reads back. The dialog's scroll offset is read from the live view
     * only while the dialog is showing, so otherwise the last stored offset is not saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
	
	/**
	 * Returning to the screen with an expandable playlist reloads it. If the manager last
	 * expanded, the playlist is expanded again. If it last saved, the saved file is loaded when it
	 * is under 24 hours old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio257936_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds both services, registers the three local receivers once each, and refreshes the UI
     * from whatever the service already knows. The player bind is skipped while one is in progress
     * or already done.
     */
    @Override
	protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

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

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev665279.app975260.Radio257936.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev665279.app975260.Radio257936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev665279.app975260.Radio257936.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev665279.app975260.Radio257936.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev665279.app975260.Radio257936.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        refreshPlaybackUi();
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * stops the cache sync, unbinds both services and unregisters every receiver, matching
	 * onStart. Cached views are dropped so they are looked up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

        if (playlistExpandable) {
            if (!Radio257936_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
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

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

		if (timeCurrentView != null) {
			// Stops the once-a-second position updates posted on the time text.
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		trackTitleView = null;
		seekBar = null;

        stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// Cancels any info fetch and drops the pending item and the service, so callbacks arriving
		// later have nothing to act on. The blink timer stops before super.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onUserLeaveHint() {
		
	}
	
	/**
	 * An rgb of -1 means no swatch colour, so only a real colour repaints the controls. The title
	 * colour is applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int rgb, int titleColor) {
    	if (rgb != -1) {
    		toolbarColor = rgb;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
    	}
    	applyToolbarColor(titleColor);
    }

    /**
     * -1 takes the text colour from the toolbar theme, if the theme attribute resolves. Any other
     * value is used as given. The play, pause and stop icons are tinted with SRC_IN, so only their
     * shapes take the colour.
     */
    private void applyToolbarColor(int titleColor) {
        if (titleColor == -1) {
            int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            textColor = titleColor;
        }

        toolbarTint = textColor;
        int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), textColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(textColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(textColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Reconciles the cache service's item states with the playlist and the player
    final class CacheSyncTask extends AsyncTask {
		/**
		 * The activity whose playlist and services are read. It must be set before execute.
		 */
		Radio257936 activity;
		/**
		 * Walks the playlist on a background thread and corrects each tracked cache record: saved
		 * flags against files on disk, queued downloads, and playing markers left on rows that are
		 * no longer current. Returns whether anything changed, so the list redraws only then.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean somethingHasChanged = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean backgroundDownloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean audioServiceMatchesPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() stands in for the
                    // current item, so no row counts as current.
                    AudioItem currentItem = audioServiceMatchesPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem == null) {
                            continue;
                        }
                        String trackUri = audioItem.uri;
                        boolean audioItemMatchesServiceItem = audioItem.isSameAs(currentItem);
                        if (activity.audioCacheService.isTracked(trackUri)) {
                            CacheItem item = activity.audioCacheService.getItem(trackUri);
                            if (item.saved) {
                                // A saved item keeps its saved flag only while its cached file
                                // still exists on disk.
                                if (!activity.cachedFileExists(item.fileName)) {
                                    activity.audioCacheService.setItemSaved(trackUri, false);
                                    somethingHasChanged = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                // A finished download becomes saved when its file is present.
                                // Otherwise it goes back to NONE. Either way the row changes.
                                if (activity.cachedFileExists(item.fileName)) {
                                    activity.audioCacheService.setItemSaved(trackUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                }
                                somethingHasChanged = true;
                            }
                            CacheItem.CacheState itemState = item.state;
                            // Queued items start downloading only when the network state allows
                            // background downloads, and only for downloadable, non-stream items.
                            if (backgroundDownloadAllowed && itemState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(audioItem.uri);
                                }
                            } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                    && (!audioServiceMatchesPlaylist || !audioItemMatchesServiceItem)) {
                                activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
                                somethingHasChanged = true;
                            }
                        }
                        // The service's current row is marked STREAMING or PLAYING while playing,
                        // or PAUSED while paused. A stopped service leaves it as it was.
                        if (audioServiceMatchesPlaylist && audioItemMatchesServiceItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.PLAYING);
                                }
                                somethingHasChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.PAUSED);
                                somethingHasChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the saved and downloaded records are checked against
                    // the disk.
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem == null) {
                            continue;
                        }
                        String trackUri = audioItem.uri;
                        if (activity.audioCacheService.isTracked(trackUri)) {
                            CacheItem item = activity.audioCacheService.getItem(trackUri);
                            if (item.saved) {
                                if (!activity.cachedFileExists(item.fileName)) {
                                    activity.audioCacheService.setItemSaved(trackUri, false);
                                    somethingHasChanged = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (activity.cachedFileExists(item.fileName)) {
                                    activity.audioCacheService.setItemSaved(trackUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                }
                                somethingHasChanged = true;
                            }
                        }
                    }
                }
			}
			return new Boolean(somethingHasChanged);
		}

		/**
		 * The list is redrawn only when the task was not cancelled and something changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean somethingHasChanged = (Boolean) result;
			if (!isCancelled() && somethingHasChanged && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {}
    }

    /**
     * Moves the playlist to targetIndex and, when the adapter has an item there and the service is
     * known, pushes the playlist into the service and starts playback at that index. The title
     * view is nulled, so refreshPlaybackUi sets the title from the service again. If the service
     * is not bound, the same intent is used to bind it.
     */
    private void playTrack(int targetIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(targetIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem targetItem = adapter != null ? adapter.getItem(targetIndex) : null;
        if (targetItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    Radio257936.this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", targetIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * The pause button shows only while playing on this playlist. Otherwise the play button shows,
     * and exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isServiceOnOurPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Each tick flips the time text between visible and invisible, which makes it blink while
     * paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility((blinkOn) ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Creates the adapter on first use or swaps in the current playlist, then scrolls to the saved
     * listIndex. With a playlist and a service, it makes the one launch play attempt. An explicit
     * track takes priority over track 0, and either plays only when the service is stopped, or
     * paused on a different playlist.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257936));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences savedState = getPreferences(Context.MODE_PRIVATE);
        if (savedState != null) {
            int currentPosition = savedState.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentPosition);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playlistMatchesService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !playlistMatchesService) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (!needsInitialPlay) {
                    // Without a pending initial play this returns early, so needsInitialPlay stays
                    // false.
                    return;
                }
                boolean playlistMatchesService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !playlistMatchesService) {
                    playTrack(0);
                }
            }
            needsInitialPlay = false;
        }
    }

    /**
     * The playlist goes into the manager's shared holder before the SAVE intent starts the
     * manager, with the file name Radio257936_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257936.PlaylistManager.action.SAVE",
                null,
                Radio257936.this,
                Radio257936_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257936_playlist.json");
        Radio257936_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load Radio257936_playlist.json if it is no older than maxAge
     * milliseconds. The outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257936.PlaylistManager.action.LOAD",
                null,
                Radio257936.this,
                Radio257936_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
                "Radio257936_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Places an empty playlist with this screen's path, id and modes in the manager's holder, then
     * asks the manager to expand it from the four resource arrays and save the result. The refresh
     * animation runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void refreshPlaylistFromResources() {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257936.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio257936_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio257936/radio_playlist_975260_665279_257936";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio257936_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257936_track_files);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257936_track_titles);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257936_track_descriptions);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257936_track_types);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257936_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * With no menu item yet, the start is recorded and onCreateOptionsMenu runs it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Do animation start
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so a later menu build does not start
     * the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Do animation stop
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Acts only when the service is on this playlist. It sets the title if the title view is not
     * cached yet, shows the position (-1 shows "0:00"), starts the once-a-second updater while
     * playing, and syncs the play/pause buttons.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isServiceOnOurPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String positionText = (position != -1)
                        ? TimeFormatter.format(position)
                        : "0:00";
                setTimeText(positionText);
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Updates the seek bar and time text from the service position, with -1 shown as "0:00". It
     * posts itself again after 1000 ms for as long as the service keeps playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Returns "radio_event", the lower-cased "Radio" plus "_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

}
