/*
 * Shows a radio playlist in a RecyclerView and drives playback by sending action intents to a
 * bound AudioService, while a bound AudioCacheService tracks downloaded copies of tracks. The
 * playlist is either built at once from resource arrays or, when it is expandable, loaded and
 * expanded by the Radio257943_PlaylistManager service, which reports back through local broadcasts
 * that replace the playlist and hand it to the audio service. onStart binds both services and
 * registers the receivers, and onStop saves the playlist, cancels the cache check, unbinds and
 * unregisters, so each binding and registration is paired. Track details use managed dialogs: a
 * progress dialog starts a background fetch, and its callback fills the track* fields that the
 * info dialog shows. Setting a ringtone, notification or alarm sound first needs the
 * write-settings permission and then the storage permission, and the pending fields carry the
 * chosen track across both steps.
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
import android.widget.AdapterView;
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
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for PlaylistAdapter rows.
 */
public class Radio257943
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
    private static boolean enabledFlag = true;
    /**
     * One helper is shared by every instance of the class; isParentReachable uses it to decide
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * -1 means not yet resolved; onCreate looks the id up once, and both share paths use it for
     * their fallback text when a track gives no text.
     */
    int appNameId = -1;

    /**
     * Read and flipped by the blink runnable, so the elapsed-time view alternates between visible
     * and invisible on each tick while playback is paused.
     */
    private boolean timeVisible = false;
    /**
     * Holds the cache check that is running, if any; startCacheSync cancels it before starting a
     * new one, and onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it only when the field is null, and onStop unregisters it and nulls the field,
     * which keeps registration and unregistration paired.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set in onCreateOptionsMenu only when the refresh action is kept. While it is null,
     * startRefreshAnimation records the request in startProgressWhenReady instead of expanding the
     * action view.
     */
    private MenuItem refreshItem;

    /**
     * True when the playlist can be expanded from the network. It decides whether the refresh menu
     * item stays, and it is saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Chooses between building the playlist from resources at once and going through the playlist
     * manager. onStop and onRestart act only when it is true, and the play-after-download action
     * saves the playlist file only when it is false.
     */
    private boolean playlistExpandable;
    /**
     * These flags gate both the context-menu entries added in onCreateTrackMenu and the matching
     * handlers in onContextItemSelected, so an entry is added and handled under the same
     * condition.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the action bar or removed
     * from the menu.
     */
    private boolean showShareItem = true;

    /**
     * Inflated once in onCreateDialog, then filled in by onPrepareDialog and read again by
     * onSaveInstanceState to capture the scroll offset of the info dialog.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog is meant to be open. The OK button and cancelling clear it;
     * it is saved and restored so the dialog comes back after a rotation.
     */
    boolean showingTrackInfo;
    /**
     * Set when the framework asks for a retained non-configuration instance, and cleared again in
     * the next onPause.
     */
    private boolean retainingInstance;

    //region ListActivity

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Create the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257943_activity_title);

        // Hook up the play/pause/stop buttons
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is absent when the layout has no such id or when it has already been inflated,
        // so the controls setup is skipped in that case.
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // The inflated controls keep the ids from radio_controls, so the play, pause and stop
            // lookups below find them.
            musicControlsStub.setInflatedId(View.NO_ID);

            android.view.View embeddedControls = musicControlsStub.inflate();
            if (embeddedControls == null)
            {
                // When inflation yields no view, the stub is hidden so no empty space is reserved
                // for the controls.
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only when the field is still null and gets this activity as its
        // click listener, so onClick dispatches on the view id. A missing button is simply
        // skipped.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The layout set by setContentView must contain R.id.recycler, because the next line
        // dereferences the result without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not change its own size, so it can skip
        // relayout of itself when items change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name id as not yet resolved.
        if (appNameId == -1)
        {
            // AppInfo maps this activity to the string resource of its app name; the result is
            // cached in the field for the share fallbacks.
            appNameId = AppInfo.getAppNameId(this);
        }

        // Becomes true when the dialog was open or a fetch was in progress before the restart; it
        // then switches the playlist load to a zero timeout.
        boolean loadingTrackInfo = false;

        // The keys read here must match those written in onSaveInstanceState; a missing key gives
        // null, false or the stated default.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            loadingTrackInfo = showingTrackInfo;
            // Restores the URL that isNewHtml compares against, so a stream whose details were
            // already seen is not fetched again.
            lastHtml = savedInstanceState.getString("LastBad7Html");

            // A non-null item means a track-info fetch was running when the activity was
            // destroyed, so it counts as loading track info.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                loadingTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");

            // Defaults to 0 because onSaveInstanceState writes the offset only while the dialog is
            // showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Puts the last title text back into the now-playing view, which keeps an error
                // message or status across a rotation.
                setTitleText(statusText);
            }

            // Restores a refresh animation that was requested before the options menu existed;
            // onCreateOptionsMenu starts it once the menu item is available.
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        // Intent extras are read only on a fresh launch; after a restart, the autoplay choices
        // from the first launch are not applied again.
        if (intent != null && savedInstanceState == null)
        {
            // -1 means no track was requested; otherwise refreshList or onServiceConnected plays
            // this index once and then resets it to -1.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Startup autoplay of track 0 is allowed only on a fresh launch that did not come from the
        // notification; opening from the notification leaves the current playback alone.
        startupAutoPlay = savedInstanceState == null && !fromNotification;

        // When the manager is already loading or expanding, for example after a rotation, no
        // second request is sent, and the playlist arrives through PlaylistManagerReceiver.
        if (!Radio257943_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Creating a new playlist
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio257943_track_types,
                    R.array.Radio257943_track_files);

            // An expandable playlist is not built here; loadPlaylist asks the manager for the
            // saved file, and the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
            // broadcast.
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Use a one day timeout unless track info is being restored
                long timeout = 0;
                if (!showingTrackInfo && !loadingTrackInfo)
                {
                    // 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, passed as the maximum age of
                    // the saved playlist file; 0 is passed instead while a track-info dialog is
                    // being restored.
                    timeout = 86400000;     // One day
                }

                loadPlaylist(timeout);
            }
            else
            {
                // build the playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same path and id are used by expandPlaylist, so the built playlist and the
                // expanded one carry the same identity.
                builder.path = "Radio257943/radio_playlist_975260_665279_257943";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                        R.array.Radio257943_track_files,
                        R.array.Radio257943_track_titles,
                        R.array.Radio257943_track_descriptions,
                        R.array.Radio257943_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The shuffle mode comes from the stored preference first (see getPlaylistMode),
                // so the user's last choice survives restarts; repeat always starts OFF.
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();

                // Creates or updates the adapter, restores the scroll position and runs any
                // pending autoplay, which needs audioService to be bound already.
                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Only update the flags
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio257943_track_types,
                        R.array.Radio257943_track_files);
                // On a fresh launch while the manager is busy, only the flags are recomputed;
                // after a restart they came from the saved state instead.
                needRefreshAction = playlistExpandable;
            }

            if (Radio257943_PlaylistManager.isExpanding(this))
            {
                // The animation stops when a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING
                // status arrives.
                startRefreshAnimation();      // It will be automatically stopped when we get a broadcast
            }
        }

        // Turn on volume slider for music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad view
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the starting rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // The rotation is recorded here when the display is available; it stays -1 otherwise.
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the text color from the toolbar theme;
        // onToolbarSwatchReady calls it again later with the real color.
        applyToolbarColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is shown, the item is pinned to the action bar with a share icon; otherwise
        // it is removed so no share entry appears.
        if (showShareItem)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Add the refresh function if necessary
        if (needRefreshAction)
        {
            // Kept so startRefreshAnimation and stopRefreshAnimation can expand and collapse its
            // action view later.
            refreshItem = menu.findItem(R.id.refresh);

            // Start the progress if it was requested before the menu existed
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // The field is cleared as well as the item removed, so later animation calls do not
            // touch an item that is no longer in the menu.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // The repeat items are consumed only when a playlist exists; without one they fall through
        // to super. The shuffle items fall through too, so super's result is returned after the
        // mode is set.
        switch (item.getItemId())
        {
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                return true;

            case R.id.refresh:
            {
                // The list position is saved before the expand request so the list can be scrolled
                // back after the new playlist arrives.
                savePlaylistState();
                // Starts a fresh expansion through the playlist manager and turns on the refresh
                // animation.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            
            case R.id.share:
            {
                // The text is built from the service when it has a track: its now-playing text,
                // plus the item URI for a remote item. Otherwise it comes from the playlist's
                // current item, and if both give nothing it falls back to the app name.
                String shareText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // The service's placeholder text for no track is not shared as if it were a
                    // real title.
                    if (nowPlayingText != null &&
                            nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }

                    // Add the podcast URL
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null)
                    {
                        if (nowPlayingItem.isRemote())  // Podcast?
                        {
                            // A space is added only when there is already text, so a remote item
                            // with no now-playing text shares just its URI.
                            if (shareText.length() > 0)
                            {
                                shareText += " ";
                            }
                            shareText += nowPlayingItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                // ACTION_SEND with text/plain lets the system offer every app that accepts shared
                // text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                return true;
            }
                
            case R.id.stop:
                if (audioService != null)
                {
                    // Stopping goes through startService with the service's own stop action
                    // instead of a direct call, like the other playback controls here.
                    Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svc);
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //endregion ListActivity

    //region Activity

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent, as setView attaches it to the dialog; the field keeps
                // it so onPrepareDialog can fill it each time the dialog is shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // Clearing the flag on OK or cancel keeps
                                        // onSaveInstanceState from reopening the dialog after a
                                        // rotation.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
                break;
            }

            case DIALOG_PROGRESS:
            {
                // Indeterminate, since the fetch reports no progress. Cancelling it stops the
                // running task and drops pendingItem so no info dialog opens later.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            if (infoTask != null)
                            {
                                infoTask.cancel(true);
                                infoTask = null;

                                pendingItem = null;

                                // removeDialog discards the managed dialog, so the next showDialog
                                // builds a new one and onPrepareDialog starts a new fetch.
                                removeDialog(DIALOG_PROGRESS);
                            }
                        }
                    });
                dialog = progressDialog;
                break;
            }

            default:
            {
                // Dialog ids not handled here go to the base activity, which returns null for ids
                // it does not know.
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dlg)
    {
        super.onPrepareDialog(id, dlg);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // The fields are filled only while the dialog is meant to show; a dialog restored
                // without that state is left as it is.
                if (!showingTrackInfo || trackInfoView == null)
                {
                    break;
                }

                TextView tv;
                View line;
                View heading;

                tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                {
                    // An empty or null title shows a placeholder instead of a blank line.
                    tv.setText((trackTitle != null && trackTitle.length() > 0) ?
                            trackTitle : getString(R.string.track_has_no_title));
                }

                // Each optional section has a heading, a divider line and a text view, all shown
                // together when the value is non-empty and all set to GONE otherwise. Artist,
                // album, year, stream details and description repeat this pattern.
                heading = (View)trackInfoView.findViewById(R.id.artist_heading);
                line = (View)trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                heading = (View)trackInfoView.findViewById(R.id.album_heading);
                line = (View)trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                heading = (View)trackInfoView.findViewById(R.id.year_heading);
                line = (View)trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                // This section shows the status, listener and bitrate lines that setTrackInfo
                // builds for live streams; other tracks set it to an empty string, which hides it.
                heading = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
                line = (View)trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                heading = (View)trackInfoView.findViewById(R.id.description_heading);
                line = (View)trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Restore the scroll position after the layout is complete
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }});
                        }
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                break;
            }

            case DIALOG_PROGRESS:
            {
                // Copied to a final local so the callbacks below capture this item even if
                // pendingItem changes later.
                final AudioItem item = pendingItem;
                if (item == null)
                {
                    // The removal is posted instead of done here because the framework is still
                    // showing this dialog when onPrepareDialog runs.
                    if (handler != null)
                    {
                        handler.post(
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALOG_PROGRESS);
                                }
                            });
                    }
                    break;
                }

                // Live streams fetch server details with StreamInfoTask. On error, onInfoReady is
                // called with empty info, so a failed fetch still opens the dialog with just the
                // title and description.
                if (item.type.isLiveStream())
                {
                    // A fetch starts only when the URL differs from lastHtml; for the same URL the
                    // dialog opens at once with empty stream info.
                    if (isNewHtml(item.uri))
                    {
                        pendingItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback()
                        {
                            @Override
                            public void onInfoReady(StreamInfo info)
                            {
                                showTrackInfoDialog(item, info);
                            }

                            @Override
                            public void onError(String error)
                            {
                                onInfoReady(StreamInfo.empty());
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        infoTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                    else
                    {
                        // We've already got the info
                        showTrackInfoDialog(item, StreamInfo.empty());
                    }
                }
                else
                {
                    // Other tracks read their tags. The callback clears the task state and then
                    // posts the UI work, because onInfoReady may be reached from the task's
                    // callback path, and the handler was created on the main thread with the
                    // activity.
                    pendingItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback()
                    {
                        @Override
                        public void onError(String error)
                        {
                            onInfoReady(StreamInfo.empty());
                        }

                        @Override
                        public void onInfoReady(final StreamInfo info)
                        {
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_PROGRESS);

                                            // The tag title wins when it is non-empty; otherwise
                                            // the playlist title is used. The stream-details field
                                            // is set empty so that section stays hidden for these
                                            // tracks.
                                            trackTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
                                            trackAlbum = info.album;
                                            trackArtist = info.artist;
                                            trackYear = info.year;
                                            trackShoutcast = "";
                                            trackDescription = item.description;

                                            // A newly fetched dialog always starts scrolled to the
                                            // top; only a restored dialog reuses the saved offset.
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                            }
                        }
                    };

                    // Bundled assets are opened by descriptor. When the playlist has a folder, it
                    // is prefixed: folder "music" with uri "a.mp3" opens "music/a.mp3".
                    if (item.isAsset())
                    {
                        MetadataTask metadataTask = new MetadataTask(callback);
                        infoTask = metadataTask;
                        try
                        {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                fileName = folder + "/" + fileName;
                            }
                            // openFd throws IOException when the asset is missing or stored
                            // compressed; the catch below then shows the dialog without metadata.
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            metadataTask.execute(afd);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            infoTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // With null info, setTrackInfo takes its fallback
                                            // branch, so the dialog shows only the playlist title
                                            // and description.
                                            showTrackInfoDialog(item, null);
                                        }
                                    });
                            }
                        }
                    }
                    else
                    {
                        // Any other source goes to RemoteInfoTask with the item URI, and reports
                        // back through the same callback.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        infoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }

                break;
            }
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), come from rows that are no
        // longer bound and are ignored.
        if (position < 0)
        {
            return;
        }

        // playTrack makes this the playlist's current index and sends a play intent to the
        // service; it sends nothing while the service is not yet bound.
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position)
    {
        // Each entry uses its action as the group id and the row position as the item id;
        // onContextItemSelected decodes them in that same way.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                menu.add(MENU_ITEM_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add the ringtone option if necessary
            if (ringtoneEnabled && isPhoneAvailable())
            {
                menu.add(MENU_ITEM_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            // Add the notification sound option if necessary
            if (notificationEnabled)
            {
                menu.add(MENU_ITEM_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            // Add the alarm sound option if necessary
            if (alarmEnabled)
            {
                menu.add(MENU_ITEM_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(MENU_ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();
        // Playing hands this playlist to the service and starts the current index, or 0 when there
        // is no playlist. Player type 3 is set both on the service and in the intent, as in the
        // other play paths here.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                svc.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                svc.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                startService(svc);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // When the service plays this playlist, it moves to the previous track itself;
            // otherwise only the local cursor moves and the list is redrawn so the highlighted row
            // follows.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                // MANUAL tells the playlist the advance was asked for by the user, not caused by a
                // track ending.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The toggle reads the effective mode, stored preference first, so it flips what the
            // user last chose even before a playlist exists.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a toast naming the new
            // mode; with no playlist, the cycle starts from OFF.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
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
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // A false result from the base class hides the menu; otherwise the menu is always shown.
        if (!super.onPrepareOptionsMenu(menu))
        {
            return false;
        }

        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Context menu items carry the playlist position as the item id and the action as the
        // group id (see onCreateTrackMenu). INVALID_POSITION items do not come from that
        // menu and go to super.
        int id = item.getItemId();
        if (id == AdapterView.INVALID_POSITION)
        {
            return super.onContextItemSelected(item);
        }

        // The ringtone, notification and alarm cases share one chain: the write-settings
        // permission first (its result returns through onActivityResult), then the storage
        // permission, then SetRingtoneService.
        switch (item.getGroupId())
        {
            case MENU_ITEM_RINGTONE:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionAndSet(PERMISSION_REQUEST_CODE_RINGTONE, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_RINGTONE, id);
                    }
                }
                break;

            case MENU_ITEM_NOTIFICATION:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionAndSet(PERMISSION_REQUEST_CODE_NOTIFICATION, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_NOTIFICATION, id);
                    }
                }
                break;

            case MENU_ITEM_ALARM:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionAndSet(PERMISSION_REQUEST_CODE_ALARM, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_ALARM, id);
                    }
                }
                break;
            }

            case MENU_ITEM_SHARE:
                if (shareEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        // The item id is the row position, so getItem(id) returns the long-pressed
                        // track.
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                                // buildNowPlayingText always wraps its text in listening_to, so
                                // the empty-text fallback below applies only if that string
                                // resource itself is empty.
                                String nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0)
                                {
                                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else
                        {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            case MENU_ITEM_INFO:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();

                        // Remember the item whose info is being fetched
                        pendingItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            }

            // Playing and resuming share one path: the position becomes the current index and a
            // play intent is sent to the service.
            case MENU_ITEM_PLAY:
            case MENU_ITEM_RESUME:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_ITEM_PAUSE:
                // Pause and stop act only when the service is playing this playlist and the
                // long-pressed row is its current track; on any other row nothing is sent.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(svc);
                }
                break;

            case MENU_ITEM_STOP:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svc);
                }
                break;

            case MENU_ITEM_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    // Only downloadable tracks that are not live streams can be downloaded; other
                    // items ignore the request.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // A bound cache service is called directly; otherwise the DOWNLOAD action
                        // starts the service with the URI and autoplay off.
                        if (cacheService != null)
                        {
                            cacheService.downloadFile(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent(
                                            "com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case MENU_ITEM_PLAY_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // It's a download
                        int pendingIntentId = RequestCodes.next();

                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // This play intent is sent once the download finishes, and carries the
                        // track index, player type, playlist id, the manager's action prefix and
                        // the title when there is one.
                        Intent playIntent = new Intent(
                                    "com.mivorio.dev665279.app975260.audio.action.PLAY",
                                    null,
                                    Radio257943.this,
                                    AudioService.class);
                        playIntent.putExtra(
                                    "com.mivorio.dev665279.app975260.extra.TRACK_INDEX",
                                    id);
                        playIntent.putExtra(
                                    "com.mivorio.dev665279.app975260.extra.PLAYER_TYPE",
                                    3);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra(
                                    "com.mivorio.dev665279.app975260.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra(
                                    "com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio257943_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", title);
                        }

                        // A fixed list is saved here, as the load intent reads its file.
                        if (!playlistExpandable)
                        {
                            savePlaylist();
                        }
                        Intent loadIntent =
                            Radio257943_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra(
                                "com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        Radio257943.this,
                                        RequestCodes.next(),
                                        loadIntent,
                                        0));

                        // Flags 0 create the PendingIntent, or reuse a matching one without
                        // changing its extras.
                        PendingIntent autoplayIntent =
                            PendingIntent.getService(
                                Radio257943.this,
                                pendingIntentId,
                                playIntent,
                                0);
                        if (autoplayIntent != null)
                        {
                            // When bound, the autoplay intent is queued with the download.
                            // Otherwise the DOWNLOAD action carries it with AUTOPLAY set to true.
                            if (cacheService != null)
                            {
                                boolean playWhenDownloaded = false;
                                boolean download = true;
                                cacheService.enqueueDownload(
                                        audioItem.uri,
                                        playWhenDownloaded,
                                        download,
                                        autoplayIntent);
                            }
                            else // Need to start the service first
                            {
                                Intent intent = new Intent(
                                        "com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                                boolean playWhenDownloaded = true;
                                intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", playWhenDownloaded);
                                intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                        }
                        else
                        {
                            Toast.makeText(
                                    Radio257943.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            // When no PendingIntent is obtained, the method reports it and returns
                            // before the analytics calls below.
                            return true;
                        }

                        // Log the event
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
                
            case MENU_ITEM_DELETE: 
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        // Deletes the cached copy of the track, through the bound service or by
                        // starting it with the DELETE action and the item's URI.
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent(
                                    "com.mivorio.dev665279.app975260.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            case MENU_ITEM_CANCEL_DOWNLOAD:
                // Cancelling needs the bound service, since no intent fallback is used here; while
                // unbound, the request is ignored.
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case MENU_ITEM_MARK_UNPLAYED:
                if (audioService != null && playlist != null)
                {
                    boolean playlistUpdated = false;
                    // For the service's current track, playback is also rewound. For any other
                    // track, only its saved progress is reset to 0, which needs the cache service;
                    // without it nothing changes and the list is not redrawn.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUri(id), 0);
                        }
                        playlistUpdated = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getUri(id), 0);
                        playlistUpdated = true;
                    }

                    if (playlistUpdated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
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
    protected String getActivityTitleForAnalytics()
    {
        // Analytics names the screen by its title resource.
        return getString(R.string.Radio257943_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return TYPE;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The banner is loaded again after the delay the base class applies.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The stored player type is read on every start, so a change made in settings takes effect
        // when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bindService call during the gap between this call and
        // onServiceConnected.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.mivorio.dev665279.app975260.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // BIND_AUTO_CREATE starts the service if it is not running; the START action and
            // player type 3 go with the binding intent.
            intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            // Once connected, the cache service loads its files and starts a cache check (see
            // cacheConnection).
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // These five service broadcasts feed AudioServiceReceiver, which updates the title,
            // time, seek bar and buttons.
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            // Manager results feed PlaylistManagerReceiver. These action names must match the ones
            // the manager sends, or the playlist never arrives.
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.Radio257943.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257943.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257943.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257943.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the audio service connects, audioService is null and this does nothing;
        // onServiceConnected calls it again once the binding completes.
        updateNowPlayingUi();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the scroll position, playback state and current track every time the screen is
        // left.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, so a save in flight is not overwritten by a second request.
        if (playlistExpandable && !Radio257943_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The flags are reset together so the next onStart binds again; audioService itself is
        // cleared only in onDestroy.
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Removes the pending one-second progress update posted on the time view, so the updater
        // stops touching views while the screen is stopped.
        if (timeView != null)
        {
            timeView.removeCallbacks(progressUpdater);
        }
        // The cached views are dropped; setTitleText looks the title view up again, and
        // updateNowPlayingUi sets the title only while it is null, so the title is refreshed on
        // return.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return to an expandable playlist, an expanded status starts a new expansion, and a
        // saved status reloads the file with the same one-day limit used in onCreate.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio257943_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // A running track-info fetch is cancelled so its callback does not show a dialog on a
        // destroyed activity.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkHelper != null)
        {
            // Stops the blink timer so it no longer changes the time view after the activity is
            // gone.
            blinkHelper.stop();
        }

        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The item is saved only while a fetch is running; onCreate treats its presence as a sign
        // to restore the loading state.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing; otherwise the key is
        // left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = (View)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the system write-settings screen: when permission was granted and a
        // choice is pending, the storage step continues; otherwise the pending choice is dropped.
        if (requestCode == CHANGE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingRingtoneIndex != -1)
                {
                    requestStoragePermissionAndSet(
                            pendingPermissionType,
                            pendingRingtoneIndex);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingRingtoneIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The request code is the permission type passed to requestPermissions, so 1, 2 and 3 map
        // to the ringtone, notification and alarm sound types of RingtoneManager.
        switch (requestCode)
        {
            case PERMISSION_REQUEST_CODE_RINGTONE: // 1
            {
                // The permission counts as granted only when the result array is non-empty and its
                // first entry is PERMISSION_GRANTED; an empty array means the request was
                // interrupted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSION_REQUEST_CODE_NOTIFICATION: // 2
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSION_REQUEST_CODE_ALARM: // 3
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending choice is cleared after any result, granted or not, so a later permission
        // result cannot act on an old index.
        pendingPermissionType = -1;
        pendingRingtoneIndex = -1;
    }

    //endregion Activity

    //region Material

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // -1 means no swatch was found; the controls then keep their background, but the text
        // color is still applied.
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;

            // Set the color of the player controls
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability of the parent screen is decided by the shared helper under the "material"
        // key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView()
    {
        // Every screen of this type uses the audio_main layout, which must hold the recycler, the
        // controls stub and the ad container used in onCreate.
        setContentView(R.layout.audio_main);
    }

    //endregion Material

    //region Private

    private int swatchColor;
    private int toolbarColor = -536870913;
    private int toolbarTintColor = -536870913;
    private void applyToolbarColors(int textColor)
    {
        // -1 asks for the text color of the toolbar theme. When the theme attribute does not
        // resolve (0), toolbarColor keeps its previous value.
        if (textColor == -1)
        {
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else
        {
            toolbarColor = textColor;
        }

        // Apply the colors to the media controls
        toolbarTintColor = toolbarColor;
        // The accent tint is taken from the same toolbar theme, with toolbarColor as the fallback.
        int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            toolbarTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), toolbarColor);
        }

        // Apply the color to the play/pause/stop icon buttons
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null)
        {
            // SRC_IN keeps the icon's shape (its alpha) and replaces its color with toolbarColor;
            // the pause and stop icons are tinted the same way.
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null)
        {
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(toolbarColor);
        }

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(toolbarColor);
        }

        iv = (ImageView)findViewById(R.id.stop);
        if (iv != null)
        {
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void startSetRingtoneService(int id, int ringtoneType)
    {
        // Check for external storage
        String extStorageState = Environment.getExternalStorageState();
        // The sound file is written to external storage, so nothing is started unless the storage
        // is mounted read-write.
        if (!Environment.MEDIA_MOUNTED.equals(extStorageState))
        {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Start a service to set the selected track
        if (playlist != null)
        {
            AudioItem audioItem = null;
            // The index is checked first because it may come from a pending value saved before the
            // playlist changed.
            if (playlist.isValidIndex(id))
            {
                audioItem = playlist.getItem(id);
            }
            if (audioItem != null)
            {
                // A live stream has no file to copy, so it is refused with a message naming the
                // sound type.
                if (audioItem.type.isLiveStream())
                {
                    Toast.makeText(
                            this,
                            getString(
                                    R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                }
                else if (isPhoneAvailable() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                {
                    // SetRingtoneService gets the item, the playlist folder used to locate asset
                    // files and the RingtoneManager type; its result comes back as a broadcast to
                    // SetRingtoneReceiver.
                    Intent svc = new Intent(this, SetRingtoneService.class);
                    svc.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", audioItem);
                    svc.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    svc.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(svc);
                }
                else
                {
                    Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String text)
    {
        // The view is looked up lazily and cached, so the call does nothing quietly when the
        // layout has no time view.
        if (timeView == null)
        {
            timeView = (TextView)findViewById(R.id.time_current);
        }
        if (timeView != null)
        {
            timeView.setText(text);
        }
    }

    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            // The index is set even when nothing can be played, so the list still highlights the
            // chosen row.
            playlist.setCurrentIndex(trackIndex);
        }

        // Get the audio item for this track
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter, so a play request before refreshList has set an
        // adapter, or while audioService is null, sends nothing.
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Autoplay is turned off before a play made by the user.
            audioService.setAutoPlay(false);

            Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            svc.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", trackIndex);
            startService(svc);

            // Remove the current display so we update the time and title
            titleView = null;

            // While unbound, the play intent also serves as the binding intent, and
            // onServiceConnected refreshes the display after the connection.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(svc, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlayingUi();
            }
        }
    }

    private void setTitleText(String text)
    {
        // Store the current value so it can be remembered in the case of rotation etc.
        statusText = text;

        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    private String getRingtoneTypeName(int type)
    {
        int resId;
        switch(type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                // Only the three RingtoneManager types used here are valid; any other value
                // throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Builds "title (details)" wrapped in the listening_to string. For example, title "Song" with
     * artist "Art" and year "1999" but no album gives "Song (Art, 1999)". Album and year without
     * artist give "Song (Alb, 1999)", and a year alone gives "Song (1999)".
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Append the details in parentheses
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details += artist;
                        if (hasAlbum)
                        {
                            details += ", " + album;
                        }
                        if (hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                        {
                            details += year;
                        }
                    }
                    else
                    {
                        details += album;
                        if (hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    title = details + ")";
                }

                // A remote item gets its URI after a space, and an item with no title falls back
                // to its URI alone; with neither, the wrapped text is empty.
                if (item.isRemote())
                {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else
                {
                    text = title;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private SharedPreferences getPrefs()
    {
        // One preferences file holds the shuffle and repeat choices; the scroll position and
        // current track use the activity's own getPreferences file instead.
        return getSharedPreferences("com.mivorio.dev665279.app975260.AudioActivity", Context.MODE_PRIVATE);
    }

    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, for example in an empty list, and is stored as 0
            // so scrollToPosition gets a valid index.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if (prefEditor != null)
                {
                    prefEditor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        prefEditor.putString("playerState", playlist.playbackState.name());
                        prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes at once, so the state is stored before the activity can be
                    // stopped.
                    prefEditor.commit();
                }
            }
        }
    }

    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The adapter is created only once; later playlists are passed to the existing one so the
        // list is not rebuilt.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio257943));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                // Scrolls back to the first fully visible row saved by savePlaylistState; 0 when
                // nothing was saved.
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay needs both the playlist and the service. Otherwise the pending request stays
        // for onServiceConnected to handle.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different playlist. For example, paused on this same
                // playlist does not restart, and paused on another playlist does.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when playback did not start, so it is never
                // tried a second time.
                autoPlayTrack = -1;
            }
            else
            {
                if (!startupAutoPlay)
                {
                    return;
                }

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(0);
                }
            }
            startupAutoPlay = false;
        }
    }

    // Checks the cache records of the playlist's items against the files on disk, in place of a
    // check that is still running
    private void startCacheSync()
    {
        // Any earlier check is cancelled first; its loop tests isCancelled on each item and stops
        // early, and its onPostExecute skips the redraw.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads the playlist and services through this reference, so it must be set
        // before execute.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Moves the service onto a new playlist while keeping its current track and playback state.
     * When the service's playlist neither matches the old local playlist nor is the same playlist
     * as the new one, the method returns without touching the service.
     */
    private void replacePlaylistState(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // Find the track the service is on in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it still points at the item the
                    // service is playing. Otherwise the new playlist is searched for that item,
                    // then for its URI, and -1 when nothing is found.
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index not found in the new playlist leaves that playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the playing, paused or stopped state so the list shows the service's
                // state on the new playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void startRefreshAnimation()
    {
        boolean startLater;
        // Without the menu item yet, the request is recorded in startProgressWhenReady, which
        // onCreateOptionsMenu checks and onSaveInstanceState stores.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startLater = false;
        }
        else
        {
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clears any deferred request as well, so a later onCreateOptionsMenu does not start the
        // animation again.
        startProgressWhenReady = false;
    }

    private static String getEventName()
    {
        // Lower-casing "Radio" gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private static Playlist.RepeatMode getRepeatMode()
    {
        // Playlists loaded by the manager get OFF here; the REPEAT_MODE preference that
        // setRepeatMode writes is not read by this method.
        return Playlist.RepeatMode.OFF;
    }

    //endregion Private

    //region Audio

    private PlayerType playerType = PlayerType.STREAM;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView titleView;
    private SeekBar seekBar;
    private TextView timeView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

    /**
     * Each tick applies the current timeVisible value to the time view and then flips it, so the
     * elapsed time blinks while playback is paused; started on Paused and stopped on any other
     * state.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (timeView != null)
            {
                timeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * serviceBound is true while connected; serviceBinding is true from the bindService call until
     * onStop, so onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder sb = (ServiceBinder)binder;
            // The binder holds a reference to the service; get may return null, which the checks
            // below handle.
            audioService = (AudioService)sb.serviceRef.get();
            serviceBound = true;

            updateNowPlayingUi();

            // If this playlist is paused then enable blinking
            if (audioService != null &&
                isPlayingThisPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkHelper != null)
                {
                    blinkHelper.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this playlist with
                // autoplay off, so nothing starts on its own.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // If there's no service playlist use current playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // When the service already plays the same playlist, its instance is
                        // adopted so both share one current index and one playback state, and the
                        // adapter switches to it.
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // The order is the same as in refreshList: a track from the intent first, then
                // startup autoplay of track 0. Both are cleared so refreshList does not repeat
                // them. As there, a track starts only if the service is stopped, or paused on a
                // different playlist.
                boolean mayStart = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                if (autoPlayTrack >= 0)
                {
                    if (mayStart)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startupAutoPlay = false;
                }
                else if (startupAutoPlay)
                {
                    if (mayStart)
                    {
                        playTrack(0);
                    }
                    startupAutoPlay = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    private AudioService audioService;

    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheLoader playlistLoader;

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The receiver accepts both ringtone-service outcomes; neither branch changes the
            // screen.
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app975260.Radio257943.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or is playing the old local one, which means it should follow the newly loaded
                // playlist.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio257943_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // Restore the repeat and shuffle modes
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    replacePlaylistState(playlist);

                    refreshList();
                    // The cache check runs only once the cache service is bound; otherwise
                    // cacheConnection starts it when it connects.
                    if (cacheBound)
                    {
                        startCacheSync();
                    }

                    // Save the playlist just loaded
                    savePlaylist();

                    // If we were playing the old playlist switch to the current playlist
                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // If this playlist is paused then enable blinking
                    if (audioService != null &&
                        isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkHelper != null)
                        {
                            blinkHelper.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev665279.app975260.Radio257943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the playlist now that we know a refresh is needed
                expandPlaylist();
            }
            else if ("com.mivorio.dev665279.app975260.Radio257943.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same test as for a loaded playlist: the service follows the new playlist only
                // when it had none or was playing the old one.
                boolean restartPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio257943_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // Restore the repeat and shuffle modes
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    replacePlaylistState(playlist);

                    // Set up and repopulate the list control
                    refreshList();

                    // If we were playing set the service playlist to the new playlist just loaded.
                    if (restartPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Turn off the menu progress
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev665279.app975260.Radio257943.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev665279.app975260.Radio257943.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes the screen, by stopping the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
    
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only update when the current playlist is playing
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action))
            {
                String playerStateString = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
                
                intent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);

                // The STATE extra must name an AudioService.PlaybackState constant; the adapter is
                // redrawn after any state so row icons follow playback.
                switch (AudioService.PlaybackState.valueOf(playerStateString))
                {
                    // While preparing, the title shows the new track, the pause button appears and
                    // the time shows "0:00" steadily until playback starts.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        // Stop blinking and show the time
                        if (blinkHelper != null && timeView != null)
                        {
                            blinkHelper.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;

                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);

                        // Stop blinking and show the time
                        if (blinkHelper != null && timeView != null)
                        {
                            blinkHelper.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Stopped:
                        // The seek bar is looked up here if needed because onStop cleared the
                        // cached reference.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        // Stop blinking and show the time
                        if (blinkHelper != null && timeView != null)
                        {
                            blinkHelper.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked on stop unless it already shows the no-track
                        // placeholder.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTitleText("");
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        // Start blinking the time
                        if (blinkHelper != null)
                        {
                            blinkHelper.start();
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra defaults to 0; it moves the seek bar when one is cached and
                // always updates the time text.
                if (seekBar != null)
                {
                    int time = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(time);
                    setTimeText(TimeFormatter.format(time));
                }
                else
                {
                    int time = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(time));
                }
            }
            else if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track placeholder. Non-empty text is blanked while the
                // service is stopped, unless the title already shows the placeholder, matching the
                // Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null &&
                            audioService.getState() ==
                                    AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                setTitleText(nowPlayingText);
            }
            else if ("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    // A service error message replaces the title, and it survives rotation through
                    // statusText.
                    setTitleText(errorMessage);
                }
            }
        }
    }
    
    private boolean isPlayingThisPlaylist()
    {
        // isSameAs compares this playlist with the service's playlist, which may be null when the
        // service has none.
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        // The stored name was written by setShuffleMode with name(), so valueOf reads it back.
        // Without a stored value, the local playlist, then the service, then SEQUENTIAL decide.
        String savedMode = getPrefs().getString(PREF_PLAYLIST_MODE, null);
        if (savedMode != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            // The local playlist and the service's playlist are both updated; after
            // onServiceConnected they may be the same object, which is harmless.
            playlist.shuffleMode = shuffleMode;
        }

        // Update the audio service playlist if necessary.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null)
            {
                // The mode is stored by name so getPlaylistMode can restore it with valueOf after
                // a restart.
                prefEditor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                prefEditor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            // Repeat mode goes through the service's own setter, while shuffle is set directly on
            // the playlist objects.
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null)
            {
                // Stored under REPEAT_MODE; getRepeatMode does not read it, so loaded playlists
                // still start with OFF.
                prefEditor.putString(PREF_REPEAT_MODE, repeatMode.name());
                prefEditor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Runs off the main thread to compare cache records with the files on disk, and in
     * onPostExecute redraws the list when any record changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio257943 activity;

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean res = (Boolean)result;
            // The result is the boxed boolean from doInBackground; the redraw is skipped when the
            // task was cancelled.
            if (!isCancelled() && res && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean modified = false;
            // Nothing can be checked without a playlist and a bound cache service, so the task
            // reports no change.
            if (activity.playlist == null ||
                    activity.cacheService == null)
            {
                return modified;
            }

            // Queued downloads are started below only while NetworkState allows downloads.
            boolean isWifiNetwork = NetworkState.isDownloadAllowed();

            if (activity.audioService != null)
            {
                final boolean playingThisPlaylist = activity.playlist.isSameAs(
                    activity.audioService.getPlaylist());
                // When the service plays another playlist, an empty item is used so that no row
                // here counts as current.
                AudioItem playlistItem = playingThisPlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                boolean isCurrent = false;

                int count = activity.playlist.size();
                for (int index = 0; index < count && !isCancelled(); index++)
                {
                    AudioItem item = activity.playlist.getItem(index);
                    if (item != null)
                    {
                        String fileName = item.uri;
                        isCurrent = item.isSameAs(playlistItem);
                        // Records are keyed by the item URI, while cacheItem.fileName names the
                        // file on disk, resolved through getCachePath.
                        if (activity.cacheService.isTracked(fileName))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(fileName);

                            // Check to see if the file is actually saved
                            if (!cacheItem.saved)
                            {
                                // An unsaved record in the DOWNLOADED state becomes saved when its
                                // file exists and is reset to NONE when it does not. Either way it
                                // counts as a change.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = false;
                                    // A downloaded entry counts as saved only while its cache file
                                    // exists. Otherwise the entry is reset to NONE.
                                    boolean useFile = true;
                                    if (useFile && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        File file =
                                            new File(
                                                activity.cacheService.getCachePath(cacheItem.fileName));
                                        fileExists = file.exists();
                                    }
                                    useFile = useFile && fileExists;
                                    if (useFile)
                                    {
                                        activity.cacheService.setItemSaved(fileName, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(
                                                fileName,
                                                CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                            else
                            {
                                boolean fileExists = false;
                                boolean useFile = true;
                                if (useFile && activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                {
                                    File file = new File(
                                            activity.cacheService.getCachePath(cacheItem.fileName));
                                    fileExists = file.exists();
                                }
                                // A saved entry loses its saved flag under the same rule: no
                                // file.
                                useFile = useFile && fileExists;
                                if (!useFile)
                                {
                                    activity.cacheService.setItemSaved(fileName, false);
                                    modified = true;
                                }
                            }

                            // If downloads are allowed again, start downloading
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued downloads start only when allowed. Live streams and items that
                            // are not downloadable are never started.
                            if (isWifiNetwork &&
                                cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING ||
                                     cacheState == CacheItem.CacheState.STREAMING)
                            {
                                // Items that are no longer playing are marked as stopped
                                if (!playingThisPlaylist || !isCurrent)
                                {
                                    activity.cacheService.setItemStatus(
                                            fileName,
                                            CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                        }

                        // Update the status of the current item
                        if (playingThisPlaylist && isCurrent)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setItemStatus(
                                            fileName,
                                            CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.cacheService.setItemStatus(
                                            fileName,
                                            CacheItem.CacheState.PLAYING);
                                }
                                modified = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setItemStatus(
                                        fileName,
                                        CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                }
            }
            else
            {
                // Without the audio service, only the file-existence rules are applied; playback
                // states are left as they are.
                int count = activity.playlist.size();
                for (int index = 0; index < count && !isCancelled(); index++)
                {
                    AudioItem item = activity.playlist.getItem(index);
                    if (item != null)
                    {
                        String fileName = item.uri;
                        if (activity.cacheService.isTracked(fileName))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(fileName);

                            // Check to see if the file is actually saved
                            if (!cacheItem.saved)
                            {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = false;
                                    boolean useFile = true;
                                    if (useFile && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        File file =
                                            new File(
                                                activity.cacheService.getCachePath(cacheItem.fileName));
                                        fileExists = file.exists();
                                    }
                                    useFile = useFile && fileExists;
                                    if (useFile)
                                    {
                                        activity.cacheService.setItemSaved(fileName, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(
                                                fileName,
                                                CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                            else
                            {
                                boolean fileExists = false;
                                boolean useFile = true;
                                if (useFile && activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                {
                                    File file = new File(
                                            activity.cacheService.getCachePath(cacheItem.fileName));
                                    fileExists = file.exists();
                                }
                                useFile = useFile && fileExists;
                                if (!useFile)
                                {
                                    activity.cacheService.setItemSaved(fileName, false);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }

            return modified;
        }
    }

    private boolean canWriteSettings()
    {
        // Check for Marshmallow
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private boolean isPhoneAvailable()
    {
        boolean status = true;

        TelephonyManager telManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null)
        {
            // PHONE_TYPE_NONE means the device has no phone radio, such as a Wi-Fi-only tablet.
            // Without a TelephonyManager, a phone is assumed.
            status = telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return status;
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPlay = false;
        // showPlay is true only while this playlist is playing: the play button is then hidden and
        // pause is shown, and the reverse otherwise.
        if (playing && isPlayingThisPlaylist())
        {
            showPlay = true;
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPlay)
            {
                playButton.setVisibility(View.GONE);
            }
            else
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
            if (showPlay)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateNowPlayingUi()
    {
        // Only playback of this playlist is shown; while the service plays another list, the
        // controls keep their current text.
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (titleView == null)
                {
                    setTitleText(audioService.getNowPlayingText());
                }
                int currentTime = audioService.getPosition();

                String timeString = "0:00";
                // A position of -1, with no position known, is shown as "0:00".
                if (currentTime != -1)
                {
                    timeString = TimeFormatter.format(currentTime);
                }

                setTimeText(timeString);

                if (audioService.isPlaying())
                {
                    if (timeView != null)
                    {
                        // Any pending update is removed before posting a new one, so repeated
                        // calls leave a single one-second update loop.
                        timeView.removeCallbacks(progressUpdater);
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
            {
                // Set to default when the service is starting
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Updates the seek bar and time once and posts itself again one second later while the service
     * is playing, on the seek bar when one is cached and on the time view otherwise. The loop ends
     * when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                String timeString;
                if (seekBar != null)
                {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1)
                    {
                        seekBar.setProgress(currentTime);
                        timeString = TimeFormatter.format(currentTime);
                    }
                    else
                    {
                        seekBar.setProgress(currentTime);
                        timeString = "0:00";
                    }
                    setTimeText(timeString);

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1)
                    {
                        timeString = TimeFormatter.format(currentTime);
                    }
                    else
                    {
                        timeString =  "0:00";
                    }
                    setTimeText(timeString);

                    if (audioService.isPlaying())
                    {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    //endregion Audio

    //region Permissions

    private static final int PERMISSION_REQUEST_CODE_RINGTONE = 1;
    /**
     * Request codes 1 to 3 serve both as the permission type and as the requestPermissions code,
     * which is how onRequestPermissionsResult recovers the sound type.
     */
    private static final int PERMISSION_REQUEST_CODE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_CODE_ALARM = 3;
    /**
     * Request code for the write-settings screen; onActivityResult continues the chain when it
     * sees this value.
     */
    private static final int CHANGE_SETTINGS = 50;

    /**
     * -1 means no pending choice. These fields carry the sound type and row position across the
     * asynchronous dialogs, the settings screen and the permission prompt.
     */
    private int pendingPermissionType = -1;
    private int pendingRingtoneIndex = -1;

    private void requestWriteSettingsPermission(int permissionType, final int ringtoneIndex)
    {
        // Stored before the dialog because the answer arrives later, in onActivityResult after the
        // settings screen.
        pendingPermissionType = permissionType;
        pendingRingtoneIndex = ringtoneIndex;

        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case Dialog.BUTTON_POSITIVE:
                            Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the write-settings screen for this app
                            // directly instead of the full list of apps.
                            intent.setData(Uri.parse("package:com.mivorio.dev665279.app975260"));
                            startActivityForResult(intent, CHANGE_SETTINGS);
                            break;

                        case Dialog.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingRingtoneIndex = -1;
                            break;
                    }
                }
            };
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                listener,
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingRingtoneIndex = -1;
                    }
                });
    }

    private void requestStoragePermissionAndSet(int permissionType, final int id)
    {
        // Stored first because a permission request is answered later, in
        // onRequestPermissionsResult, which reads the pending index.
        pendingPermissionType = permissionType;
        pendingRingtoneIndex = id;
        
        // Check for the storage access permission
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck =
            android.support.v4.content.ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // When Android reports that an explanation should be shown, for example after an
            // earlier refusal, a dialog explains the need before the system prompt; otherwise the
            // prompt is shown at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case Dialog.BUTTON_POSITIVE:
                                    String[] permissions =
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                    // pendingPermissionType is passed as the request code, so the
                                    // result handler can tell ringtone, notification and alarm
                                    // apart.
                                    ActivityCompat.requestPermissions(
                                            Radio257943.this,
                                            permissions,
                                            pendingPermissionType);
                                    break;

                                case Dialog.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingRingtoneIndex = -1;
                                    break;
                            }
                        }
                    };
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    listener,
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionType = -1;
                            pendingRingtoneIndex = -1;
                        }
                    });
            }
            else
            {
                String[] permissions =
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, permissionType);
            }
        }
        else
        {
            int type;
            // With storage already granted, the sound type is mapped and the service started at
            // once. An unknown type starts nothing, and the pending fields are cleared in both
            // cases.
            switch (permissionType)
            {
                case PERMISSION_REQUEST_CODE_ALARM:
                    type = RingtoneManager.TYPE_ALARM;
                    startSetRingtoneService(id, type);
                    break;

                case PERMISSION_REQUEST_CODE_NOTIFICATION:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    startSetRingtoneService(id, type);
                    break;

                case PERMISSION_REQUEST_CODE_RINGTONE:
                    type = RingtoneManager.TYPE_RINGTONE;
                    startSetRingtoneService(id, type);
                    break;
            }

            pendingPermissionType = -1;
            pendingRingtoneIndex = -1;
        }
    }

    private void showPermissionDialog(
            String text,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // One listener serves both buttons and tells them apart by the which value; dismissing
        // with back goes to the cancel listener, which also clears the pending choice.
        builder.setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    //endregion Permissions

    //region Playlist

    private static final String PLAYLIST_FILENAME = "Radio257943_playlist.json";
    /**
     * Both cache files are given to the cache service when it connects: the first through
     * switchFile, the second through requestLoad.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String RUNTIME_CACHE_FILENAME = "Radio257943_cache.dat";

    /**
     * Startup and requested-track autoplay run once, either from refreshList or from
     * onServiceConnected, whichever finds both the playlist and the service first.
     */
    private boolean startupAutoPlay;
    private int autoPlayTrack = -1;
    private int lastRotation = -1;
    private boolean startProgressWhenReady;

    /**
     * Created with the activity on the main thread, so work posted to it from fetch callbacks runs
     * on the main thread.
     */
    private final Handler handler = new Handler();

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * infoTask is the running track-info fetch; pendingItem is the item it belongs to. Both are
     * cleared when a result arrives or the progress dialog is cancelled.
     */
    TrackInfoTask infoTask;
    AudioItem pendingItem;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder sb = (ServiceBinder)binder;
            // The service's cache file is chosen before the runtime cache is requested and the
            // check starts, so the check reads records from the right file.
            cacheService = (AudioCacheService)sb.serviceRef.get();
            cacheBound = true;

            // Set up the cache
            cacheService.switchFile(AUDIO_CACHE_FILENAME);
            cacheService.requestLoad(RUNTIME_CACHE_FILENAME);
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // The cacheService reference is kept; only the bound flag and the loader are reset.
            cacheBound = false;

            playlistLoader = null;
        }
    };

    private void loadPlaylist(long maxAgeMs)
    {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second makes the
        // receiver start an expansion.
        Intent intent = new Intent(
                "com.mivorio.dev665279.app975260.Radio257943.PlaylistManager.action.LOAD",
                null,
                this,
                Radio257943_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
                Radio257943.PLAYLIST_FILENAME);
        // The maximum age in milliseconds given to the manager along with the file name.
        intent.putExtra(
                "com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMs);
        startService(intent);
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.mivorio.dev665279.app975260.Radio257943.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio257943_PlaylistManager.class);

        // The manager's current playlist is seeded with an empty playlist carrying this screen's
        // path, id and stored shuffle mode before the track resources are sent in the extras.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio257943/radio_playlist_975260_665279_257943";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio257943_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257943_track_files);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257943_track_titles);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257943_track_descriptions);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257943_track_types);

        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", Radio257943.PLAYLIST_FILENAME);
        // Asks the manager to write the expanded playlist to PLAYLIST_FILENAME once it is built.
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The refresh indicator runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.mivorio.dev665279.app975260.Radio257943.PlaylistManager.action.SAVE",
                null,
                this,
                Radio257943_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME",
                Radio257943.PLAYLIST_FILENAME);
        // The manager saves its current playlist, so this playlist must be handed over before the
        // SAVE intent is sent.
        Radio257943_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private String statusText;

    private void showToast(String callTest)
    {
        if (callTest != null && callTest.length() > 0)
        {
            // A single Toast is reused, so a quick series of mode changes replaces the text on
            // screen instead of queueing several toasts.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(callTest);
                toast.show();
            }
        }
    }

    /**
     * Shared by the fetch callbacks, onPrepareDialog and the saved instance state; an empty or
     * null value hides that dialog section.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackInfoScrollY;

    private void showTrackInfoDialog(final AudioItem item, final StreamInfo info)
    {
        // Cleared right away so a cancel of the progress dialog no longer finds a running task.
        infoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            // Posted so callers on any thread can use it; the progress dialog is removed before
            // the info dialog opens.
            handler.post(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(Radio257943.DIALOG_PROGRESS);

                            // Populate the fields
                            setTrackInfo(item, info);

                            trackInfoScrollY = 0;

                            // Show the dialog
                            showingTrackInfo = true;
                            showDialog(Radio257943.DIALOG_TRACK_INFO);

                            isNewHtml(item.uri);
                        }
                    });
        }
    }

    private void setTrackInfo(AudioItem item, StreamInfo info)
    {
        String trackInfo;
        // A null info, or the very object StreamInfo.empty returns, counts as no stream data, and
        // only the title and description are shown.
        if (info != null && info != StreamInfo.empty())
        {
            String separator = System.getProperty("line.separator");

            // If the stream title exists append it
            if (info.getSongTitle().length() > 0)
            {
                // The current song follows the station name after a blank line. For example,
                // station "Radio X" playing "Tune" shows "Radio X", a blank line, then "Tune".
                trackTitle = item.title + separator + separator + info.getSongTitle();
            }
            else
            {
                trackTitle = item.title;
            }

            trackInfo = getString(
                    info.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline);

            String appendText = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            trackInfo += separator + appendText;

            appendText = getString(R.string.metadata_peak_listeners, info.peakListeners);
            trackInfo += separator + appendText;

            appendText = getString(R.string.metadata_max_listeners, info.maxListeners);
            trackInfo += separator + appendText;

            appendText = getString(R.string.metadata_bitrate, info.bitrate);
            trackInfo += separator + appendText;
        }
        else
        {
            trackTitle = item.title;
            trackInfo = "";
        }

        // The stream lines go to the stream-details section, and artist, album and year are set
        // empty so those sections are hidden.
        trackShoutcast = trackInfo;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Volatile so a value written on one thread is seen by the others.
     */
    volatile String lastHtml;
    private boolean isNewHtml(String srcUrl)
    {
        // See if the src URL differs from the last one we saw
        boolean newContent = false;
        // Null counts as not new. For example, with lastHtml "u1", the URL "u2" is new and "u1" is
        // not.
        if (srcUrl != null && !srcUrl.equals(lastHtml))
        {
            newContent = true;
        }

        return newContent;
    }

    /**
     * Group ids of the row context menu. The item id holds the row position, and
     * onContextItemSelected switches on the group id.
     */
    private static final int MENU_ITEM_RINGTONE = 1;
    private static final int MENU_ITEM_NOTIFICATION = 2;
    private static final int MENU_ITEM_ALARM = 3;
    private static final int MENU_ITEM_SHARE = 4;
    private static final int MENU_ITEM_INFO = 6;
    private static final int MENU_ITEM_PLAY_DOWNLOAD = 11;
    private static final int MENU_ITEM_DOWNLOAD = 12;
    private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ITEM_PLAY = 14;
    private static final int MENU_ITEM_RESUME = 15;
    private static final int MENU_ITEM_PAUSE = 16;
    private static final int MENU_ITEM_STOP = 17;
    private static final int MENU_ITEM_MARK_UNPLAYED = 18;
    private static final int MENU_ITEM_DELETE = 19;

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Preference keys in the file returned by getPrefs; the values are enum names.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Activity type reported to analytics through getActivityTypeForAnalytics.
     */
    private static final String TYPE = "Radio";

    /**
     * Intent extra with the index of the track to play on a fresh launch; -1 or absent means none.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

    private Toast toast = null;

    //endregion Playlist
}
