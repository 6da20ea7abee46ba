/*
 * A radio playlist screen: it shows the stations in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for cached files in onStart, and drops both bindings in
 * onStop. The list is either built at once from resource arrays or, when expandable, loaded and
 * expanded by Radio257937_PlaylistManager, whose local broadcasts replace the playlist field and
 * hand it to the service through syncServicePlaylist. Most UI updates from the service (title,
 * time, seek bar, play/pause buttons, the paused-time blink) are applied only while the service is
 * playing this same playlist, as isPlayingThisPlaylist decides. Track details come from a
 * two-dialog flow: showDialog(3) starts a fetch task, and its callback fills the trackInfo fields
 * and then shows dialog 2. Long-press menu actions cover sharing, track info, setting a phone
 * sound after permission checks, and cache downloads or deletions.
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
import java.lang.ref.WeakReference;

/**
 * Listens to its own play, pause and stop buttons and to row clicks and row context-menu creation
 * from PlaylistAdapter, so all user input on the list comes back to this activity.
 */
public class Radio257937 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
	  /**
	   * Name of the JSON file the playlist manager loads from and saves to; it is passed in the
	   * load, expand and save intents and in the load intent built for cache autoplay.
	   */
	  private static final String FILENAME = "Radio257937_playlist.json";
	  /**
	   * Reported to analytics and lowercased by getEventName, giving "radio" + "_event" =
	   * "radio_event".
	   */
	  private static final String ACTIVITY_TYPE = "Radio";

	  protected RecyclerView recyclerView;
	  protected LinearLayoutManager layoutManager;
	  /**
	   * Resolved once in onCreate while still -1; only the share fallback text uses it, to name
	   * the app.
	   */
	  int appNameId = -1;
	  /**
	   * The list this screen shows; it is replaced when the manager broadcasts a loaded or
	   * expanded list, and by the service's own instance when onServiceConnected finds that both
	   * describe the same list.
	   */
	  private Playlist playlist;
	  /**
	   * The refresh menu item, kept so the progress action view can be shown and hidden; it is
	   * null before the menu exists and after it is removed because no refresh is needed.
	   */
	  private MenuItem refreshItem;
	  /**
	   * Set when startRefreshAction runs before refreshItem exists; onCreateOptionsMenu checks it
	   * and starts the progress then. Saved across recreation.
	   */
	  private boolean refreshProgressWhenReady;
	  /**
	   * Whether the options menu keeps the refresh item; it follows playlistExpandable and is
	   * saved across recreation.
	   */
	  private boolean refreshNeeded;
	  /**
	   * True when Playlist.isExpandable says the resource arrays need expanding by the manager; it
	   * decides between the manager path and building the list directly, and whether onStop and
	   * onRestart save or reload.
	   */
	  private boolean playlistExpandable;
	  /**
	   * Sound type waiting on a permission step (1 ringtone, 2 notification, 3 alarm); -1 means
	   * nothing is pending. It is also used as the permission request code.
	   */
	  private int pendingType = -1;
	  /**
	   * Track index paired with pendingType; both are reset to -1 together whenever the request
	   * finishes or is declined.
	   */
	  private int pendingIndex = -1;
	  /**
	   * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh
	   * creation; whichever of onServiceConnected or refreshList has both a playlist and a service
	   * first consumes it and sets it back to -1.
	   */
	  private int autoPlayTrack = -1;
	  /**
	   * True on a fresh launch that did not come from a notification; it asks for track 0 to start
	   * once the service and playlist are both ready, and is cleared after the first attempt.
	   */
	  private boolean autoPlayFirst;

	    /**
	     * Bound playback service; null until connected and again after onDestroy, so every use is
	     * guarded.
	     */
	    private AudioService audioService;
	    /**
	     * True between onServiceConnected and onStop or a disconnect; onStart uses it with
	     * playerBinding to avoid a second bind.
	     */
	    private boolean playerBound = false;
	    /**
	     * Connection for AudioService; on connect it reconciles the activity's playlist with the
	     * service's and runs any pending autoplay.
	     */
	    private ServiceConnection playerConnection = new ServiceConnection()
	    {
	      @Override
	      public void onServiceConnected(final ComponentName pClassName, final IBinder pBinder) {
	        // Takes the service object the binder holds; the code below still checks it for null
	        // before use.
	        audioService = (AudioService) ((ServiceBinder) pBinder).serviceRef.get();
		    playerBound = true;
	        // Refreshes title, time and buttons straight away; updatePlaybackUi does nothing
	        // unless the service is on this playlist.
	        updatePlaybackUi();

		    if (audioService != null) {
			    // Returning to a playlist that is paused restarts the blinking of the current
			    // time, which the Paused broadcast would otherwise only start on a state change.
			    if (isPlayingThisPlaylist()) {
				    AudioService.PlaybackState playbackState = audioService.getState();
				    if (playbackState == AudioService.PlaybackState.Paused) {
					    if (blinkTimer != null)
						    blinkTimer.start();
				    }
			    }
		    }

	        // Get Playlist from the audio service if we have one, else give the service our playlist
	        if (playlist != null && audioService != null) {
		        Playlist playlistFromService = audioService.getPlaylist();
		        // A service with no list or an empty one is given this playlist, with service
		        // autoplay turned off so it does not start by itself.
		        if (playlistFromService == null || playlistFromService.size() == 0) {
			        audioService.setPlaylist(playlist);
			        audioService.playerType = 3;
			        audioService.setAutoPlay(false);
		        } else {
			        // When the service already holds the same list, the activity adopts the
			        // service's instance so both share one current index and state, and the
			        // adapter is pointed at it; a different list in the service is left alone.
			        if (playlist.isSameAs(playlistFromService)) {
				        playlist = playlistFromService;
				        audioService.playerType = 3;
				        audioService.setAutoPlay(false);
				        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				        if (adapter != null) {
					        adapter.setPlaylist(playlistFromService);
				        }
			        }
		        }

		        // Autoplay may only take over a stopped service or one paused on another list. For
		        // example, a service paused on this same list gives false, so the user's paused
		        // track is not replaced.
		        boolean canAutoPlay = audioService.isStopped()
				        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
		        // The pending track is cleared whether or not it played, and autoPlayFirst is
		        // cleared with it, so refreshList will not later start track 0 on top of it.
		        if (autoPlayTrack >= 0) {
			        if (canAutoPlay)
				        playTrack(autoPlayTrack);
			        autoPlayTrack = -1;
			        autoPlayFirst = false;
		        } else if (autoPlayFirst) {
			        if (canAutoPlay)
				        playTrack(0);
			        autoPlayFirst = false;
		        }
	        }
	      }

	      // Only the flag is cleared; audioService keeps its old reference until onDestroy.
	      @Override
	      public void onServiceDisconnected(final ComponentName pClassName) {
		      playerBound = false;
	      }
	    };

	    /**
	     * Bound cache service; null until connected.
	     */
	    private AudioCacheService audioCacheService;
	    /**
	     * True between connect and onStop or a disconnect; onStart binds again only when it is
	     * false.
	     */
	    private boolean cacheConnected;
	    private CacheLoader cacheLoader;
	    /**
	     * The running cache check; replaced by startCacheSync and cancelled in onStop.
	     */
	    private CacheRefreshTask cacheRefreshTask;
	    /**
	     * Connection for AudioCacheService; on connect it selects the cache files and starts the
	     * first cache check for the current playlist.
	     */
	    private ServiceConnection cacheConnection = new ServiceConnection()
	    {
		    @Override
		    public void onServiceConnected(final ComponentName pClassName, final IBinder pBinder) {
			    audioCacheService = (AudioCacheService) ((ServiceBinder) pBinder).serviceRef.get();
			    cacheConnected = true;

			    // Points the cache service at "audio_cache.dat", asks it to load this screen's
			    // "Radio257937_cache.dat", and then starts comparing the playlist's cache records
			    // with the files on disk.
			    audioCacheService.switchFile("audio_cache.dat");
			    audioCacheService.requestLoad("Radio257937_cache.dat");
			    startCacheSync();
		    }

		    @Override
		    public void onServiceDisconnected(final ComponentName pClassName) {
			    // Drops the loader reference along with the flag.
			    cacheConnected = false;
			    cacheLoader = null;
		    }
	    };

		/**
		 * Obtained in onCreate; all three receivers below are registered with it in onStart and
		 * removed in onStop.
		 */
		private LocalBroadcastManager localBroadcastManager;
		/**
		 * Null when not registered; onStart creates and registers it only while it is null, and
		 * onStop unregisters it and sets it back to null.
		 */
		private AudioServiceReceiver audioServiceReceiver;
		private SetRingtoneReceiver setRingtoneReceiver;
		private PlaylistManagerReceiver playlistManagerReceiver;
	    /**
	     * Playback buttons found in onCreate; updatePlayPauseButtons looks them up again if they
	     * are null.
	     */
	    private ImageButton playButton;
	    private ImageButton pauseButton;
	    private ImageButton stopButton;
	    /**
	     * Found lazily by the Stopped handler, set back to null in onStop; progressRunnable falls
	     * back to updating only the time text while it is null.
	     */
	    private SeekBar seekBar;
	    /**
	     * Looked up on first use by setTimeText; also the view that progressRunnable and the blink
	     * timer act on.
	     */
	    private TextView timeCurrentView;
	    /**
	     * Looked up on first use by setTrackTitle; set to null in onStop and playTrack so
	     * updatePlaybackUi sets the title again.
	     */
	    private TextView trackTitleView;
	    /**
	     * View of the track info dialog, kept so onPrepareDialog can fill it and
	     * onSaveInstanceState can read its scroll position.
	     */
	    private View trackInfoView;
	    /**
	     * Running metadata, remote or stream info task; cancelled when the progress dialog is
	     * cancelled or the activity is destroyed.
	     */
	    private TrackInfoTask trackInfoTask;
	    /**
	     * Item whose info is being fetched; saved across recreation so onCreate treats the dialog
	     * as showing and the fetch can run again.
	     */
	    private AudioItem gettingTrackItem;
	    /**
	     * Uri of the last stream whose info fetch failed; isNewBadHtml compares against it to skip
	     * fetching that stream again. volatile makes its writes visible across threads.
	     */
	    volatile String lastBadHtml;
		/**
		 * Scroll offset of the info dialog's ScrollView, saved across recreation and applied after
		 * the dialog is laid out.
		 */
		int trackInfoScrollY;
		/**
		 * Text shown in dialog 2; filled by showTrackInfo or the info callbacks just before
		 * showDialog(2), and saved across recreation.
		 */
		String trackInfoTitle;
		String trackInfoAlbum;
		String trackInfoArtist;
		String trackInfoYear;
		String trackInfoShoutcast;
		String trackInfoDescription;
	    /**
	     * True while dialog 2 should show its contents; cleared by its OK button or by cancelling
	     * it, and onPrepareDialog leaves the dialog unfilled when it is false.
	     */
	    boolean showingTrackInfo;
	    /**
	     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	     */
	    private boolean retainingInstance;
	    /**
	     * Last text given to setTrackTitle, kept even when no title view exists; saved across
	     * recreation and compared with the no_track string to decide whether to blank the title.
	     */
	    private String statusText;
	    /** Use PodcastPreferences to get default **/
	    private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One helper shared by all instances; isParentReachable asks it whether the parent screen can
	 * be reached.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	  /**
	   * A single reused Toast, so repeated mode changes replace the message instead of queueing
	   * new ones.
	   */
	  private Toast toast = null;
	/**
	 * Adds the Share entry to the row menu and lets its selection run.
	 */
	private boolean shareEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the toolbar Share item is pinned with an icon or
	 * removed.
	 */
	private boolean shareMenuVisible = true;
	  /**
	   * Replaced by applyThemeColor before any view is tinted.
	   */
	  private int toolbarTextColor = -536870913;
	  private int toolbarAccentColor = -536870913;
	private static boolean enabled = true;

	/**
	 * Set when a bind to AudioService has been requested, so onStart does not bind again before
	 * the connection arrives; onStop clears it after unbinding.
	 */
	private boolean playerBinding = false;
	/**
	 * With these three flags false, onCreateTrackMenu adds no ringtone, notification or alarm
	 * entries, and onContextItemSelected ignores those groups.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * Background color of the playback controls, taken from the toolbar swatch.
	 */
	private int toolbarColor;
	/**
	 * Which visibility the blink timer applies next; flipped on each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so its posts run on the thread that created the activity; info
	 * results are handed to the UI through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	// Toggles the visibility of the current time while paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick applies the current flag and then flips it. For example, false hides the
			// time and the next tick, now true, shows it again.
			if (timeCurrentView != null) {
				if (blinkVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Receives AudioService broadcasts and mirrors playback state, position, title and errors onto
	 * this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent pIntent) {
			final String action = pIntent.getAction();

			// Every broadcast is ignored unless the service is playing this playlist, so another
			// list's progress never shows here.
			if (!isPlayingThisPlaylist())
				return;

			if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = pIntent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
				int playerType = pIntent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);
				// The extra must name a PlaybackState constant; Enum.valueOf throws for a null or
				// unknown name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Stopped:
						// onStop sets seekBar to null, so the Stopped case looks it up again
						// before resetting it.
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							if (timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}

						// Clear the track title when the playlist finishes
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					// Playing refreshes title and time, shows the pause button and stops any
					// blink, leaving the time visible.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null) {
							if (timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						break;

					// Paused shows the play button and starts the blink of the frozen time.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;

					// Preparing shows the service's now-playing text and the pause button, and
					// resets time and seek bar to the start.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (blinkTimer != null) {
							if (timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;

					default:
						break;
				}

				// After any state change the rows are redrawn, so each row can show whether it is
				// the playing, paused or stopped track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action)) {
				// Set the seek position
				if (seekBar != null) {
					// The position extra defaults to 0 when missing; TimeFormatter turns it into
					// the text shown next to the bar.
					int seekTo = pIntent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekTo);
					setTimeText(TimeFormatter.format(seekTo));
				}
				else {
					int seekTo = pIntent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekTo));
				}
			}
			else if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Set the track title
				String title = pIntent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");
				// An empty or missing title shows the no_track text. A non-empty title that
				// arrives after playback has stopped, while something else is already shown,
				// blanks the title instead.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				}
				else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				setTrackTitle(title);
			}
			else if ("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do here
			}
			else if ("com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action)) {
				// Errors are shown in the title line; an error broadcast without a message changes
				// nothing.
				String errorMessage = pIntent.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent pIntent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent pIntent) {
			final String action = pIntent.getAction();
			if ("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Receives results from Radio257937_PlaylistManager and installs the loaded or expanded
	 * playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent pIntent) {
			final String action = pIntent.getAction();
			if ("com.mivorio.dev665279.app975260.Radio257937.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, because it checks whether the service
				// holds nothing or the old list; only then is the new list pushed into the
				// service.
				boolean reattachToService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				// A loaded list always starts with repeat off and with the saved shuffle mode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// The manager passes the list through a static slot, not through the intent; a
				// null slot leaves the current list in place.
				Playlist loadedPlaylist = Radio257937_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist carries the service's current track over to the new list
					// before the rows are rebuilt.
					syncServicePlaylist(playlist);
					refreshList();
					// A cache check only runs when the cache service is bound; otherwise
					// onServiceConnected of cacheConnection starts it.
					if (cacheConnected) {
						startCacheSync();
					}
					// The loaded list is written back through the manager, using the same static
					// slot.
					savePlaylist();
					if (reattachToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					// As in onServiceConnected, a paused playlist shows its time blinking.
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							AudioService.PlaybackState playbackState = audioService.getState();
							if (playbackState == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null)
									blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev665279.app975260.Radio257937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved list can be loaded, the list is rebuilt from the resource arrays
				// instead.
				expandPlaylist();
			}
			else if ("com.mivorio.dev665279.app975260.Radio257937.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same install steps as a load but without a cache check or save; the expand
				// request already asks the manager to save afterwards.
				boolean reattachToService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio257937_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (reattachToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The refresh progress stops whether or not the slot held a list.
				stopRefreshAction();
			}
			else if ("com.mivorio.dev665279.app975260.Radio257937.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do here
			}
			else if ("com.mivorio.dev665279.app975260.Radio257937.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name must be a PlaylistStatus constant; only an expand failure needs
				// action here, stopping the refresh progress that expandPlaylist started.
				String errorStatus = pIntent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
				if (errorStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAction();
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Gives newPlaylist to the service while keeping the service on the same track. When the
	 * service's list matches the current playlist, no index is carried over. When it matches
	 * neither the current playlist nor the new one, the method returns and the service keeps its
	 * list.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;

					// The service list's index is trusted only if it points at the service's
					// current item; otherwise that item is searched for in the new list, first as
					// an item and then by uri. For example, a track at index 4 in the old list and
					// index 2 in the new one gives 2.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem serviceTrack = audioService.getCurrentItem();
						if (serviceTrack != null) {
							// Find the new index of the track by filename if it doesn't match by item
							currentIndex = newPlaylist.indexOf(serviceTrack);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(serviceTrack.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}

					// An index not found (-1) or out of range leaves newPlaylist's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes the service's playback state, so its rows show Playing or
				// Paused correctly.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	// Checks the cache records of the playlist's items against the files on disk, in place of a
	// check that is still running
	private void startCacheSync()
	{
		// Any earlier check is cancelled; a fresh task is made each time because an AsyncTask
		// instance can be executed only once.
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
		}
		cacheRefreshTask = new CacheRefreshTask();
		// The activity must be set before execute, because doInBackground reads its fields.
		cacheRefreshTask.activity = this;
		cacheRefreshTask.execute();
	}

	/**
	 * False when the cache service is unbound or the name is null or empty; otherwise it asks
	 * whether the cache path for that name exists on disk.
	 */
	private boolean isCachedFilePresent(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Background check that makes each tracked playlist item's cache record agree with the disk
	 * and with the service's current track. It reads the activity's fields from a worker thread
	 * and returns whether anything changed.
	 */
	final class CacheRefreshTask extends AsyncTask
	{
		Radio257937 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean isNetworkConnected = NetworkState.isConnected();
				if (activity.audioService != null) {
					// When the service plays another list, an empty item stands in for its current
					// item; the isSameList tests below keep every row from being marked as
					// playing.
					final boolean isSameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					final AudioItem nowPlaying = isSameList
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					final int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String key = item.uri;
							final boolean isCurrentItem = item.isSameAs(nowPlaying);
							// Only items the cache service tracks have their records repaired;
							// untracked items can still be marked as the current item further
							// down.
							if (activity.audioCacheService.isTracked(key)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(key);
								// A record marked saved whose file has gone becomes unsaved. A
								// downloaded but unsaved record becomes saved when its file
								// exists, and is reset to NONE when it does not.
								if (cacheItem.saved) {
									boolean isFilePresent = activity.isCachedFilePresent(cacheItem.fileName);
									if (!isFilePresent) {
										activity.audioCacheService.setItemSaved(key, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isFilePresent = activity.isCachedFilePresent(cacheItem.fileName);
									if (isFilePresent)
										activity.audioCacheService.setItemSaved(key, true);
									else
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									changed = true;
								}

								final CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads are restarted only while the network is up, and
								// only for downloadable items that are not live streams.
								if (isNetworkConnected && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!isSameList || !isCurrentItem) {
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged when stopped.
							if (isSameList && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a bound player, only the file checks run; no play state is touched.
					final int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String key = item.uri;
							if (activity.audioCacheService.isTracked(key)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(key);
								if (cacheItem.saved) {
									boolean isFilePresent = activity.isCachedFilePresent(cacheItem.fileName);
									if (!isFilePresent) {
										activity.audioCacheService.setItemSaved(key, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isFilePresent = activity.isCachedFilePresent(cacheItem.fileName);
									if (isFilePresent)
										activity.audioCacheService.setItemSaved(key, true);
									else
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// The flag is returned so onPostExecute redraws only when a record actually changed.
			return new Boolean(changed);
		}

		@Override
		protected void onCancelled()
		{
			// Nothing to do
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;

			// Cancelled or unchanged runs leave the list as it is.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Sets the toolbar text color and tints the playback icons and text with it. -1 means take the
	 * text color from the toolbar theme attribute (left as it is when that attribute is missing);
	 * any other value is used directly. The accent color comes from the same theme, with the text
	 * color as its fallback.
	 */
	private void applyThemeColor(int defaultColor) {
	    if (defaultColor == -1) {
		    final int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		    if (toolbarThemeId != 0) {
			    toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
		    }
		}
	    else {
		    toolbarTextColor = defaultColor;
	    }
	    toolbarAccentColor = toolbarTextColor;
	    int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
	    if (toolbarThemeId != 0) {
		    toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), toolbarTextColor);
	    }

	    ImageView playImageView = (ImageView)findViewById(R.id.play);
	    if (playImageView != null) {
		    playImageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
	    }
	    ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
	    if (pauseImageView != null) {
		    pauseImageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
	    }
	    TextView titleTextView = (TextView)findViewById(R.id.track_title);
	    if (titleTextView != null) {
		    titleTextView.setTextColor(toolbarTextColor);
	    }
	    TextView timeTextView = (TextView)findViewById(R.id.time_current);
	    if (timeTextView != null) {
		    timeTextView.setTextColor(toolbarTextColor);
	    }
	    ImageView stopImageView = (ImageView)findViewById(R.id.stop);
	    if (stopImageView != null) {
		    stopImageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
	    }
    }

	@Override
	protected void onToolbarSwatchReady(int mutedRgb, int textColor) {
		// -1 means no swatch color, so the controls keep their background and only the text color
		// is applied.
		if (mutedRgb != -1) {
			toolbarColor = mutedRgb;
			LinearLayout audioControls = (LinearLayout) findViewById(R.id.music_controls);
			if (audioControls != null) {
				audioControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(textColor);
	}

	/**
	 * Asks the manager to load the saved list no older than maxAge milliseconds; it replies with
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which the receiver turns into an install or an
	 * expand.
	 */
	private void loadPlaylist(long maxAge) {
		Intent pmIntent = new Intent("com.mivorio.dev665279.app975260.Radio257937.PlaylistManager.action.LOAD", null, this, Radio257937_PlaylistManager.class);
		pmIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", FILENAME);
		pmIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(pmIntent);
	}

	@Override
	protected void setContentView()
	{
		// Supplies the layout for the base activity to set.
		setContentView(R.layout.audio_main);
	}

	  @Override
	  public void onCreate(final Bundle pSavedInstanceState) {
	    super.onCreate(pSavedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	    setToolbarTitle(R.string.Radio257937_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			// Replaces the controls stub with the radio controls; when inflation gives no view,
			// the stub is hidden.
			final int layoutId = R.layout.radio_controls;
			stub.setLayoutResource(layoutId);
			// With View.NO_ID, the inflated root keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			final View controlsView = stub.inflate();
			if (controlsView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// The layout is expected to contain the recycler; it keeps a fixed size and a vertical
		// linear layout.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);
	    if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
	    }

	    boolean isShowing = false;
		// Restores the fields that onSaveInstanceState wrote under the same keys. An item still
		// being fetched counts as the info dialog showing, which affects the maxAge chosen below.
		if (pSavedInstanceState != null) {
			isShowing = pSavedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = isShowing;
			lastBadHtml = pSavedInstanceState.getString("LastBad7Html");
			gettingTrackItem = pSavedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackItem != null) {
				isShowing = true;
			}
			trackInfoTitle = pSavedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = pSavedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = pSavedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = pSavedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = pSavedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = pSavedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = pSavedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = pSavedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshProgressWhenReady = pSavedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = pSavedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = pSavedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// The autoplay track is taken from the intent only on a fresh creation, so a rotation
			// does not start it again.
			autoPlayTrack = pSavedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Autoplay of the first track applies only to a fresh launch that did not come from a
		// notification.
		autoPlayFirst = pSavedInstanceState == null && !fromNotification;
		// When the manager is already loading or expanding, its running job will broadcast the
		// result, so no new request is sent.
		if (!Radio257937_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio257937_track_types, R.array.Radio257937_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, a one-day limit on the saved list's age; 0
				// is passed instead when the info dialog was showing.
				long maxAge = 24 * 60 * 60 * 1000;
				if (isShowing)
					maxAge = 0;
				loadPlaylist(maxAge);
			}
			else {
				// A non-expandable list is built directly from the four resource arrays, with
				// repeat off and the saved shuffle mode.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// This path must stay the same as the one in expandPlaylist so that both ways of
				// building the list produce the same playlist folder.
				builder.path = "Radio257937/radio_playlist_975260_665279_257937";
				Playlist.PlaylistBuilder pb = builder.fromResources(this, R.array.Radio257937_track_files,
						R.array.Radio257937_track_titles,
						R.array.Radio257937_track_descriptions,
						R.array.Radio257937_track_types);
				pb.source = Playlist.PlaylistSource.AUTOMATIC;
				pb.shuffleMode = getPlaylistMode();
				pb.repeatMode = Playlist.RepeatMode.OFF;
				// The class name is the list id, matching the id that expandPlaylist sets.
				pb.id = getClass().getName();
				playlist = pb.build();

				// Refresh will get the settings and start playing from the saved position
				refreshList();
			}
		}
		else {
			if (pSavedInstanceState == null) {
				// Even while the manager is busy, a fresh creation must know whether the list is
				// expandable so the refresh item is kept.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio257937_track_types, R.array.Radio257937_track_files);
			}
			// An expand still running shows the refresh progress, or marks it as pending until the
			// menu exists.
			if (Radio257937_PlaylistManager.isExpanding(this)) {
				startRefreshAction();
			}
		}

	    // Makes the hardware volume keys change the music stream on this screen.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);

		// Records the rotation the screen was created in.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 takes the text color from the toolbar theme until a swatch arrives.
		applyThemeColor(-1);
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
	public String[] getParentClassNamesArray() {
		// Class names of the parent screens, read from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio257937_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return Radio257937.ACTIVITY_TYPE;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared helper whether the parent screen can be reached.
		return activityHelper.isReachable(this, "material");
	  }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			// The item is kept so a pending refresh progress can start now and later
			// stopRefreshAction can hide it.
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshProgressWhenReady) {
				startRefreshAction();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}


		// Hands the inflater and menu to the base class's own menu handling.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		// Loads the banner again when the base activity signals a delayed ad load.
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
		if (blinkTimer != null)
			blinkTimer.stop();
		super.onDestroy();
	}

	/**
	 * Stores the first fully visible row, with -1 (no fully visible row) stored as 0, together
	 * with the playlist's state name and current index. commit writes them at once.
	 */
	private void savePosition()
	{
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1) {
				pos = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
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
	  protected void onPause() {
	    super.onPause();

		// The scroll position is saved each time the screen pauses, so refreshList can return to
		// it.
		savePosition();

		retainingInstance = false;
	  }

	/**
	 * The check behind most UI updates: true only when both the service and a playlist exist and
	 * the service's list is the same list as this one.
	 */
	private boolean isPlayingThisPlaylist()
	{
		if (audioService == null || playlist == null)
			return false;

		return playlist.isSameAs(audioService.getPlaylist());
	}

	  @Override
	  public void onSaveInstanceState(final Bundle pOutState) {
		  super.onSaveInstanceState(pOutState);

		  if (gettingTrackItem != null) {
			  pOutState.putParcelable("GettingTrackInfo", gettingTrackItem);
		  }
		  pOutState.putString("LastBad7Html", lastBadHtml);
		  pOutState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		  if (showingTrackInfo && trackInfoView != null) {
			  View scrollView = trackInfoView.findViewById(R.id.scrollview);
			  if (scrollView != null) {
				  trackInfoScrollY = scrollView.getScrollY();
				  pOutState.putInt("TrackInfoScrollY", trackInfoScrollY);
			  }
		  }
		  pOutState.putString("TrackInfoTitle", trackInfoTitle);
		  pOutState.putString("TrackInfoAlbum", trackInfoAlbum);
		  pOutState.putString("TrackInfoArtist", trackInfoArtist);
		  pOutState.putString("TrackInfoYear", trackInfoYear);
		  pOutState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		  pOutState.putString("TrackInfoDescription", trackInfoDescription);
		  pOutState.putBoolean("StartProgressWhenActionReady", refreshProgressWhenReady);
		  pOutState.putBoolean("NeedRefreshAction", refreshNeeded);
		  pOutState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		  pOutState.putString("StatusText", statusText);

	  }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks the instance as retained across a configuration change; onPause clears the mark.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	  @Override
	  protected void onRestart() {
	    super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			  PlaylistStatus status = Radio257937_PlaylistManager.getStatus(this);
			  if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long maxAge = 24 * 60 * 60 * 1000;
				loadPlaylist(maxAge);
			}
		}
	  }

	  @Override
	  protected void onStart()
	  {
		  super.onStart();

		  playerType = PodcastPreferences.getPlayerType(this);
		  // playerBinding blocks a second bind while the first connection is still pending.
		  if (!playerBound && !playerBinding) {
			  playerBinding = true;
			  Intent playerIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.START", null, this, AudioService.class);
			  // The start action and player type extra go with the bind intent so the service
			  // knows how it is being started.
			  playerIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
			  bindService(playerIntent, playerConnection, BIND_AUTO_CREATE);
		  }
		  if (!cacheConnected) {
			  bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		  }

		  // Each receiver is created and registered only when its field is null, matching the
		  // null-and-unregister steps in onStop.
		  if (audioServiceReceiver == null) {
			  IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED");
			  filter.addAction("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED");
			  filter.addAction("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED");
			  filter.addAction("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED");
			  filter.addAction("com.mivorio.dev665279.app975260.broadcast.ERROR");
			  filter.addCategory(Intent.CATEGORY_DEFAULT);

			  audioServiceReceiver = new AudioServiceReceiver();
			  if (audioServiceReceiver != null)
				  localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		  }

		  if (setRingtoneReceiver == null) {
			  IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
			  filter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
			  filter.addCategory(Intent.CATEGORY_DEFAULT);
			  setRingtoneReceiver = new SetRingtoneReceiver();
			  if (setRingtoneReceiver != null)
				  localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		  }

		  if (playlistManagerReceiver == null) {
			  IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.Radio257937.PlaylistManager.broadcast.PLAYLIST_LOADED");
			  filter.addAction("com.mivorio.dev665279.app975260.Radio257937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			  filter.addAction("com.mivorio.dev665279.app975260.Radio257937.PlaylistManager.broadcast.PLAYLIST_SAVED");
			  filter.addAction("com.mivorio.dev665279.app975260.Radio257937.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			  filter.addAction("com.mivorio.dev665279.app975260.Radio257937.PlaylistManager.broadcast.ERROR");
			  filter.addCategory(Intent.CATEGORY_DEFAULT);
			  playlistManagerReceiver = new PlaylistManagerReceiver();
			  if (playlistManagerReceiver != null)
				  localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		  }

		  // Does nothing until the player is connected and on this list; onServiceConnected calls
		  // it again.
		  updatePlaybackUi();
	  }

	  @Override
	  protected void onStop()
	  {
		super.onStop();

		  if (playlistExpandable && !Radio257937_PlaylistManager.isSavingOrExpanding(this)) {
			  savePlaylist();
		  }

		  if (cacheRefreshTask != null) {
			  cacheRefreshTask.cancel(true);
			  cacheRefreshTask = null;
		  }

		  // Unbinding only when bound avoids calling unbindService for a connection that never
		  // completed.
		  if (playerBound) {
			  unbindService(playerConnection);
			  playerBound = false;
			  playerBinding = false;
		  }
		  if (cacheConnected) {
			  unbindService(cacheConnection);
			  cacheConnected = false;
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

		  if (timeCurrentView != null) {
			  timeCurrentView.removeCallbacks(progressRunnable);
		  }
		  // Dropping these references makes updatePlaybackUi set the title again on the next
		  // start, since it sets the title only when trackTitleView is null.
		  trackTitleView = null;
		  seekBar = null;

	      stopRefreshAction();
	  }

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case 2: {
				// Get the layout inflater
				LayoutInflater inflater = LayoutInflater.from(this);

				// Inflate and set the layout for the dialog
				// Pass null as the parent view because its going in the dialog layout
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								// Leaving the dialog, by OK or by cancelling, stops its contents
								// being restored after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case 3: {
				// Cancelling the progress cancels the fetch, forgets the item and removes the
				// managed dialog so it is not restored.
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackItem = null;
							removeDialog(3);
						}
					}
				});

				dialog = progress;
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Not showing, or not yet inflated, means there is nothing to fill.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}

			// Title
			TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				// An empty title shows the track_has_no_title text.
				String textValue = trackInfoTitle != null && trackInfoTitle.length() > 0
						? trackInfoTitle : getString(R.string.track_has_no_title);
				titleText.setText(textValue);
			}

			// Artist
			View headingView = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (artistText != null)
					artistText.setVisibility(View.GONE);
			}

			// Album
			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (albumText != null)
					albumText.setVisibility(View.GONE);
			}

			// Year
			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (yearText != null)
					yearText.setVisibility(View.GONE);
			}

			// Shoutcast
			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (shoutcastText != null)
					shoutcastText.setVisibility(View.GONE);
			}

			// Description
			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					// The scroll is posted so it runs after the new text is laid out, restoring
					// trackInfoScrollY.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (descriptionText != null)
					descriptionText.setVisibility(View.GONE);
			}
		}
		else if (id == 3) {
			AudioItem item = this.gettingTrackItem;
			if (item != null) {
				// Non-live items are read for their metadata: assets through MetadataTask on the
				// packaged file, everything else through RemoteInfoTask on the uri.
				if (!item.type.isLiveStream()) {
					gettingTrackItem = item;
					TrackInfoCallback callback = new TrackInfoCallback(this, item);

					if (item.isAsset()) {
						MetadataTask metadataTask = new MetadataTask(callback);
						trackInfoTask = metadataTask;
						try {
							String name = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The asset path is the playlist folder plus the uri. For example,
							// folder "music" and uri "song.mp3" give "music/song.mp3"; an empty or
							// missing folder gives "song.mp3".
							if (folder == null || "".equals(folder)) {
								folder = name;
							} else {
								folder = folder + "/" + name;
							}
							AssetFileDescriptor fd = getAssets().openFd(folder);
							metadataTask.execute(new AssetFileDescriptor[]{fd});
						}
						catch (IOException e) {
							e.printStackTrace();
							// Unable to extract Metadata
							trackInfoTask = null;
							gettingTrackItem = null;
							if (handler != null)
								handler.post(new TrackInfoFailedRunnable(this, item));
						}
					}
					else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[]{item.uri});
					}
				}
				else {
					// Get status from Shoutcast
					boolean isNewHtml = isNewBadHtml(item.uri);
					if (isNewHtml) {
						gettingTrackItem = item;
						StreamInfoCallback callback = new StreamInfoCallback(this, item);
						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.uri});
					}
					else {
						showTrackInfo(item, StreamInfo.empty());
					}
				}
			}
			else {
				// No pending item means the fields are cleared and the dialog is treated as not
				// showing.
				if (handler != null)
					handler.post(new ClearTrackInfoRunnable(this));
			}
		}
	}

	/**
	 * True for a non-null url different from the last failed one.
	 */
	private boolean isNewBadHtml(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	@Override
	public void onClick(View view)
	{
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Tell the Audio service to start
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent serviceIntent = new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
					// Without a playlist, track index 0 is sent.
					int trackNumber = playlist != null ? playlist.getCurrentIndex() : 0;
					serviceIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", trackNumber);
					serviceIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
					startService(serviceIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				// Tell the Audio service to pause
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(),null,this,audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (id == R.id.stop) {
				// Tell the Audio service to stop
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(),null,this,audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getPreviousAction(),null,this,audioService.getClass());
					startService(serviceIntent);
				}
				else if (playlist != null) {
					// Just set the current track to the previous
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(),null,this,audioService.getClass());
					startService(serviceIntent);
				}
				else if (playlist != null) {
					// Just set the current track to the next
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles shuffle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
				// SEQUENTIAL.
				final Playlist.ShuffleMode currentMode = getPlaylistMode();
				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles repeat OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a missing
				// playlist or mode as OFF.
				final Playlist.RepeatMode currentMode = playlist != null && playlist.repeatMode != null
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (currentMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = false;

		// Handle item selection
		switch (item.getItemId()) {
			case R.id.refresh:
				// The scroll position is saved before the list is rebuilt by the expand.
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				isHandled = true;
				break;
			case R.id.goto_current_track:
				// Go to the current track - not supported in this viewer
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				isHandled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					isHandled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					isHandled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					isHandled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(),null,this,audioService.getClass());
					startService(serviceIntent);
				}
				isHandled = true;
				break;
			case R.id.share:
			{
				// Share the current track
				String text = "";
				// Share text comes from the service's now-playing text when it has a track, with
				// the stream uri appended for remote items; otherwise from the playlist's current
				// item; and if still empty, from the app name.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isRemote()) {
							if (text.length() > 0)
								text += " ";
							text += currentItem.uri;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildListeningText(playlist.getCurrentItem());
				}

				if (text.length() == 0) {
					String source = AppInfo.getAppName(this, appNameId);
					text = getString(R.string.listening_to, source);
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				isHandled = true;
			}
			break;
		}

		if (!isHandled) {
			boolean handled = super.onOptionsItemSelected(item);

			if (!handled)
				return false;
		}

		return true;
	}

	/**
	 * Sets the shuffle mode on both the activity's list and the service's list, and saves it under
	 * PLAYLIST_MODE, which getPlaylistMode reads back on the next load.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String userMessage)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;
		}

		// Save the setting to preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (userMessage != null && userMessage.length() > 0) {
			showToast(userMessage);
		}
	}

	/**
	 * Sends the repeat mode to the service and to the local list, and saves it under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String userMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Save the setting to preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (userMessage != null && userMessage.length() > 0) {
			showToast(userMessage);
		}
	}

	private static String getEventName() {
		// "Radio" lowercased plus "_event" gives "radio_event".
		return ACTIVITY_TYPE.toLowerCase() + "_event";
	}

	/**
	 * Asks the manager to rebuild the list from the four resource arrays and save it afterwards.
	 * The static slot is first seeded with a list holding only the path, modes and id, and the
	 * refresh progress is started.
	 */
	private void expandPlaylist()
	{
		Intent pmIntent = new Intent("com.mivorio.dev665279.app975260.Radio257937.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257937_PlaylistManager.class);

		Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
		pb.path = "Radio257937/radio_playlist_975260_665279_257937";
		pb.source = Playlist.PlaylistSource.AUTOMATIC;
		pb.shuffleMode = getPlaylistMode();
		pb.repeatMode = Playlist.RepeatMode.OFF;
		pb.id = getClass().getName();
		Radio257937_PlaylistManager.setLoadedPlaylist(pb.build());
		pmIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257937_track_files);
		pmIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257937_track_titles);
		pmIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257937_track_descriptions);
		pmIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257937_track_types);
		pmIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", FILENAME);
		pmIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(pmIntent);
		startRefreshAction();
	}

	/**
	 * Creates the adapter on first use or hands it the current list, scrolls back to the saved
	 * row, and then runs a pending autoplay if the service is connected.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257937);
      		recyclerView.setAdapter(adapter);
		}
    	else 
    	{
	      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	      if (adapter != null) 
	      {
	        adapter.setPlaylist(playlist);
	      }
	    }

	      // Load the prior list position
	      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	    if (prefs != null) {
	       // The saved row index defaults to 0 when nothing was saved.
	       int listIndex = prefs.getInt("listIndex", 0);
	       
	    	if (layoutManager != null) 
	    	{
	      		layoutManager.scrollToPosition(listIndex);
	    	}
	    }

		// Without a connected service nothing is consumed, so onServiceConnected can still run the
		// autoplay later.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
					playTrack(autoPlayTrack);
				}
				// The requested track is cleared even when the service was busy, so it is tried
				// only once.
				autoPlayTrack = -1;
			}
			else if (autoPlayFirst) {
				boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
					playTrack(0);
				}
			}
			else {
				// With no autoplay pending there is nothing more to do.
				return;
			}
			autoPlayFirst = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		// The named preferences file holding the shuffle and repeat settings, separate from the
		// activity preferences used for the scroll position.
		return getSharedPreferences("com.mivorio.dev665279.app975260.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Picks the shuffle mode in order: the saved setting, then the current playlist's mode, then
	 * the mode of the service's playlist, and SEQUENTIAL when none of these exists. A saved name
	 * must be a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) {
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}

		// Use whatever was the previous playlist to set the mode
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				        /* Get the shuffle mode of the playlist running in the service */
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void savePlaylist()
	{
		// The list goes through the manager's static slot rather than the intent, so the slot is
		// set before the service is started.
		Intent pmIntent = new Intent("com.mivorio.dev665279.app975260.Radio257937.PlaylistManager.action.SAVE", null, this, Radio257937_PlaylistManager.class);
		pmIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", FILENAME);
		Radio257937_PlaylistManager.setLoadedPlaylist(playlist);
		startService(pmIntent);
	}

	// Shows a progress indicator on the refresh action, or remembers to do so once the action exists
	private void startRefreshAction()
	{
		boolean pending;
		// Expanding the refresh item's action view shows the progress; without the item the
		// request is kept pending for onCreateOptionsMenu.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		}
		else {
			pending = true;
		}
		refreshProgressWhenReady = pending;
	}

	private void stopRefreshAction()
	{
		// Collapses the progress view and also clears any pending request.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshProgressWhenReady = false;
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as a row without a valid adapter position, are ignored.
		if (position < 0)
			return;

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Makes position current, hands the playlist to the service with autoplay off, and sends a
	 * play intent for that index. If the adapter has no item there, it returns after only changing
	 * the index.
	 */
	private void playTrack(int position)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if (item == null)
			return;

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", position);
			startService(serviceIntent);
			// Forgetting the title view makes updatePlaybackUi set the new track's title.
			trackTitleView = null;

			// When not yet bound, the play intent also serves as the bind intent, and
			// onServiceConnected will update the UI.
			if (!playerBound) {
				playerBinding = true;
				bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is stored first, so the text survives in saved state even when the view is
		// not found.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setTimeText(String text)
	{
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * Builds the share text for an item. For example, title "Song", album "A" and year "1999" give
	 * "Song (A, 1999)"; remote items then get their uri appended, and an item without a title uses
	 * its uri alone.
	 */
	private String buildListeningText(AudioItem item)
	{
		String name = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				name = item.title;
				if (hasAlbum || hasArtist || hasYear) {
					name += " (";
					if (hasAlbum) {
						name += album;
						if (hasArtist) {
							name += ", " + artist;
						}
						if (hasYear) {
							name += ", " + year;
						}
					}
					else if (hasArtist) {
						name += artist;
						if (hasYear) {
							name += ", " + year;
						}
					}
					else if (hasYear) {
						name += year;
					}
					name += ")";
				}

				if (item.isRemote()) {
					if (name.length() > 0)
						name += " ";
					name += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0) {
				name = item.uri;
			}
		}

		return getString(R.string.listening_to, name);
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position)
	{
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && hasPhoneService())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationEnabled)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent sendIntent = null;
		int index = item.getItemId();
		if (index != -1)
		{
			switch (item.getGroupId()) {
				case 1:		// Set ringtone menu was clicked
					// Each sound type first needs permission to write system settings, then the
					// storage permission step in setAudioWithPermission.
					if (ringtoneEnabled) {
						if (canWriteSettings())
							setAudioWithPermission(1, index);
						else
							requestWriteSettings(1, index);
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings())
							setAudioWithPermission(2, index);
						else
							requestWriteSettings(2, index);
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings())
							setAudioWithPermission(3, index);
						else
							requestWriteSettings(3, index);
					}
					break;
				case 4: // Share menu was clicked
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String text = buildListeningText(audioItem);

								if (text.length() == 0) {
									String source = AppInfo.getAppName(this, appNameId);
									text = getString(R.string.listening_to, source);
								}

								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
										.show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					if (sendIntent != null)
						startActivity(sendIntent);
					break;
				case 6: // Show track info
				{
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							boolean isLiveStream = audioItem.type.isLiveStream();
							// The item is stored before showDialog(3), because preparing that
							// dialog reads it to start the fetch.
							gettingTrackItem = audioItem;
							showDialog(3);
						}
					}
				}
				break;
				// Cache menu
				case 11: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							int requestCode = RequestCodes.next();
							Playlist cacheServicePlaylist = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
							if (cacheServicePlaylist != null) {
								playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID", cacheServicePlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX", Radio257937_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", title);
							}
							// A fixed list is saved here, as the load intent reads its file.
							if (!playlistExpandable) {
								savePlaylist();
							}
							Intent intent = Radio257937_PlaylistManager.createLoadIntent(this, FILENAME);
							PendingIntent loadIntent = PendingIntent.getService(this, RequestCodes.next(),
									intent, 0);
							playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT", loadIntent);

							PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (autoPlayIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.enqueueDownload(audioItem.uri, false, true, autoPlayIntent);
								} else {
									Intent downloadIntent;

									downloadIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(downloadIntent);
								}
							}
							else {
								// Without a pending play intent, nothing is queued and the user is
								// told the audio service could not start.
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
				// Downloads the item without autoplay, through the bound service or a DOWNLOAD
				// intent.
				case 12: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.uri);
							} else {
								Intent downloadIntent;
								downloadIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
				}
				break;
				case 13: {
					// Cancelling needs the bound cache service; without it nothing happens.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
				case 19: {
					// Deletes the cached copy, through the bound service or a DELETE intent.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent deleteIntent;
								deleteIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
				}
				break;
				// Come from cache service changes
				case 14:
				// Both groups play the chosen row.
				case 15:
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16: {
					Intent pauseIntent;
					// Pause and stop act only when the service is on this list and the row is its
					// current track.
					boolean enabled = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index));
					if (enabled) {
						// Pause it
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
				case 17: {
					boolean enabled = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index));
					if (enabled) {
						// Stop it
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
				case 18: {
					boolean refreshList = false;
					// Rewind it and remove it from the cache
					if (audioService != null && playlist != null) {
						boolean enabled = (playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index));
						if (enabled) {
							// Rewind it
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							refreshList = true;

							if (audioCacheService != null) {
								// Uncache it if you rewind the currently playing item
								audioCacheService.setItemSaved(playlist.getUri(index), false);
							}
						}
						else if (audioCacheService != null) {
							// Go ahead and remove it from the cache
							audioCacheService.setItemSaved(playlist.getUri(index), false);
							refreshList = true;
						}

						if (refreshList) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
				default:
					return super.onContextItemSelected(item);
			}
		}
		else
		{
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Before Android 6.0 the settings permission is granted at install, so no runtime check is
	 * needed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	// Devices without a phone service can't use a ringtone
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as having a phone; only PHONE_TYPE_NONE counts as
		// no phone.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

    /**
     * Request code for the system write-settings screen, kept apart from the permission request
     * codes 1 to 3.
     */
    static final int CONFIRM_WRITE_SETTINGS_REQUEST_CODE = 50;
	/**
	 * Keeps the request pending and asks the user to open the write-settings screen for this app;
	 * the answer comes back in onActivityResult, and a decline or cancel clears the pending pair.
	 */
	private void requestWriteSettings(final int type, final int trackIndex)
	{
		pendingType = type;
		pendingIndex = trackIndex;

		// Prompt for permission
		final String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev665279.app975260"));
						startActivityForResult(intent, CONFIRM_WRITE_SETTINGS_REQUEST_CODE);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}
		};
		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * Needs the storage permission before a sound can be set. Without it a permission request goes
	 * out, after an explanation dialog when the system advises one; the request code is the sound
	 * type, so onRequestPermissionsResult can tell which sound to set. With it, the sound is set
	 * at once and the pending pair cleared.
	 */
	private void setAudioWithPermission(int type, int trackIndex)
	{
		// Backup the type in case activity is destroyed/recreated
		pendingType = type;
		pendingIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// pendingType is the request code here, since the listener runs
								// later and reads the stored type.
								ActivityCompat.requestPermissions(Radio257937.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingType = -1;
						pendingIndex = -1;
					}
				};
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
            }
        }
		else {
			switch (type) {
				case 1:
					setSoundFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSoundFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSoundFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromTrack(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromTrack(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromTrack(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case CONFIRM_WRITE_SETTINGS_REQUEST_CODE:
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingIndex != -1)
						setAudioWithPermission(pendingType, pendingIndex);
				}
				else {
					pendingType = -1;
					pendingIndex = -1;
				}
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the button constant.
		android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();

		dialog.show();
	}

	/**
	 * Checks, in order, that external storage is mounted, that the index gives an item, that the
	 * item is not a live stream, and that ringtones have a phone. Each failure shows a toast and
	 * stops; otherwise SetRingtoneService receives the item, the playlist folder and the sound
	 * type.
	 */
	private void setSoundFromTrack(final int position, final int type)
    {
        String extDirState = Environment.getExternalStorageState();
        boolean result = Environment.MEDIA_MOUNTED.equals(extDirState);
		if (result) {
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
			if (item == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			if (item.type.isLiveStream()) {
				Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
						Toast.LENGTH_LONG)
						.show();
				return;
			}

			boolean hasTelephonyService = hasPhoneService();
			if (!hasTelephonyService && type == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}

			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);
		}
		else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int type)
	{
		int id;
		switch (type)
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
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		return getString(id);
	}

	/**
	 * Shows the service's title, position and play state, but only while the service plays this
	 * list.
	 */
	private void updatePlaybackUi()
	{
			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.hasTrack()) {
						// A track is selected
						// Set the track title
						if (trackTitleView == null) {
							// The title is set only when no title view is cached; playTrack and
							// onStop clear it to force this.
							String title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}

						// Set the seek position
						int seekTo = audioService.getPosition();
						String time = "0:00";
						// A position of -1 shows "0:00"; otherwise TimeFormatter formats it.
						if (seekTo != -1) {
							time = TimeFormatter.format(seekTo);
						}
						setTimeText(time);
						boolean isPlaying = audioService.isPlaying();
						if (isPlaying) {
							if (timeCurrentView != null) {
								// Removing before posting keeps repeated calls from running two
								// once-a-second updates at the same time.
								timeCurrentView.removeCallbacks(progressRunnable);
								timeCurrentView.postDelayed(progressRunnable, 1000);
							}
						}
					} else {
						setTimeText("0:00");
					}
					boolean isPlaying = audioService.isPlaying();
					updatePlayPauseButtons(isPlaying);
				}
			}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// If a playlist is currently running, update its button
		// If another is running, just make sure the play/pause is in "play" mode
		boolean buttonsShowPause = isPlaying && isPlayingThisPlaylist();

		// A button missing since onCreate is looked up again before its visibility is set.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (buttonsShowPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (buttonsShowPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Runs once a second while playing: it copies the service position to the seek bar and time,
	 * and reposts itself only while the service still reports playing. -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null) {
				if (seekBar != null) {
					int seekTo = audioService.getPosition();
					if (seekTo != -1) {
						seekBar.setProgress(seekTo);

						String time = TimeFormatter.format(seekTo);
						setTimeText(time);
					} else {
						seekBar.setProgress(seekTo);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					int seekTo = audioService.getPosition();
					if (seekTo != -1) {
						String time = TimeFormatter.format(seekTo);
						setTimeText(time);
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Clears the fetch state and posts to the handler, which removes the progress dialog, fills
	 * the fields and shows dialog 2. With stream info the title becomes the item title, two line
	 * separators and the song, for example "Station", a blank line, then "Tune"; the status reads
	 * online when status is not 0, followed by listener counts and bitrate.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
	{
		trackInfoTask = null;
		gettingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String shoutcast;
					// null, or the very StreamInfo.empty() object, means there are no stream
					// details, leaving the item title and an empty status.
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						StreamInfo info = streamInfo;

						String currentTitle = info.getSongTitle();
						final String lineSeparator = System.getProperty("line.separator");

						if (currentTitle.length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + currentTitle;
						} else {
							trackInfoTitle = item.title;
						}
						shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
						shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator;
						shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator;
						shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator;
						shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						shoutcast = "";
					}

					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Receives metadata results. It holds the activity weakly so a late result does not keep a
	 * destroyed screen alive, and it posts its UI work to the activity's handler.
	 */
	private static class TrackInfoCallback implements
			com.mivorio.dev665279.app975260.TrackInfoCallback
	{
		private final WeakReference<Radio257937> parent;
		private final AudioItem item;

		public TrackInfoCallback(Radio257937 parent, AudioItem item)
		{
			this.parent = new WeakReference<Radio257937>(parent);
			this.item = item;
		}

		@Override
		public void onError(String code)
		{
			Radio257937 radioActivity = parent.get();
			if (radioActivity == null) return;
			// On error the fetch state is cleared and the dialog shows only the item's title and
			// description.
			radioActivity.trackInfoTask = null;
			radioActivity.gettingTrackItem = null;

			if (radioActivity.handler != null)
				radioActivity.handler.post(new TrackInfoFailedRunnable(radioActivity, item));
		}

		@Override
		public void onInfoReady(StreamInfo result)
		{
			if (result != null) {
				final StreamInfo info = result;

				final Radio257937 radioActivity = parent.get();
				if (radioActivity == null) return;
				radioActivity.trackInfoTask = null;
				radioActivity.gettingTrackItem = null;

				if (radioActivity.handler != null) {
					radioActivity.handler.post(new Runnable() {
						@Override
						public void run() {
							radioActivity.removeDialog(3);

							// Null fields become empty strings so their sections hide; an empty
							// title falls back to the item title.
							String newTrackInfoTitle = info.title;
							String newTrackInfoAlbum = info.album;
							String newTrackInfoArtist = info.artist;
							String newTrackInfoYear = info.year;

							if (newTrackInfoTitle == null || newTrackInfoTitle.length() == 0)
								newTrackInfoTitle = item.title;
							if (newTrackInfoAlbum == null)
								newTrackInfoAlbum = "";
							if (newTrackInfoArtist == null)
								newTrackInfoArtist = "";
							if (newTrackInfoYear == null)
								newTrackInfoYear = "";

							radioActivity.trackInfoTitle = newTrackInfoTitle;
							radioActivity.trackInfoAlbum = newTrackInfoAlbum;
							radioActivity.trackInfoArtist = newTrackInfoArtist;
							radioActivity.trackInfoYear = newTrackInfoYear;
							radioActivity.trackInfoShoutcast = "";
							radioActivity.trackInfoDescription = item.description;
							radioActivity.trackInfoScrollY = 0;

							radioActivity.showingTrackInfo = true;
							radioActivity.showDialog(2);
						}
					});
				}
			}
		}
	}

	/**
	 * Removes the progress dialog and shows dialog 2 with just the item's title and description;
	 * it does nothing once the activity is gone.
	 */
	private static class TrackInfoFailedRunnable implements Runnable
	{
		private final WeakReference<Radio257937> parent;
		private final AudioItem item;

		public TrackInfoFailedRunnable(Radio257937 activity, AudioItem item)
		{
			parent = new WeakReference<Radio257937>(activity);
			this.item = item;
		}

		@Override
		public void run()
		{
			final Radio257937 activity = parent.get();
			if (activity == null)
				return;
			activity.removeDialog(3);
			activity.trackInfoTitle = item.title;
			activity.trackInfoShoutcast = "";
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoDescription = item.description;
			activity.trackInfoScrollY = 0;

			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
	}

	/**
	 * Receives stream status results for live items; on error it records the uri in lastBadHtml,
	 * so the next request for that stream skips the fetch.
	 */
	private static class StreamInfoCallback implements
			com.mivorio.dev665279.app975260.TrackInfoCallback
	{
		private final WeakReference<Radio257937> parent;
		private final AudioItem item;

		public StreamInfoCallback(Radio257937 parent, AudioItem item)
		{
			this.parent = new WeakReference<Radio257937>(parent);
			this.item = item;
		}

		@Override
		public void onError(String code)
		{
			Radio257937 radioActivity = parent.get();
			if (radioActivity == null) return;
			radioActivity.showTrackInfo(item, null);
			radioActivity.lastBadHtml = item.uri;
		}

		@Override
		public void onInfoReady(StreamInfo result)
		{
			if (result != null) {
				StreamInfo info = result;

				Radio257937 radioActivity = parent.get();
				if (radioActivity == null) return;
				radioActivity.showTrackInfo(item, info);
			}
		}
	}

	/**
	 * Empties every info field and marks the dialog as not showing, when dialog 3 was prepared
	 * without an item.
	 */
	private static class ClearTrackInfoRunnable implements Runnable
	{
		private final WeakReference<Radio257937> parent;

		public ClearTrackInfoRunnable(Radio257937 activity)
		{
			parent = new WeakReference<Radio257937>(activity);
		}

		@Override
		public void run()
		{
			final Radio257937 activity = parent.get();
			if (activity == null)
				return;

			activity.trackInfoTitle = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoDescription = "";
			activity.trackInfoScrollY = 0;

			activity.showingTrackInfo = false;
		}
	}

	/**
	 * Empty or null messages show nothing; otherwise the single toast gets the new text and is
	 * shown again.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
}
