/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService by sending it play,
 * pause, stop and skip intents. The list comes from resource arrays or, when expandable, from
 * Radio257903_PlaylistManager through LOAD, EXPAND and SAVE intents, its static current-playlist
 * slot and broadcasts handled by PlaylistManagerReceiver. onStart binds the audio and cache
 * services and registers receivers, and onStop saves an expandable list and undoes them.
 * AudioCacheService runs downloads and keeps track cache state, which CacheSyncTask checks against
 * the files and the player. A pending auto-play fires once, when playlist and service both exist.
 */
package com.mivorio.dev665279.app975260;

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
 * Acts as its own listener. onClick serves the play, pause and stop buttons wired in onCreate, and
 * onItemClick and onCreateTrackMenu serve the PlaylistAdapter, which receives this activity three
 * times when refreshPlaylistView creates it.
 */
public class Radio257903 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
	/**
	 * A negative position returns before playTrack, so setCurrentIndex and the adapter lookup
	 * never receive one from this path. Any other position goes straight to playTrack, which also
	 * hands the playlist to the service.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0) {
			return;
		}
		playTrack(position);
		buildEventName();
		getActivityTitleForAnalytics();
	}


	/**
	 * Each entry uses the row position as its item id and an action constant as its group id, and
	 * onContextItemSelected reads them back in that form. With no item at the position, the header
	 * falls back to a generic title and the track info entry is left out. The ringtone,
	 * notification and alarm flags start false and share starts true. This class makes no other
	 * assignment to these private fields, so as set here the menu offers track info and share.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position)
	{
		if (playlist == null) return;
		if (!playlist.isValidIndex(position)) return;
		AudioItem item = playlist.getItem(position);
		if (null != item) {
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXTMENUGROUP_TRACKINFO, position, 0, com.mivorio.dev665279.app975260.R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(com.mivorio.dev665279.app975260.R.string.audio_context_menu_title);
		}
		// Setting a ringtone also needs a phone. hasPhoneService is false only when the telephony
		// manager reports no phone type.
		if (ringtoneEnabled && hasPhoneService()) {
			menu.add(CONTEXTMENUGROUP_RINGTONE, position, 0, com.mivorio.dev665279.app975260.R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(CONTEXTMENUGROUP_NOTIFICATION_SOUND, position, 0, com.mivorio.dev665279.app975260.R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(CONTEXTMENUGROUP_ALARM_SOUND, position, 0, com.mivorio.dev665279.app975260.R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(CONTEXTMENUGROUP_SHARE, position, 0, com.mivorio.dev665279.app975260.R.string.audio_context_menu_share);
		}
	}


	/**
	 * Returns the listening_to string formatted with a track description. When there is a title,
	 * the non-empty artist, album and year are added in brackets, joined by commas. For example,
	 * title Song, artist A, no album and year 1999 give Song (A, 1999). A remote item then gets a
	 * space and its uri. Without a title the uri alone is used. With neither, or with a null item,
	 * an empty string is formatted in.
	 */
	private String describeTrack(AudioItem item)
	{
		String text = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			String title = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;

			boolean bartist = (artist != null && artist.length() > 0);
			boolean balbum = (album != null && album.length() > 0);
			boolean byear = (year != null && year.length() > 0);

			String extra = "";
			if (bartist || balbum || byear) {
				extra += " (";
				if (bartist) {
					extra += artist;
					if (balbum) extra += ", " + album;
					if (byear) extra += ", " + year;
				} else if (balbum) {
					extra += album;
					if (byear) extra += ", " + year;
				} else if (byear) {
					extra += year;
				}
				extra += ")";
			}
			title += extra;
			if (item.isRemote()) {
				if (title.length() > 0) text = title + " "; else text = title;
				text += item.uri;
			} else {
				text = title;
			}
		} else if (item != null && item.uri != null && item.uri.length() > 0) {
			text = item.uri;
		}
		text = getString(com.mivorio.dev665279.app975260.R.string.listening_to, text);
		return text;
	}


	// Return String which is only used to identify this activity in analytics
	@Override
	protected String getActivityTitleForAnalytics()
	{
		// Reads the activity title resource, the same string id that onCreate sets as the toolbar
		// title.
		return getString(com.mivorio.dev665279.app975260.R.string.Radio257903_activity_title);
	}


	// Return String which is only used to identify this activity in analytics
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}


	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				com.mivorio.dev665279.app975260.R.array.activity_000_classes);
	}


	@Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}


	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	@Override
	protected void setContentView() {
		// audio_main must contain the music_controls stub, the recycler list and the
		// contentAdLayout banner, because onCreate looks each of them up by id.
		setContentView(com.mivorio.dev665279.app975260.R.layout.audio_main);
	}


	@Override
	protected boolean getHandleCustomWindowColor() { return false; }


	@Override
	protected boolean isDetailActivity() { return false; }


	// Context menu groups
	private static final int CONTEXTMENUGROUP_TRACKINFO = 6;
	/**
	 * The values must stay distinct because onContextItemSelected switches on the group id. Two
	 * equal constants would give duplicate case labels, which does not compile.
	 */
	private static final int CONTEXTMENUGROUP_RINGTONE = 1;
	private static final int CONTEXTMENUGROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXTMENUGROUP_ALARM_SOUND = 3;
	private static final int CONTEXTMENUGROUP_SHARE = 4;
	private static final int CONTEXTMENUGROUP_DOWNLOAD = 11;
	private static final int CONTEXTMENUGROUP_DOWNLOADONLY = 12;
	private static final int CONTEXTMENUGROUP_CANCELDOWNLOAD = 13;
	private static final int CONTEXTMENUGROUP_PLAY = 14;
	private static final int CONTEXTMENUGROUP_PLAYFROMBEGINNING = 15;
	private static final int CONTEXTMENUGROUP_PAUSE = 16;
	private static final int CONTEXTMENUGROUP_STOP = 17;
	private static final int CONTEXTMENUGROUP_CLEARPROGRESS = 18;
	private static final int CONTEXTMENUGROUP_DELETEDOWNLOAD = 19;
	// Permission requests
	private static final int REQUESTCODE_NONE = -1;
	/**
	 * These codes go to requestPermissions, come back in onRequestPermissionsResult, and are also
	 * kept in permissionRequestCode. onActivityResult recognises the settings round trip by
	 * REQUESTCODE_WRITE_SETTINGS. REQUESTCODE_NONE marks that no request is pending.
	 */
	private static final int REQUESTCODE_FILESAVE_RINGTONE = 1;
	private static final int REQUESTCODE_FILESAVE_NOTIFICATION_SOUND = 2;
	private static final int REQUESTCODE_FILESAVE_ALARM_SOUND = 3;
	private static final int REQUESTCODE_WRITE_SETTINGS = 50;
	// Dialogs
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids passed to showDialog. onCreateDialog builds the info dialog or a progress dialog for
	 * them. Each time one is shown, onPrepareDialog either fills the info dialog or starts the
	 * lookup for the progress dialog.
	 */
	private static final int EDITDIALOG_GET_TRACK_INFO = 3;

	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable asks it.
	 */
	private static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();

	// State
	int appNameId = -1;
	/**
	 * A ringtone-type request that waits on a dialog, the settings screen or the permission
	 * prompt. Every cancel, refusal or completion resets the pair to REQUESTCODE_NONE and -1.
	 * onActivityResult resumes the request only when both values are set.
	 */
	private int permissionRequestCode = REQUESTCODE_NONE;
	private int permissionItemIndex = -1;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * Created on first use and then reused, so a new message replaces the text of the toast on
	 * screen instead of queueing another toast.
	 */
	private Toast toast = null;

	// Title bar
	private int toolbarTextColor = 0xdfffffff;
	/**
	 * Both start at the same ARGB value. applyToolbarColor replaces them; the control color takes
	 * the theme's accent when a toolbar theme resolves.
	 */
	private int toolbarControlColor = 0xdfffffff;

	/**
	 * Set in onServiceConnected and cleared on disconnect or in onStop. playTrack and onStart test
	 * it together with bindRequested so that they do not bind twice.
	 */
	private boolean playerBound = false; // Audio playback service
	/**
	 * Covers the time between bindService and onServiceConnected, when playerBound is still
	 * false.
	 */
	private boolean bindRequested = false;
	/**
	 * Gates for the context menu entries and their handlers. Each handler checks its flag again,
	 * so an action whose flag is false does not run even from a menu already open.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
	 */
	private boolean shareActionVisible = true;

	/**
	 * True from the cache connection's onServiceConnected until its disconnect or onStop.
	 * PLAYLIST_LOADED starts a cache check only while it is true.
	 */
	private boolean cacheBound; // Audio cache service

	// Toggled to make the time text blink
	private boolean blinkVisible = false;
	/**
	 * Created with the no-argument constructor while the activity is built, so posted runnables
	 * run on that thread's looper. showTrackInfo and onPrepareDialog use it to defer dialog work.
	 */
	private final Handler uiHandler = new Handler();


	/**
	 * Receives the bound AudioService, then reconciles this activity's playlist with the service's
	 * playlist and runs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries the service through serviceRef. The checks below allow for get()
			// returning null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			playerBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				// The blink normally starts on a Paused broadcast. This line covers a service that
				// was already paused before the binding.
				startBlinkTimer();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// If the service already holds a non-empty copy of the same list, its instance
					// replaces ours, so the index and state follow the service. If the service has
					// no list or an empty one, ours is handed over. A different non-empty list in
					// the service is left in place.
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
				// A track requested in the launch intent wins over autoPlayOnStart. Both are
				// cleared so a later reconnect does not start playback again.
				// As in refreshPlaylistView, playback starts only when the service is stopped, or
				// paused on another list.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
					// Returning here skips the autoPlayOnStart check, so one launch plays either
					// the requested track or track 0, never both.
					return;
				}
				if (autoPlayOnStart) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// bindRequested stays true, so onStart does not bind a second time while the system
			// re-establishes this connection.
			playerBound = false;
		}
	};


	/**
	 * Points the cache service at audio_cache.dat, asks it to load Radio257903_cache.dat, and then
	 * starts a cache check against the playlist. startCacheSync also replaces any check still
	 * running from an earlier connection.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio257903_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// cacheLoader is dropped together with the binding.
			cacheBound = false;
			cacheLoader = null;
		}
	};


	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text == null || text.length() == 0) return;
		if (null == toast) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (null == toast) return;
		toast.setText(text);
		toast.show();
	}


	/**
	 * Before Android M, WRITE_SETTINGS is granted at install time, so the answer there is true.
	 * From M on, Settings.System.canWrite reads the user's switch for this app.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A color of -1 means use the toolbar theme's text color; if the theme attribute resolves to
	 * 0, the previous toolbarTextColor is kept. The control color then takes the theme's accent,
	 * with the text color as fallback. The play, pause and stop icons and the title and time text
	 * are tinted with toolbarTextColor.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.resolveAttribute(this, com.mivorio.dev665279.app975260.R.attr.toolbar_theme);
			if (themeId != 0) {
				toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			toolbarTextColor = color;
		}
		toolbarControlColor = toolbarTextColor;
		int themeId = ThemeUtils.resolveAttribute(this, com.mivorio.dev665279.app975260.R.attr.toolbar_theme);
		if (themeId != 0) {
			toolbarControlColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), toolbarTextColor);
		}
		ImageView view = (ImageView)findViewById(com.mivorio.dev665279.app975260.R.id.play);
		if (view != null) {
			view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(com.mivorio.dev665279.app975260.R.id.pause);
		if (view != null) {
			view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(com.mivorio.dev665279.app975260.R.id.track_title);
		if (textView != null) {
			textView.setTextColor(toolbarTextColor);
		}
		textView = (TextView)findViewById(com.mivorio.dev665279.app975260.R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarTextColor);
		}
		view = (ImageView)findViewById(com.mivorio.dev665279.app975260.R.id.stop);
		if (view != null) {
			view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}


	/**
	 * The last title bar color other than -1; it paints the music_controls bar.
	 */
	private int toolbarColor;


	/**
	 * A title bar color of -1 leaves the bar background as it is. The text color goes to
	 * applyToolbarColor whether or not it is -1.
	 */
	@Override
	protected void onToolbarSwatchReady(int titleBarColor, int titleBarTextColor)
	{
		if (titleBarColor != -1) {
			toolbarColor = titleBarColor;

			LinearLayout layout = (LinearLayout)findViewById(com.mivorio.dev665279.app975260.R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(titleBarTextColor);
	}


	/**
	 * Inflated in onCreateDialog. prepareTrackInfoView reads it, and onSaveInstanceState reads the
	 * dialog's scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * The info dialog's text and scroll offset. onSaveInstanceState saves them and onCreate
	 * restores them, so the dialog shows the same text after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; non-null means a lookup is running. onCreate treats a
	 * saved item as a dialog to restore.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup task. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A uri for which no stream info is fetched: onPrepareDialog opens the dialog with empty
	 * stream info when the item's uri equals it. volatile makes a write from another thread
	 * visible to the main-thread check.
	 */
	volatile String lastBadHtml;

	/**
	 * Whether the list comes from the playlist manager. onCreate decides it from the track type
	 * and file arrays, and it is kept across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Plays track 0 once both the playlist and the service exist. It is set only for a fresh
	 * launch that did not come from a notification, and cleared once used.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Set when the system asks to retain a non-configuration instance; onPause clears it.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * A spinner requested while refreshMenuItem was still null. onCreateOptionsMenu starts it once
	 * the item exists.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh menu item in the menu; true for an expandable list.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog should be on screen. The dialog's OK and cancel handlers clear
	 * it.
	 */
	boolean showingTrackInfo;
	/**
	 * The list shown. Manager broadcasts replace it, and it is adopted from the service when the
	 * two lists match.
	 */
	private Playlist playlist;
	private CacheLoader cacheLoader;
	private SeekBar seekBar;
	private TextView currentTimeView; // current plus duration
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;


	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * At most one check is kept; startCacheSync and onStop cancel the previous one.
	 */
	private CacheSyncTask cacheSyncTask;


	/**
	 * Lower-cases the fixed prefix and appends _event, which gives radio_event.
	 */
	private static String buildEventName() {
		return "Radio".toLowerCase() + "_event";
	}


	/**
	 * The manager reads the playlist set here, so it must be set before startService. The expanded
	 * list is saved to Radio257903_playlist.json. The spinner runs until PLAYLIST_EXPANDED or an
	 * expansion error.
	 */
	private void startPlaylistExpansion()
	{
		Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257903.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio257903_PlaylistManager.class);
		// The builder carries the path, id, shuffle and repeat settings. The id is this class's
		// name, the same id that the resource-built list in onCreate gets.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio257903/radio_playlist_975260_665279_257903";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		// Shuffle mode comes from getPlaylistMode, so a stored preference takes precedence over
		// the current list's mode.
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio257903_PlaylistManager.setCurrentPlaylist(builder.build());
		// The four resource arrays give the tracks' files, titles, descriptions and types. The
		// intent also names the file and sets SAVE_AFTER_EXPANDING.
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID",
				com.mivorio.dev665279.app975260.R.array.Radio257903_track_files);
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID",
				com.mivorio.dev665279.app975260.R.array.Radio257903_track_titles);
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				com.mivorio.dev665279.app975260.R.array.Radio257903_track_descriptions);
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				com.mivorio.dev665279.app975260.R.array.Radio257903_track_types);
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257903_playlist.json");
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// If the menu is not built yet, the spinner is only marked as pending.
		startRefreshAnimation();
	}


	/**
	 * Creates the adapter on first use; later calls swap in the current playlist. It then scrolls
	 * to the row saved by savePlaybackState, which is 0 when none was saved. A pending auto-play
	 * runs only when the service is stopped, or is paused on a different list. The flags are
	 * cleared either way, so a request fires at most once.
	 */
	private void refreshPlaylistView()
	{
		// Nothing happens until onCreate has found the list view.
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			// The adapter gets this activity as its context and as both its click and menu
			// listener, with audio_list_row_radio257903 as the row layout.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.mivorio.dev665279.app975260.R.layout.audio_list_row_radio257903));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (null != prefs) {
			// The scroll row is read from the activity's own preferences, where savePlaybackState
			// writes it.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Both must exist. If the service has not connected yet, onServiceConnected runs the same
		// auto-play logic later.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist current = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(current);
				boolean isStopped = (audioService.isStopped());
				boolean isPaused = (audioService.isPaused());
				// If the service is paused on this same list, it is left as it is. If it is
				// stopped, or paused on another list, the track starts.
				if (isStopped || (isPaused && ! samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayOnStart = false;
			} else if (autoPlayOnStart) {
				Playlist current = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(current);
				boolean isStopped = (audioService.isStopped());
				boolean isPaused = (audioService.isPaused());
				if (isStopped || (isPaused && ! samePlaylist)) {
					playTrack(0);
				}
				autoPlayOnStart = false;
			}
		}
	}


	/**
	 * A named preferences file holds PLAYLIST_MODE and REPEAT_MODE, separate from the per-activity
	 * file used for the list position.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.mivorio.dev665279.app975260.AudioActivity", MODE_PRIVATE);
	}


	/**
	 * Precedence is the stored PLAYLIST_MODE, then the current playlist's mode, then the service's
	 * mode, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		String modeName = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (modeName != null) mode = Playlist.ShuffleMode.valueOf(modeName);
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	// Called from onPause() and before refreshing the playlist

	private void savePlaybackState()
	{
		// Without a layout manager nothing is saved, not even the playback fields.
		if (layoutManager == null) return;
		int listIndex;
		// The first fully visible row. When no row is fully visible, for example in an empty list,
		// the call returns -1, which is stored as 0.
		listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1) listIndex = 0;
		// Save listIndex in shared preferences
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (null == prefs) return;
		SharedPreferences.Editor ed = prefs.edit();
		if (null == ed) return;
		ed.putInt("listIndex", listIndex);
		if (null != playlist) {
			// The playlist's state name and current index are stored next to the scroll row.
			ed.putString("playerState", playlist.playbackState.name());
			ed.putInt("currentTrack", playlist.getCurrentIndex());
		}
		// commit writes synchronously, so the values are on disk before onPause returns.
		ed.commit();
	}


	// Returns true if the current playlist in Audio activity is also being held in the audio playback service

	private boolean isPlayingThisPlaylist()
	{
		// False when either side is missing; otherwise isSameAs decides.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}


	/**
	 * Remembers the request, then asks for confirmation. OK opens the system screen for changing
	 * settings for this package, and the answer comes back to onActivityResult under
	 * REQUESTCODE_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsAccess(final int requestCode, int itemIndex)
	{
		permissionRequestCode = requestCode;
		permissionItemIndex = itemIndex;
		showConfirmDialog(getString(com.mivorio.dev665279.app975260.R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@TargetApi(Build.VERSION_CODES.M)
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev665279.app975260"));
								startActivityForResult(intent, REQUESTCODE_WRITE_SETTINGS);
								break;
							}
							// default falls into the negative case, so any other button also drops
							// the request.
							default:
							case DialogInterface.BUTTON_NEGATIVE: {
								// Clear the current request
								permissionRequestCode = REQUESTCODE_NONE;
								permissionItemIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Clear the current request
						permissionRequestCode = REQUESTCODE_NONE;
						permissionItemIndex = -1;
					}
				});
	}

	/**
	 * Counts a device as having phone service unless the telephony manager reports
	 * PHONE_TYPE_NONE. A missing manager also counts as having service.
	 */
	private boolean hasPhoneService()
	{
		boolean hasService = false;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (null == telephonyManager || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			hasService = true;
		}
		return hasService;
	}


	/**
	 * Stores the request first, because the dialog and permission callbacks read
	 * permissionRequestCode and permissionItemIndex.
	 */
	private void setAudioWithPermission(int requestCode, int itemIndex)
	{
		boolean requested = false;
		permissionRequestCode = requestCode;
		permissionItemIndex = itemIndex;
		// Check for the file save permission first
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// If a rationale is due, the explanation dialog appears first and the prompt follows
			// only on OK. Otherwise the prompt opens straight away. In both cases the action waits
			// for onRequestPermissionsResult.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				requested = true;
				// Explain first; the permission is requested once the user confirms
				showConfirmDialog(getString(com.mivorio.dev665279.app975260.R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Radio257903.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									}
									default:
									case DialogInterface.BUTTON_NEGATIVE: {
										// Clear the current request
										permissionRequestCode = REQUESTCODE_NONE;
										permissionItemIndex = -1;
										break;
									}
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Clear the current request
								permissionRequestCode = REQUESTCODE_NONE;
								permissionItemIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission
				requested = true;
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}

		}
		// Permission already granted
		if (!requested) {
			switch (requestCode) {
				case REQUESTCODE_FILESAVE_RINGTONE:
					setAsRingtoneType(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUESTCODE_FILESAVE_NOTIFICATION_SOUND:
					setAsRingtoneType(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUESTCODE_FILESAVE_ALARM_SOUND:
					setAsRingtoneType(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = REQUESTCODE_NONE;
			permissionItemIndex = -1;
		}
	}

	/**
	 * The same listener serves both OK and Cancel and tells them apart by the button constant. A
	 * cancel, such as the back key, goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}


	/**
	 * The pause button shows only while playing and only when the service holds this list;
	 * otherwise the play button shows. The buttons are looked up lazily if onCreate did not find
	 * them.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Show pause button only for the current playlist
		boolean okPlaying = (isPlaying && isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.mivorio.dev665279.app975260.R.id.play);
		}
		if (playButton != null) {
			if (okPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.mivorio.dev665279.app975260.R.id.pause);
		}
		if (pauseButton != null) {
			if (okPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * service's cache path.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}


	// Checks the cache records of the playlist's items against the files on disk, in place of a
	// check that is still running
	private void startCacheSync()
	{
		if (cacheSyncTask != null) {
			// cancel(true) may interrupt the background thread. The loops in CacheSyncTask also
			// stop at their next isCancelled check.
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// The activity is set before execute because doInBackground reads its fields.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}


	/**
	 * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
	 */
	private boolean isNewBadHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}


	/**
	 * Stream info that is null or is the StreamInfo.empty() instance leaves only the item title
	 * and an empty status block. Otherwise a non-empty song title goes under the item title after
	 * two line separators, for example Station, a blank line, then Song. The status block then
	 * lists the online state, listeners, peak, maximum and bitrate, one per line. Artist, album
	 * and year are cleared, so prepareTrackInfoView hides their rows.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo info)
	{
		String shoutcastText;
		if (info != null && info != StreamInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(info.status != 0 ? com.mivorio.dev665279.app975260.R.string.metadata_status_online
							: com.mivorio.dev665279.app975260.R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(com.mivorio.dev665279.app975260.R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
					.append(getString(com.mivorio.dev665279.app975260.R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(lineSeparator)
					.append(getString(com.mivorio.dev665279.app975260.R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(lineSeparator)
					.append(getString(com.mivorio.dev665279.app975260.R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}


	/**
	 * Clears the lookup state at once, then posts the dialog work to uiHandler, so it runs on the
	 * main thread after the caller returns. The progress dialog is removed before the info dialog
	 * is shown with a fresh scroll offset of 0.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(EDITDIALOG_GET_TRACK_INFO);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}


	// Keeps the selection of the playlist held by the audio service when it is replaced
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Both callers have already assigned newPlaylist to playlist. If the service's list
		// neither matches it nor is the same list, nothing changes and the service keeps its own
		// list.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.ensureInitialized();
				if (!oldPlaylist.matches(playlist)) {
					if (!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The old index is kept if it still points at the item the service is playing.
					// Otherwise the item is looked up in the new list, first as an item and then
					// by uri. A null item or no match leaves -1, and an invalid index is not
					// applied.
					int currentIndex = oldPlaylist.getCurrentIndex();
					if (-1 == currentIndex || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						// If the indexes don't match find the track in the new list
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentIndex = newPlaylist.indexOf(item);
							if (-1 == currentIndex) {
								currentIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The service's playback state is copied onto the new list before the service
				// takes it.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the row position, as set in onCreateTrackMenu. An id of -1 belongs to
		// another menu and goes to super.
		int position = item.getItemId();
		if (position == -1) return super.onContextItemSelected(item);
		Intent intent = null;
		// Group ids without a case here go to super. Every handled group returns true, even when
		// it did nothing.
		switch (item.getGroupId()) {
			default: return super.onContextItemSelected(item);
			case CONTEXTMENUGROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Live streams and items that cannot be downloaded are ignored.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Download a file and start playback once it is available
						int autoPlayRequest = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String trackTitle = audioItem.title;

						// Set up to start the audio service to play the downloaded track
						Intent playIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX", Radio257903_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", trackTitle);
						}
						// A fixed list is saved here, as the load intent reads its file.
						if (!playlistExpandable) {
							savePlaylist();
						}
						// The play intent also carries a PendingIntent that asks the playlist
						// manager to load Radio257903_playlist.json.
						Intent loadIntent = Radio257903_PlaylistManager.createLoadIntent(this, "Radio257903_playlist.json");
						PendingIntent loadPendingIntent = PendingIntent.getService(this,
								RequestCodes.next(), loadIntent, 0);
						playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

						PendingIntent playPendingIntent = PendingIntent.getService(this,
								autoPlayRequest, playIntent, 0);
						if (playPendingIntent != null) {
							// With a bound cache service the download is queued directly.
							// Otherwise a DOWNLOAD intent starts the service with the uri, the
							// autoplay flag and the play PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(audioItem.uri, false, true, playPendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
							buildEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, com.mivorio.dev665279.app975260.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case CONTEXTMENUGROUP_DOWNLOADONLY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case CONTEXTMENUGROUP_CANCELDOWNLOAD:
				// Cancelling needs the bound service; this case has no intent fallback.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case CONTEXTMENUGROUP_DELETEDOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			case CONTEXTMENUGROUP_CLEARPROGRESS:
				if (audioService != null && playlist != null) {
					// When the row is the service's current item on this list, the service
					// position is reset and the stored progress is set to 0. For any other row
					// only the stored progress is cleared, and only with a bound cache service;
					// without one the list is not redrawn.
					boolean okToSetPosition = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
					if (okToSetPosition) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						// Clear the queue
						audioService.resetPosition();
						if (audioCacheService != null) {
							// Remove progress for this item
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
						}
					} else {
						// Just clear progress for this item
						if (audioCacheService != null) {
							// Remove progress for this item
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
							okToSetPosition = true;
						}
					}
					if (okToSetPosition) {
						// Update the current rows immediately
						RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
						if (recyclerAdapter != null) {
							recyclerAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case CONTEXTMENUGROUP_PLAY:
			case CONTEXTMENUGROUP_PLAYFROMBEGINNING:
				// Both entries start the track through playTrack.
				playTrack(position);
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			case CONTEXTMENUGROUP_PAUSE:
				if (audioService != null && playlist != null) {
					// Pause and stop act only on the row the service is playing from this list;
					// other rows are ignored.
					boolean okToSetPosition = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
					if (okToSetPosition) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						// Post the pause action
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case CONTEXTMENUGROUP_STOP:
				if (audioService != null && playlist != null) {
					boolean okToSetPosition = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
					if (okToSetPosition) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						// Post the stop action
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			case CONTEXTMENUGROUP_TRACKINFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// The item is stored before showDialog because onPrepareDialog reads
						// trackInfoItem to start the lookup.
						trackInfoItem = audioItem;
						showDialog(EDITDIALOG_GET_TRACK_INFO);
					}
				}
				break;
			case CONTEXTMENUGROUP_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					// Sound entries need WRITE_SETTINGS first. With it, setAudioWithPermission
					// moves on to the storage permission; without it, the settings screen is
					// requested.
					if (canWriteSettings()) {
						setAudioWithPermission(REQUESTCODE_FILESAVE_NOTIFICATION_SOUND, position);
					} else {
						requestWriteSettingsAccess(REQUESTCODE_FILESAVE_NOTIFICATION_SOUND, position);
					}
				}
				break;
			case CONTEXTMENUGROUP_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setAudioWithPermission(REQUESTCODE_FILESAVE_RINGTONE, position);
					} else {
						requestWriteSettingsAccess(REQUESTCODE_FILESAVE_RINGTONE, position);
					}
				}
				break;
			case CONTEXTMENUGROUP_ALARM_SOUND:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setAudioWithPermission(REQUESTCODE_FILESAVE_ALARM_SOUND, position);
					} else {
						requestWriteSettingsAccess(REQUESTCODE_FILESAVE_ALARM_SOUND, position);
					}
				}
				break;
			case CONTEXTMENUGROUP_SHARE:
				if (shareEnabled) {
					if (playlist != null) {
						String text;
						AudioItem audioItem = playlist.getItem(position);
						if (null != audioItem) {
							text = describeTrack(audioItem);
							// An empty description falls back to the app name formatted into
							// listening_to.
							if (text.length() == 0) {
								String appName = AppInfo.getAppName(this, appNameId);
								text = getString(com.mivorio.dev665279.app975260.R.string.listening_to, appName);
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, com.mivorio.dev665279.app975260.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, com.mivorio.dev665279.app975260.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					// intent stays null when an error toast was shown, so no share sheet opens.
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
		}
		return true;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		// Resumes the stored sound request only if settings access was granted and a request is
		// still pending; a refusal drops it. Other request codes just go to super.
		if (requestCode == REQUESTCODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (REQUESTCODE_NONE != permissionRequestCode && -1 != permissionItemIndex) {
					setAudioWithPermission(permissionRequestCode, permissionItemIndex);
				}
			} else {
				// Clear the current request
				permissionRequestCode = REQUESTCODE_NONE;
				permissionItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	@Override
	public void onClick(View view)
	{
		if (null == view) return;
		int viewId = view.getId();
		Intent intent;

		if (viewId == com.mivorio.dev665279.app975260.R.id.play) {
			// Play hands this list to the service and starts the list's current index, or 0 when
			// there is no list. Without a bound service the button does nothing.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				// Post the play action
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackNumber = (null != playlist) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", trackNumber);
				intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
				startService(intent);
				buildEventName();
				getActivityTitleForAnalytics();
			}

		} else if (view.getId() == com.mivorio.dev665279.app975260.R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}

		} else if (view.getId() == com.mivorio.dev665279.app975260.R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (view.getId() == com.mivorio.dev665279.app975260.R.id.prev) {
			// While the service plays this list, skipping is left to the service. Otherwise only
			// the local index moves, and the rows are redrawn to show it.
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				// Go to previous and refresh list view to show new index
				playlist.previous();
				RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
				if (recyclerAdapter != null) {
					recyclerAdapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, com.mivorio.dev665279.app975260.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (view.getId() == com.mivorio.dev665279.app975260.R.id.next) {
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				// Go to next and refresh list view to show new index
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
				if (recyclerAdapter != null) {
					recyclerAdapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, com.mivorio.dev665279.app975260.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (view.getId() == com.mivorio.dev665279.app975260.R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL counts as on, so a tap turns it off.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(com.mivorio.dev665279.app975260.R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(com.mivorio.dev665279.app975260.R.string.audio_shuffle_is_off));
			}
		} else if (view.getId() == com.mivorio.dev665279.app975260.R.id.indicator_repeat) {
			// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing list or
			// mode counts as OFF.
			Playlist.RepeatMode newRepeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (newRepeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(com.mivorio.dev665279.app975260.R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(com.mivorio.dev665279.app975260.R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(com.mivorio.dev665279.app975260.R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}


	/**
	 * The time view is found lazily on first use. If the layout lacks it, nothing is shown.
	 */
	private void setTimeText(String text)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(com.mivorio.dev665279.app975260.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}


	/**
	 * Reschedules itself every 1000 ms only while the service is playing, so it stops by itself on
	 * pause or stop. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int timeInMilliseconds = audioService.getPosition();
					if (-1 != timeInMilliseconds) {
						seekBar.setProgress(timeInMilliseconds);
						setTimeText(TimeFormatter.format(timeInMilliseconds));
					} else {
						seekBar.setProgress(timeInMilliseconds);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// It reschedules on whichever view exists, the seek bar or the time view.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int timeInMilliseconds = audioService.getPosition();
					if (-1 != timeInMilliseconds) {
						setTimeText(TimeFormatter.format(timeInMilliseconds));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};


	/**
	 * The index is set before the adapter lookup. If there is no item at the index, or no service
	 * yet, the call ends without sending anything.
	 */
	private void playTrack(int trackNumber)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(trackNumber);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = null;
		if (null != adapter) item = ((PlaylistAdapter) adapter).getItem(trackNumber);
		if (null == item) return;
		if (null == audioService) return;
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", trackNumber);
		startService(intent);
		// updatePlaybackUi writes the title only while trackTitleView is null, so clearing it here
		// makes the next update fetch the now-playing text again.
		trackTitleView = null; // when playback state changes to Playing it's reset
		// If the service is not bound, the play intent is also used to bind, and updatePlaybackUi
		// then runs in onServiceConnected. bindRequested stops onStart from binding again.
		if (!playerBound) {
			bindRequested = true;
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		} else {
			updatePlaybackUi();
		}
	}


	private void setTrackTitle(String status)
	{
		// statusText keeps the last text so that it can be saved and compared with no_track even
		// while no title view exists.
		statusText = status;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(com.mivorio.dev665279.app975260.R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}


	/**
	 * Does nothing unless the service is bound and holds this list. With a track, it shows the
	 * position (0:00 for -1) and restarts the once-a-second updater while playing. Without a
	 * track, the time shows 0:00.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null) {
			// Only show playback status for this playlist. If this playlist is not saved in audioService this will be false
			boolean isThisPlaylist = isPlayingThisPlaylist();
			if (isThisPlaylist) {
				boolean hasTrack = audioService.hasTrack();
				if (hasTrack) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int timeInMilliseconds = audioService.getPosition();
					if (-1 != timeInMilliseconds) {
						setTimeText(TimeFormatter.format(timeInMilliseconds));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						if (currentTimeView != null) {
							// Removing the updater before posting it keeps at most one updater
							// queued on the view.
							currentTimeView.removeCallbacks(progressUpdater);
							currentTimeView.postDelayed(progressUpdater, 1000);
						}
					}

				} else {
					setTimeText("0:00");
				}
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}


	/**
	 * Sets the seek bar to 0 and the time to 0:00, finding the seek bar lazily.
	 */
	private void resetProgress()
	{
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(com.mivorio.dev665279.app975260.R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a recreation that retains an instance; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	/**
	 * -1 means no track was requested. It is set only from a fresh launch intent and cleared once
	 * tried.
	 */
	private int autoPlayTrack = -1;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The broadcast manager must exist before onStart registers receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(com.mivorio.dev665279.app975260.R.string.Radio257903_activity_title);

		ViewStub stub;

		// The controls stub is replaced by radio_controls. If inflation returns null, the stub is
		// hidden.
		stub = (ViewStub) findViewById(com.mivorio.dev665279.app975260.R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(com.mivorio.dev665279.app975260.R.layout.radio_controls);
			// The inflated view keeps the id given in radio_controls.
			stub.setInflatedId(View.NO_ID);
			View mainView = stub.inflate();
			if (mainView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.mivorio.dev665279.app975260.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.mivorio.dev665279.app975260.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(com.mivorio.dev665279.app975260.R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(com.mivorio.dev665279.app975260.R.id.recycler);
		// A fixed size lets the list skip measuring itself again when rows change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the app name id as not yet read.
		if (appNameId == -1) appNameId = AppInfo.getAppNameId(this);

		// True when the track info dialog is shown or being fetched
		boolean restoringTrackInfo = false;
		// A saved state restores the dialog and status fields. restoringTrackInfo is set when the
		// dialog was open or a lookup was pending.
		if (null != savedInstanceState) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (null != trackInfoItem) restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Find out whether activity was invoked from a notification
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (null != intent) {
			// A recreation ignores AutoPlayTrack, so rotating the device does not restart
			// playback.
			autoPlayTrack = (null == savedInstanceState) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Do not start playback when restoring or when launched from a notification
		autoPlayOnStart = ((null != savedInstanceState) ? false : true) && !fromNotification;
		// If the manager is already loading or expanding, no new load starts, and the receiver
		// registered in onStart handles the result. A fresh launch decides expandability here,
		// while a recreation keeps the saved flag. The spinner starts only for an expansion.
		if (Radio257903_PlaylistManager.isLoadingOrExpanding(this)) {
			// Start the spinner here if it's expanding
			if (null == savedInstanceState) {
				playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev665279.app975260.R.array.Radio257903_track_types, com.mivorio.dev665279.app975260.R.array.Radio257903_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio257903_PlaylistManager.isExpanding(this)) startRefreshAnimation();
		} else {
			playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev665279.app975260.R.array.Radio257903_track_types, com.mivorio.dev665279.app975260.R.array.Radio257903_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours. loadPlaylist passes it to the manager as
				// MAX_AGE_MILLISECS.
				long maxAgeMillis = 86400000L;
				// Turn off playlist expiry if showing track info
				if (showingTrackInfo || restoringTrackInfo) maxAgeMillis = 0L;
				loadPlaylist(maxAgeMillis);
			} else {
				// A fixed list is built from the four resource arrays with the same path and id as
				// for expansion, and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio257903/radio_playlist_975260_665279_257903";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, com.mivorio.dev665279.app975260.R.array.Radio257903_track_files,
						com.mivorio.dev665279.app975260.R.array.Radio257903_track_titles, com.mivorio.dev665279.app975260.R.array.Radio257903_track_descriptions,
						com.mivorio.dev665279.app975260.R.array.Radio257903_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();

				refreshPlaylistView();
			}
		}

		// The hardware volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout bannerLayout = (LinearLayout) findViewById(com.mivorio.dev665279.app975260.R.id.contentAdLayout);
		AdManager.loadBanner(this, bannerLayout);

		// The rotation is cached at creation; it stays -1 if no display was returned.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (null != display) {
			// Cache the display orientation
			displayRotation = display.getRotation();
		}

		// Applies the theme's toolbar text color to the controls once they exist.
		applyToolbarColor(-1);
	}


	private int displayRotation = -1;


	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Inflated without a parent. The view is kept so prepareTrackInfoView and
				// onSaveInstanceState can reach it.
				trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev665279.app975260.R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(com.mivorio.dev665279.app975260.R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			case EDITDIALOG_GET_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(com.mivorio.dev665279.app975260.R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the lookup, forgets the item, and removes
				// the dialog so that the next showDialog builds a new one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(EDITDIALOG_GET_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}


	/**
	 * Fills the track info dialog's views from the trackInfo fields. The artist, album, year,
	 * shoutcast and description sections are each shown only when their text is non-empty.
	 */
	void prepareTrackInfoView()
	{
		if (trackInfoView == null) return;
		TextView titleView = (TextView) trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.title_text);
		if (titleView != null) {
			// An empty or null title shows track_has_no_title.
			titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
					: getString(com.mivorio.dev665279.app975260.R.string.track_has_no_title));
		}
		View artistHeading = trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.artist_heading);
		View artistLine = trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.artist_line);
		TextView artistText = (TextView) trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.artist_text);
		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
			if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
			if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
			if (artistText != null) {
				artistText.setText(trackInfoArtist);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null) artistHeading.setVisibility(View.GONE);
			if (artistLine != null) artistLine.setVisibility(View.GONE);
			if (artistText != null) artistText.setVisibility(View.GONE);
		}
		View albumHeading = trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.album_heading);
		View albumLine = trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.album_line);
		TextView albumText = (TextView) trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.album_text);
		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
			if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
			if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
			if (albumText != null) {
				albumText.setText(trackInfoAlbum);
				albumText.setVisibility(View.VISIBLE);
			}
		} else {
			if (albumHeading != null) albumHeading.setVisibility(View.GONE);
			if (albumLine != null) albumLine.setVisibility(View.GONE);
			if (albumText != null) albumText.setVisibility(View.GONE);
		}
		View yearHeading = trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.year_heading);
		View yearLine = trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.year_line);
		TextView yearText = (TextView) trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.year_text);
		if (trackInfoYear != null && trackInfoYear.length() > 0) {
			if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
			if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
			if (yearText != null) {
				yearText.setText(trackInfoYear);
				yearText.setVisibility(View.VISIBLE);
			}
		} else {
			if (yearHeading != null) yearHeading.setVisibility(View.GONE);
			if (yearLine != null) yearLine.setVisibility(View.GONE);
			if (yearText != null) yearText.setVisibility(View.GONE);
		}
		View shoutcastHeading = trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.shoutcast_heading);
		View shoutcastLine = trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.shoutcast_line);
		TextView shoutcastText = (TextView) trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.shoutcast_text);
		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
			if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
			if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
			if (shoutcastText != null) {
				shoutcastText.setText(trackInfoShoutcast);
				shoutcastText.setVisibility(View.VISIBLE);
			}
		} else {
			if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
			if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
			if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
		}
		View descriptionHeading = trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.description_heading);
		View descriptionLine = trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.description_line);
		TextView descriptionText = (TextView) trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.description_text);
		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
			if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
			if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
			if (descriptionText != null) {
				descriptionText.setText(trackInfoDescription);
				descriptionText.setVisibility(View.VISIBLE);
				final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.scrollview);
				if (scrollView != null) {
					// Restore the scroll position once the layout is done
					scrollView.post(new Runnable() {
						@Override
						public final void run() {
							scrollView.scrollTo(0, trackInfoScrollY);
						}
					});
				}
				return;
			}
		} else {
			if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
			if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
			if (descriptionText != null) descriptionText.setVisibility(View.GONE);
		}
	}


	/**
	 * The lookup is over: the task and the item are forgotten.
	 */
	void clearTrackInfoState()
	{
		trackInfoTask = null;
		trackInfoItem = null;
	}


	/**
	 * The info dialog opens scrolled to the top.
	 */
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Runs every time a dialog is shown: the info dialog is refreshed from the fields, and the
		// progress dialog starts a lookup for trackInfoItem.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				prepareTrackInfoView();
			}
		} else if (id == EDITDIALOG_GET_TRACK_INFO) {
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				// Live streams use StreamInfoTask unless their uri equals lastBadHtml. Assets are
				// read from the app's assets with MetadataTask. Any other item goes to
				// RemoteInfoTask with its uri.
				if (audioItem.type.isLiveStream()) {
					// Use lastBadHtml to determine if the task needs to be run
					if (isNewBadHtml(audioItem.uri)) {
						trackInfoItem = audioItem;
						TrackInfoCallback listener = new Radio257903StreamInfoCallback(this, audioItem);
						StreamInfoTask task = new StreamInfoTask(listener);
						// The task is kept in trackInfoTask so that cancelling the dialog or
						// destroying the activity can stop it.
						trackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
						return;
					}
					// The uri equals lastBadHtml, so the dialog opens without stream info.
					showTrackInfo(audioItem, StreamInfo.empty());
					return;
				}
				trackInfoItem = audioItem;
				TrackInfoCallback tagListener = new Radio257903TrackInfoCallback(this, audioItem);
				if (audioItem.isAsset()) {
					MetadataTask assetTask = new MetadataTask(tagListener);
					trackInfoTask = assetTask;
					try {
						String fileName = audioItem.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						// The asset path gets the playlist's folder as a prefix when one is set.
						// For example, folder "audio" and file "a.mp3" open "audio/a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						// openFd throws IOException when the asset cannot be opened. The lookup
						// state is then cleared and Radio257903ShowTrackInfoRunnable is posted
						// instead.
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Radio257903ShowTrackInfoRunnable(this, audioItem));
						}
						return;
					}
				}
				RemoteInfoTask urlTask = new RemoteInfoTask(tagListener);
				trackInfoTask = urlTask;
				urlTask.execute(new String[]{audioItem.uri});
				return;
			}
			// With no item to look up, the progress dialog is removed and the failure shown on a later
			// main-loop turn, after this prepare call returns.
			if (uiHandler != null) {
				uiHandler.post(new Radio257903TrackInfoErrorRunnable(this));
			}
		}
	}


	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(com.mivorio.dev665279.app975260.R.id.contentAdLayout));
	}


	@Override
	protected void onDestroy()
	{
		// The lookup is cancelled and the service reference dropped. The blink timer stops, so it
		// no longer toggles the time view.
		if (null != trackInfoTask) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		stopBlinkTimer();
		super.onDestroy();
	}


	@Override
	protected void onPause()
	{
		super.onPause();
		// Saving in onPause stores the list position before the activity can be stopped or its
		// process ended.
		savePlaybackState();
		retainingInstance = false;
	}


	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable list is checked again on return. An EXPANDED status triggers a new
		// expansion and SAVED a load with a 24-hour limit; other statuses leave the list as it is.
		if (playlistExpandable) {
			AdManager.refresh();
			// Check what state the playlist is in
			PlaylistStatus status = Radio257903_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpansion();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = 86400000L;
				loadPlaylist(maxAgeMillis);
			}
		}
	}


	/**
	 * PlaylistManagerReceiver takes PLAYLIST_LOADED as the new list and PLAYLIST_NOT_LOADED as the
	 * cue to expand.
	 */
	private void loadPlaylist(long loadExpiryMillis) {
		Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257903.PlaylistManager.action.LOAD", null,
				this, Radio257903_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257903_playlist.json");
		// Set how old the current playlist can be
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", loadExpiryMillis);
		startService(intent);
	}


	@Override
	protected void onResume()
	{
		super.onResume();
	}


	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Call superclass to save any view hierarchy
		super.onSaveInstanceState(savedInstanceState);

		// Stored only when set, because onCreate treats a present item as a lookup to resume.
		if (null != trackInfoItem) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog now. When the dialog is not showing, no
		// offset is written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(com.mivorio.dev665279.app975260.R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	protected void onUserLeaveHint() {}


	@Override
	protected void onStart() {
		super.onStart();
		// Get the player mode
		playerMode = PodcastPreferences.getPlayerType(this);
		// bindRequested prevents a second bind while one is pending. BIND_AUTO_CREATE creates the
		// service if needed, and the START action and player type 3 travel in the bind intent.
		if (!playerBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev665279.app975260.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered once per start and dropped in onStop. Its filter
		// lists the actions its onReceive tests.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev665279.app975260.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev665279.app975260.Radio257903.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev665279.app975260.Radio257903.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev665279.app975260.Radio257903.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev665279.app975260.Radio257903.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev665279.app975260.Radio257903.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// Refreshes with any service reference kept from before. The full update follows in
		// onServiceConnected.
		updatePlaybackUi();
	}


	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is saved on stop unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio257903_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (null != cacheSyncTask) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Both flags are cleared on unbind, so the next onStart binds again.
		if (playerBound) {
			unbindService(playerConnection);
			playerBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		// Always clear seekbar as new one created. Should be OK to null out trackTitleView in case
		// it is inflated again later. Don't clear status view
		trackTitleView = null;
		seekBar = null;

		// A running spinner is collapsed, and startProgressWhenReady is cleared too.
		stopRefreshAnimation();
	}


	/**
	 * Each tick flips the time view between visible and invisible. Ticks before the view exists do
	 * nothing.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = ! blinkVisible;
			}
		}});


	/**
	 * Needs the time view. The view is made visible when blinking starts.
	 */
	private void startBlinkTimer()
	{
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Stopping always leaves the time visible, whatever phase the blink was in.
	 */
	private void stopBlinkTimer()
	{
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * The current list goes into the manager's static slot before the SAVE intent is sent, since
	 * the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257903.PlaylistManager.action.SAVE", null,
				this, Radio257903_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257903_playlist.json");
		Radio257903_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Refresh saves the list position first and then expands again, which shows the
			// spinner.
			case com.mivorio.dev665279.app975260.R.id.refresh:
				// Save the current list position
				savePlaybackState();
				// Start playlist expansion
				startPlaylistExpansion();
				buildEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case com.mivorio.dev665279.app975260.R.id.goto_current_track:
				Toast.makeText(this, com.mivorio.dev665279.app975260.R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case com.mivorio.dev665279.app975260.R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case com.mivorio.dev665279.app975260.R.id.share:
				String text = "";
				String trackName;
				// The share text comes from the service's now-playing text when it has a track,
				// skipping the no_track placeholder and adding the uri of a remote item. Otherwise
				// it comes from describeTrack of the list's current item. An empty result falls
				// back to the app name.
				if (audioService != null && audioService.hasTrack()) {
					trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(com.mivorio.dev665279.app975260.R.string.no_track))) {
						text = getString(com.mivorio.dev665279.app975260.R.string.listening_to, trackName);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (text.length() > 0) text += " ";
						text += audioItem.uri;
					}
				} else if (playlist != null && -1 != playlist.getCurrentIndex()) {
					text = describeTrack(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					String appName = AppInfo.getAppName(this, appNameId);
					text = getString(com.mivorio.dev665279.app975260.R.string.listening_to, appName);
				}
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			// The shuffle items leave handled false, so they also reach
			// super.onOptionsItemSelected.
			case com.mivorio.dev665279.app975260.R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case com.mivorio.dev665279.app975260.R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case com.mivorio.dev665279.app975260.R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case com.mivorio.dev665279.app975260.R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case com.mivorio.dev665279.app975260.R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			default:
				break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		} else {
			return true;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.mivorio.dev665279.app975260.R.menu.radio_list_options_menu, menu);
		if (!shareActionVisible) {
			menu.removeItem(com.mivorio.dev665279.app975260.R.id.share);
		} else {
			MenuItem item = menu.findItem(com.mivorio.dev665279.app975260.R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(com.mivorio.dev665279.app975260.R.drawable.ic_share_black_24dp);
				}
			}
		}
		// The refresh item stays only for an expandable list. A spinner requested before the menu
		// existed starts here.
		if (! needRefreshAction) {
			refreshMenuItem = null;
			menu.removeItem(com.mivorio.dev665279.app975260.R.id.refresh);
		} else {
			refreshMenuItem = menu.findItem(com.mivorio.dev665279.app975260.R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults) {
		// The stored item index is used because the result does not carry the row. Both stored
		// values are cleared afterwards, whatever the result.
		switch (requestCode) {
			case REQUESTCODE_FILESAVE_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUESTCODE_FILESAVE_NOTIFICATION_SOUND:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUESTCODE_FILESAVE_ALARM_SOUND:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(permissionItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Clear the current request
		permissionRequestCode = REQUESTCODE_NONE;
		permissionItemIndex = -1;
	}


	private void setAsRingtoneType(int itemIndex, int ringtoneType)
	{
		// Checks run in order: mounted external storage, a playlist, a valid index, not a live
		// stream, and phone service for the ringtone type. The first failure shows a toast.
		// Otherwise SetRingtoneService receives the item, the list's folder and the type.
		String externalStorageState = Environment.getExternalStorageState();
		boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState);
		if (externalStorageAvailable) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (null != audioItem) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(com.mivorio.dev665279.app975260.R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (! hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, com.mivorio.dev665279.app975260.R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", audioItem);
						ringtoneIntent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(ringtoneIntent);
					}
				} else {
					Toast.makeText(this, com.mivorio.dev665279.app975260.R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, com.mivorio.dev665279.app975260.R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(com.mivorio.dev665279.app975260.R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}


	private String getRingtoneTypeName(int ringtoneType)
	{
		String name;
		switch (ringtoneType) {
			// Only the three RingtoneManager types used in this class have names; any other value
			// throws IllegalArgumentException.
			default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			case RingtoneManager.TYPE_ALARM: name = getString(com.mivorio.dev665279.app975260.R.string.alarm_sound); break;
			case RingtoneManager.TYPE_NOTIFICATION: name = getString(com.mivorio.dev665279.app975260.R.string.notification_sound); break;
			case RingtoneManager.TYPE_RINGTONE: name = getString(com.mivorio.dev665279.app975260.R.string.ringtone); break;
		}
		return name;
	}


	/**
	 * Registered in onStart for RINGTONE_SET and ERROR through the LocalBroadcastManager, so it
	 * hears only broadcasts sent inside this process.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else
			if ("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR".equals(action)) {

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


	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are dropped unless the service holds this list.
			if (!isPlayingThisPlaylist()) {
				// Ignore any broadcast for other playlists
				return;
			} else if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
				intent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);
				// valueOf throws if STATE carries a name that is not a PlaybackState.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch (state) {
					// Preparing shows the now-playing text and the pause button and zeroes the
					// time. Stopped resets the progress and blanks the title unless it shows
					// no_track. Playing runs the full update. Paused shows the play button and
					// starts blinking.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinkTimer();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinkTimer();
						// Update status text
						if (statusText != null && !statusText.equals(getString(com.mivorio.dev665279.app975260.R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinkTimer();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinkTimer();
						break;
					default:
						break;
				}
				// The rows are redrawn after each state change so that they show the new state.
				RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
				if (recyclerAdapter != null) {
					recyclerAdapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int timeInMilliseconds = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
					seekBar.setProgress(timeInMilliseconds);
					setTimeText(TimeFormatter.format(timeInMilliseconds));
				} else {
					int timeInMilliseconds = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(timeInMilliseconds));
				}
			} else if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text shows no_track. Non-empty text is blanked while the service is
				// stopped and the title holds something other than no_track, which matches what
				// the Stopped case leaves.
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");
				if (null == nowPlayingText || nowPlayingText.length() == 0) {
					nowPlayingText = getString(com.mivorio.dev665279.app975260.R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(com.mivorio.dev665279.app975260.R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);

			} else if ("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
				// A null error message leaves the title unchanged.
				if (null != errorMessage) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}


	// FEATURE: Playlist

	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// Applies the mode to the service and to the list, and stores REPEAT_MODE. The toast
		// appears only for a non-empty message, so the menu items pass null.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (null != prefs) {
			SharedPreferences.Editor ed = prefs.edit();
			if (null != ed) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		if (null != message && message.length() > 0) {
			showToast(message);
		}
	}


	/**
	 * Sets the mode on this list and on the service's list, which may be the same object. It also
	 * stores PLAYLIST_MODE, which getPlaylistMode reads first.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (null != prefs) {
			SharedPreferences.Editor ed = prefs.edit();
			if (null != ed) {
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}
		if (null != message && message.length() > 0) {
			showToast(message);
		}
	}


	/**
	 * Expands the refresh item's action view. When there is no item yet, startProgressWhenReady
	 * records the request; otherwise it is cleared.
	 */
	private void startRefreshAnimation()
	{
		boolean runNext = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			// Start once the refresh menu item exists
			runNext = true;
		}
		startProgressWhenReady = runNext;
	}


	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}


	/**
	 * Turns the manager's broadcasts into a new playlist field, a new expansion, or a stopped
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev665279.app975260.Radio257903.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service's list with the
				// old one. It is true when the service has no list or holds the list being
				// replaced.
				boolean updateServicePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio257903_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// The loaded list's repeat mode is reset to OFF, and its shuffle mode comes
					// from getPlaylistMode.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service's selection is carried over before the view is rebuilt and any
					// pending auto-play is tried.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (cacheBound) {
						startCacheSync();
					}
					// The loaded list is saved back through the manager.
					savePlaylist();
					if (updateServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinkTimer();
					}
				}
			} else if ("com.mivorio.dev665279.app975260.Radio257903.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Without a saved list to load, the list is expanded from the resource arrays
				// instead.
				startPlaylistExpansion();
			} else if ("com.mivorio.dev665279.app975260.Radio257903.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateServicePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio257903_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (updateServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops whether or not a list came back.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev665279.app975260.Radio257903.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev665279.app975260.Radio257903.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// Only an expansion error stops the spinner; save and load errors change
					// nothing. An unknown STATUS name makes valueOf throw.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}


	// Brings the cache states of the playlist items in line with the files and the player
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * The task reads the activity's playlist and services through this field on an AsyncTask
		 * background thread. Each loop step checks isCancelled, so replacing or stopping the task
		 * ends the loop early.
		 */
		Radio257903 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			// changed is set whenever a cache record is written, so onPostExecute redraws only
			// after an update.
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// For another list, currentItem is AudioItem.empty(). isCurrent is used only
					// together with isThisPlaylist, so that placeholder never marks a row as
					// current.
					AudioItem currentItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String location = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.isTracked(location)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(location);
								// A downloaded entry loses its flag when its file is gone.
								if (cacheItem.saved) {
									if (!activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemSaved(location, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemSaved(location, true);
									} else {
										activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading only when NetworkState allows it.
								// Live streams and non-downloadable items are never fetched.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isThisPlaylist || !isCurrent)) {
									activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item takes the service's state: STREAMING or PLAYING
							// while playing, PAUSED when paused. A stopped service leaves the
							// record alone.
							if (isThisPlaylist && isCurrent) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(location, newState);
								changed = true;
							}
						}
					}
				} else {
					// With no audio service only the file check runs; player states and queued
					// downloads are not touched.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String location = item.uri;
							if (activity.audioCacheService.isTracked(location)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(location);
								if (cacheItem.saved) {
									if (activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemSaved(location, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemSaved(location, true);
									} else {
										activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		/**
		 * A cancelled task does nothing more, and onPostExecute is not called for it.
		 */
		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Runs on the main thread. The redraw happens only if the task was not cancelled and
			// something changed.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
