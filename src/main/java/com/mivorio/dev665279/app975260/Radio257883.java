/*
 * Shows a list of radio streams and tracks in a RecyclerView and drives a bound audio service
 * through play, pause, stop, previous and next intents. onCreate builds the list from resource
 * arrays. When those arrays mark it expandable, it is instead loaded or expanded by a playlist
 * manager service that answers through local broadcasts. onStart binds the audio and cache
 * services and registers three receivers, and onStop saves, unbinds and unregisters them, so the
 * two must stay paired. Service broadcasts update the title, elapsed time and play or pause
 * buttons. Context menu actions cover track info dialogs, caching, sharing and ringtone setting
 * behind permission checks.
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

/**
 * Implements the click listener for its own play, pause and stop buttons plus the adapter's row
 * click and track menu callbacks, so PlaylistAdapter calls back into onItemClick and
 * onCreateTrackMenu.
 */
public class Radio257883
        extends MivorioActivity
        implements
            View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.TrackMenuListener
{
    /**
     * Ids of the two managed dialogs. onCreateDialog builds each one once, and onPrepareDialog
     * fills it or starts its work each time showDialog is called with the id. DIALOG_GETTING_INFO
     * is the progress dialog shown while a track's info is fetched, and DIALOG_TRACK_INFO shows
     * the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;
    /**
     * Preference key under which savePlaybackPosition stores the playlist's current index, next to
     * listIndex and playerState in this activity's private preferences.
     */
    private static final String SETTINGS_CURRENT_TRACK_INDEX = "currentTrack";
    /**
     * Saved-state key for statusText, so the last title shown survives recreation and is put back
     * through setTrackTitle in onCreate.
     */
    private static final String STATE_NOW_PLAYING_TEXT = "StatusText";

    /**
     * Used as the builder path both for the resource-built list in onCreate and for the empty list
     * handed to the manager in expandPlaylist.
     */
    private static final String PLAYLIST_ID = "Radio257883/radio_playlist_975260_665279_257883";
    /**
     * File name passed to every load, save and expand request and to the load intent attached to
     * download-and-play, so all of them refer to the same stored list.
     */
    private static final String PLAYLIST_FILE_NAME = "Radio257883_playlist.json";

    /**
     * Resource id of the app name, used for the share text when no track text can be built.
     */
    int appNameId = -1;

    /**
     * Static, so one helper is shared by every instance; isParentReachable asks it with the key
     * material.
     */
    private static MivorioActivity.ActivityHelper parentReachability = new MivorioActivity.ActivityHelper();

    private static boolean enabled = true;

    /**
     * Background colour of the control strip, stored when onToolbarSwatchReady gets a real swatch.
     */
    private int toolbarColor;

    /**
     * Picks the foreground colour for the player controls and applies it. A swatch of -1 means
     * none was found, so the text colour of the theme named by the toolbar_theme attribute is
     * used; if that attribute resolves to 0, themeColor keeps its current value. The accent colour
     * starts equal to themeColor and is replaced only when the theme attribute resolves. Every
     * view lookup is null-checked because the controls come from a ViewStub that may not have
     * inflated.
     */
    private void applyToolbarColors(int toolbarSwatch) {
        if (toolbarSwatch == -1) {
            int startTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            if (startTheme != 0) {
                Context darkContext = ThemeUtils.getThemedContext(this, startTheme);

                toolbarSwatch = ThemeUtils.getTextColor(darkContext);

                themeColor = toolbarSwatch;
            }
        }
        else {
            themeColor = toolbarSwatch;
        }

        themeAccentColor = themeColor;

        int accentTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

        if (accentTheme != 0) {
            Context darkContext = ThemeUtils.getThemedContext(this, accentTheme);

            themeAccentColor = ThemeUtils.getAccentColor(darkContext, themeColor);
        }

        // One variable is reused for the play, pause and stop icons, each tinted with SRC_IN so
        // the icon shape keeps its alpha and takes the colour.
        ImageView noTrack = (ImageView) findViewById(R.id.play);

        if (noTrack != null) {
            noTrack.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        noTrack = (ImageView) findViewById(R.id.pause);

        if (noTrack != null) {
            noTrack.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);

        if (timeText != null) {
            timeText.setTextColor(themeColor);
        }

        noTrack = (ImageView) findViewById(R.id.stop);

        if (noTrack != null) {
            noTrack.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the event name from a fixed base: Radio lower-cased gives radio, and the suffix makes
     * radio_event.
     */
    private static String buildAnalyticsEventName() {
        String analyticsEventName = "Radio";

        analyticsEventName = analyticsEventName.toLowerCase();
        analyticsEventName += "_event";

        return analyticsEventName;
    }

    //<editor-fold desc="Activity Overrides">

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    /**
     * Overridden with an empty body, so whatever the superclass does on this hint is not run for
     * this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257883_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called with the toolbar swatches once they are known. Only a real swatch, not -1, recolours
     * the control strip. The accent swatch goes to applyToolbarColors, which handles its own -1
     * fallback.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int toolbarAccentSwatch) {
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;

            // findViewById returns null when no view carries this id after the stub inflated, and
            // then no background is set.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(toolbarAccentSwatch);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Runs after the superclass's delayed ad work and fills the content banner slot; onCreate
        // also loads a banner into the same layout.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Sets up the screen in a fixed order. The broadcast manager comes first, since onStart
     * registers receivers with it. The control stub is inflated before the button lookups, since
     * the buttons live in the inflated layout. Saved state is read before the playlist decision,
     * since it sets the load age and the expandable flag.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257883_activity_title);
        // The stub swaps in the radio_controls layout. Setting the inflated id to NO_ID keeps
        // whatever id the layout's own root carries. If inflation returns nothing, the stub is
        // hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);

            View inflated = musicControls.inflate();

            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if still unset and are wired to onClick; a missing button is
        // simply skipped.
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

        // The recycler is used without a null check here and in later methods, so the layout must
        // contain R.id.recycler. Fixed size tells it that row changes do not resize the list view
        // itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks appNameId as unset, so it is filled only once per instance.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // These two record whether the track info dialog was open, or its info was still loading,
        // before recreation; either one makes the playlist load below use a maximum age of 0.
        boolean wasShowingTrackInfo = false;
        boolean wasLoadingTrackInfo = false;

        // Reads back every key written by onSaveInstanceState, so the key strings must match on
        // both sides, including LastBad7Html. A restored statusText is pushed to the title view at
        // once.
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            wasLoadingTrackInfo = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(STATE_NOW_PLAYING_TEXT);

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // fromNotification defaults to false, so a missing intent counts as a normal launch.
        boolean fromNotification = false;
        Intent intent = getIntent();

        if (intent != null) {
            // The AutoPlayTrack extra is read only on a fresh create, with -1 meaning none, so
            // recreating the activity does not play the same track again. A launch from the
            // notification leaves autoPlayOnStart false, so track 0 is not auto-played then.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is not already loading or expanding, the list source is chosen here. An
        // expandable list is requested from the manager and the refresh action is enabled. A fixed
        // list is built at once from the resource arrays.
        if (!Radio257883_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257883_track_types, R.array.Radio257883_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Worked value: 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. It drops to 0 when a
                // track info dialog was open or loading before recreation.
                long maxAgeMillis = wasShowingTrackInfo || wasLoadingTrackInfo ? 0 : 24 * 60 * 60 * 1000;

                loadPlaylist(maxAgeMillis);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.path = PLAYLIST_ID;

                // The files, titles, descriptions and types arrays are passed together. The same
                // ids feed isExpandable and the expand request in expandPlaylist.
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio257883_track_files, R.array.Radio257883_track_titles, R.array.Radio257883_track_descriptions, R.array.Radio257883_track_types);

                // The fixed list gets the stored shuffle mode, repeat OFF and the class name as
                // id, the same settings expandPlaylist gives the manager's list.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = this.getClass().getName();

                playlist = resourceBuilder.build();

                // Attaches the adapter and, if the audio service is already connected, makes the
                // one-time auto-play decision.
                refreshPlaylistView();
            }
        }
        else {
            // The manager is busy with an earlier request, whose result arrives through
            // PlaylistManagerReceiver. On a fresh create the flags are recomputed, since no saved
            // state holds them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257883_track_types, R.array.Radio257883_track_files);
                needRefreshAction = playlistExpandable;
            }

            // While expanding, the refresh spinner is requested; before the menu exists this only
            // sets startProgressWhenReady.
            if (Radio257883_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadBanner(this, adLayout);

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // Applies theme-derived colours at once; onToolbarSwatchReady may apply swatch colours
        // later.
        applyToolbarColors(-1);
    }

    /**
     * Binds both services and registers the three local receivers. Each guard keeps a second
     * onStart from doing the same work twice, and onStop resets the guards.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bind before the connection callback sets
        // audioServiceBound. The bind intent carries the START action and player type 3, the same
        // type each play request uses.
        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev665279.app975260.audio.action.START", null,
                    this, AudioService.class);

            intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound turns true only in cacheConnection's callback, which also loads the cache and
        // starts a sync.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with the local broadcast manager, so only broadcasts sent
        // through it inside this app arrive. Each receiver is created only when its field is null,
        // and onStop nulls the field after unregistering.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Covers the playlist manager's load, not-loaded, saved, expanded and error results, all
        // handled by PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.Radio257883.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev665279.app975260.Radio257883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257883.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257883.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257883.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // audioService survives onStop, so on a restart this refreshes the controls at once. On
        // the first start it is still null, and the connection callback does the refresh.
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart. It saves an expandable list, cancels the cache sync, unbinds both services,
     * unregisters the receivers and stops all timed view updates.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved only when the manager is not already saving or expanding. An
        // expand request already asks the manager to save afterwards.
        if (playlistExpandable && !Radio257883_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // bindRequested is cleared with the bound flag, so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            bindRequested = false;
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

        // The ticker reposts itself each second while playing, so removing it here ends that
        // chain. A stopped blinker may have left the time hidden, hence the explicit VISIBLE.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressTicker);
        }
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Clearing these makes them be looked up again. refreshPlaybackUi sets the title only
        // while trackTitleView is null, so this forces a fresh title on the next start.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action and drops any deferred spinner request.
        stopRefreshAnimation();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the track info dialog state so the dialog can be refilled with the same content and
     * scroll position after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only when a fetch is pending; otherwise onCreate reads back null, which means no
        // fetch.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read live from the dialog only while it is open. Otherwise nothing
        // is written and onCreate falls back to 0.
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

        outState.putString(STATE_NOW_PLAYING_TEXT, statusText);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Builds the share text for one item inside the listening_to string. A non-empty title gets
     * artist, album and year in parentheses, joined by commas in that order, with empty ones
     * skipped, and a remote item adds its uri after a space. Without a title the uri alone is
     * used. A null item, or one with neither title nor uri, gives an empty name.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";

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

                // Example: title Song, artist A, no album, year 1999 gives Song (A, 1999). With
                // only album B it gives Song (B).
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";

                    if (hasArtist)
                    {
                        title += artist;

                        if (hasAlbum)
                        {
                            title += ", ";
                            title += album;
                        }

                        if (hasYear)
                        {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;

                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    title += item.uri;
                }

                nowPlaying = title;
            }
            else
            {
                String uri = item.uri;

                if (uri != null && uri.length() > 0)
                {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Runs on each showDialog. For track info it fills the inflated view from the trackInfo
     * fields. For the progress dialog it starts fetching info for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Content is filled only while showingTrackInfo is set and onCreateDialog has
                // built trackInfoView. An empty title shows the track_has_no_title text instead.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Each of the five sections (artist, album, year, trackInfoShoutcast and
                    // description) has a heading, a rule line and a text. All three show when the
                    // value is non-empty and all three are GONE otherwise, so no empty heading
                    // remains.
                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView scText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (scText != null) {
                            scText.setText(trackInfoShoutcast);
                            scText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (scText != null) {
                            scText.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            // Scrolling is posted so it runs after the new text is laid out. The
                            // saved offset is restored only when a description is shown.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case DIALOG_GETTING_INFO: {
                // The item to describe comes from pendingTrackItem, set by the track info menu
                // action or restored in onCreate.
                final AudioItem item = pendingTrackItem;

                if (item != null) {
                    // Live streams query a status page for stream details. If the same uri already
                    // returned nothing, a title-only dialog appears at once instead.
                    if (item.type.isLiveStream()) {
                        String uri = item.uri;
                        boolean isNewHtml = isNewHtml(uri);

                        if (isNewHtml) {
                            pendingTrackItem = item;

                            TrackInfoCallback listener = new TrackInfoCallback() {
                                public final void onInfoReady(StreamInfo streamInfo) {
                                    // Remember streams that returned no usable status page.
                                    if (streamInfo == StreamInfo.empty() && uri != null) {
                                        lastBadHtml = uri.toString();
                                    }

                                    showStreamInfo(item, streamInfo);
                                }

                                public void onError(String error) {
                                    onInfoReady(StreamInfo.empty());
                                }
                            };

                            // trackInfoTask is kept so that the progress dialog's cancel and
                            // onDestroy can cancel the running task.
                            StreamInfoTask task = new StreamInfoTask(listener);

                            trackInfoTask = task;

                            task.execute(new String[]{uri});
                        } else {
                            showStreamInfo(item, StreamInfo.empty());
                        }
                    } else {
                        // Non-stream items get tag metadata, read from the asset file for bundled
                        // items and from the remote uri otherwise.
                        pendingTrackItem = item;

                        TrackInfoCallback listener = new TrackInfoCallback() {
                            // Clears the pending fetch first, then swaps dialogs on the handler's
                            // thread. Metadata supplies title, artist, album and year. A null
                            // result, which onError also sends, falls back to the item title with
                            // empty fields. The description always comes from the item, and
                            // trackInfoShoutcast is cleared because only streams fill it.
                            public final void onInfoReady(final StreamInfo trackInfo) {
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_INFO);

                                            if (trackInfo != null) {
                                                trackInfoTitle = trackInfo.title;
                                                trackInfoArtist = trackInfo.artist;
                                                trackInfoAlbum = trackInfo.album;
                                                trackInfoYear = trackInfo.year;
                                                trackInfoDescription = item.description;
                                            } else {
                                                trackInfoTitle = item.title;
                                                trackInfoArtist = "";
                                                trackInfoAlbum = "";
                                                trackInfoYear = "";
                                                trackInfoDescription = item.description;
                                            }

                                            trackInfoShoutcast = "";
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;

                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }

                            public void onError(String error) {
                                onInfoReady(null);
                            }
                        };

						if (item.isAsset()) {
	                        MetadataTask task = new MetadataTask(listener);

	                        trackInfoTask = task;

							try {
                            	String song = item.uri;
								String rootPath = playlist != null ? playlist.folder : null;

								// Example: folder radio and uri a.mp3 open radio/a.mp3; a null or
								// empty folder opens the uri as it is.
								if (rootPath != null && !"".equals(rootPath)) {
									song = rootPath + "/" + song;
                                }

                            	// openFd throws IOException when the asset is missing or cannot be
                            	// opened as a descriptor, which leads to the catch below.
                            	AssetFileDescriptor afd = getAssets().openFd(song);

                            	task.execute(afd);
							}
							catch (IOException e) {
								e.printStackTrace();

								trackInfoTask = null;
								pendingTrackItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											removeDialog(DIALOG_GETTING_INFO);
											fillTrackInfo(item, null);
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
                        }
                        else {
							RemoteInfoTask task = new RemoteInfoTask(listener);

                        	trackInfoTask = task;

                        	task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item there is nothing to fetch, so the progress dialog is removed;
                    // the removal is posted rather than done while the dialog is being prepared.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                Radio257883.this.removeDialog(DIALOG_GETTING_INFO);
                            }
                        });
                    }
                }

                break;
            }
        }
    }

    /**
     * Builds each dialog once; removeDialog discards it, so the next showDialog builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);

                // The inflated view is kept in trackInfoView, which onPrepareDialog and
                // onSaveInstanceState read.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                // OK and cancel both clear showingTrackInfo, so the dialog is neither refilled nor
                // saved as open afterwards.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }

                });

                dialog = builder.create();

                break;
            }

            case DIALOG_GETTING_INFO: {
                ProgressDialog dialog2 = new ProgressDialog(this);

                dialog2.setMessage(getString(R.string.getting_track_info));
                dialog2.setIndeterminate(true);

                // Cancelling the progress dialog stops the task and clears the pending item, so it
                // is not saved for a later recreation. Nothing happens if no task is running.
                dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);

                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }

                });

                dialog = dialog2;

                break;
            }

            default:
                dialog = super.onCreateDialog(id);

                break;
        }

        return dialog;
    }

    /**
     * Coming back from the stopped state, an expandable list is brought up to date from the
     * manager's last status. EXPANDED triggers another expand, and SAVED triggers a load of a file
     * up to one day old. Other statuses do nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio257883_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onPause()
    {
        // Stores scroll position, playback state and current index before the screen can be
        // killed. configRetained is set again only when a configuration change retains state.
        super.onPause();

        savePlaybackPosition();

        configRetained = false;
    }

    @Override
    protected void onDestroy() {
        // A running info task is cancelled and the pending item cleared. The service reference is
        // dropped, so later null checks treat the service as absent.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * When shareOnToolbar is set, Share becomes an always-visible toolbar action with its own
     * icon; otherwise it is removed. The refresh item is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareOnToolbar) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            // A spinner requested before the menu existed starts now that refreshItem is
            // available.
            if (startProgressWhenReady) {
                startRefreshAnimation();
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

    /**
     * Items that set handled return true, and the rest fall through to the superclass. This
     * includes both shuffle choices, which change the mode and then still reach super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        boolean handled = false;

        switch (mi.getItemId()) {
            case R.id.refresh:
                // Refresh stores the scroll position first, then asks the manager to expand the
                // list again.
                savePlaybackPosition();
                expandPlaylist();

                buildAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // The share text prefers the service: its now-playing text unless that is empty or the
            // no_track text, plus the uri of a remote item. Without a track in the service, the
            // playlist's current item is described instead. An empty result falls back to the app
            // name.
            case R.id.share: {
                String nowPlaying = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem item = audioService.getCurrentItem();

                    if (item != null && item.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }

                        nowPlaying += item.uri;
                    }
                } else {
                    if (playlist != null) {
                        int trackIndex = playlist.getCurrentIndex();

                        if (trackIndex != -1) {
                            nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                        }
                    }
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(intent);

                handled = true;
                break;
            }

            // The stop item sends the service's own stop action; without a service it is consumed
            // without effect.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat choices count as handled only when a playlist exists; otherwise super gets
            // the item.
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

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(mi);
        }

        return true;
    }

    /**
     * Marks that the activity is being recreated with retained state; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    //</editor-fold>

    @Override
    public void onClick(View v) {
        // Routes control taps. Play hands the current list to the service and plays its current
        // index, or 0 without a list. Previous and next go to the service only when it plays this
        // list. Otherwise only the local cursor moves and the rows are redrawn.
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    buildAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                // switches to SEQUENTIAL.
                Playlist.ShuffleMode mode = getPlaylistMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The starting mode is the playlist's, or OFF without one.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                switch (mode) {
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
            }
        }
    }

    /**
     * Builds a row's context menu. Every entry uses the row position as its item id and the action
     * constant as its group id, which is how onContextItemSelected decodes it. An invalid position
     * gets no entries. An item without data gets a generic header and no info entry.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio; the notification, alarm and share
            // entries depend only on their flags.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(CONTEXT_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(CONTEXT_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A position of -1 goes straight to super; otherwise the group id picks the action. Groups
     * handled here return true even when their preconditions fail, and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position != -1) {
            int group = item.getGroupId();

            switch (group) {
                // The three sound actions share one path. With write-settings access, the storage
                // check runs at once; otherwise the user is first sent to grant it. Codes 1, 2 and
                // 3 select ringtone, notification and alarm.
                case CONTEXT_RINGTONE: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }

                case CONTEXT_NOTIFICATION_SOUND: {
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }

                case CONTEXT_ALARM_SOUND: {
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }

                case CONTEXT_SHARE: {
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);

                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
                }

                // Setting pendingTrackItem before showDialog matters, because onPrepareDialog
                // reads it to start the fetch.
                case CONTEXT_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            pendingTrackItem = audioItem;

                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    break;
                }

                case CONTEXT_PLAY_HERE:
                case CONTEXT_PLAY: {
                    playTrack(position);

                    buildAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause and stop act only on the row that is the current track of the list the
                // service is playing. For any other row nothing happens, and the item still counts
                // as handled.
                case CONTEXT_PAUSE: {
                    if (audioService != null && playlist != null) {
                        boolean trackIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                        boolean thisTrackIsCurrent = trackIsCurrent && playlist.isCurrentIndex(position);

                        if (thisTrackIsCurrent) {
                            audioService.playerType = 3;

                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }

                case CONTEXT_STOP: {
                    if (audioService != null && playlist != null) {
                        boolean trackIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                        boolean thisTrackIsCurrent = trackIsCurrent && playlist.isCurrentIndex(position);

                        if (thisTrackIsCurrent) {
                            audioService.playerType = 3;

                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }

                // Reset zeroes the stored progress of the row. For the playing track the service
                // position is reset as well. Other rows need the cache service. Rows are redrawn
                // only when something was reset.
                case CONTEXT_RESET: {
                    if (audioService != null && playlist != null) {
                        boolean trackIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                        boolean thisTrackIsCurrent = trackIsCurrent && playlist.isCurrentIndex(position);
                        boolean reset = false;

                        if (thisTrackIsCurrent) {
                            audioService.playerType = 3;

                            audioService.setAutoPlay(false);
                            audioService.resetPosition();

                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            }

                            reset = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);

                                reset = true;
                            }
                        }

                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }

                            return true;
                        }
                    }
                    break;
                }

                // Downloads only non-stream items that allow it. The bound cache service is used
                // directly; when it is not bound, a DOWNLOAD intent with autoplay off starts it.
                case CACHE_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Download-and-play packs a play request for this row into a PendingIntent that is
                // handed over with the download. The play intent carries the track index, player
                // type, playlist id, the manager's action prefix, the title and a load intent for
                // PLAYLIST_FILE_NAME.
                case CACHE_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int playIntentCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.PLAY", null,
                                    this, AudioService.class);

                            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);

                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX", Radio257883_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", title);
                            }

                            // A fixed list is saved here, as the load intent reads its file.
                            if (!playlistExpandable) {
                                savePlaylist();
                            }
                            Intent loadIntent = Radio257883_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);

                            // PendingIntents with equal intents and the same request code are
                            // shared and keep their first extras, so fresh codes from
                            // RequestCodes.next() keep each request's own extras.
                            playIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, playIntentCode, playIntent, 0);

                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT", pendingIntent);

                                    startService(intent);
                                }
                            } else {
                                // If no PendingIntent could be made, an error toast is shown and
                                // no download is started.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            buildAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service; without it nothing happens.
                case CACHE_CANCEL: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                // Delete works like download, either directly on the bound service or through a
                // DELETE intent.
                case CACHE_DELETE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", audioItem.uri);

                                startService(intent);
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

        return super.onContextItemSelected(item);
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by
     * requestWriteSettingsPermission. If access is now granted, the saved action resumes with the
     * pending code and row; otherwise both are cleared. The answer is read from canWriteSettings,
     * not from resultCode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    saveWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Row taps play that row; negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);

            buildAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    //<editor-fold desc="onRequestPermissionResult">
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The request code is the one (1, 2 or 3) that saveWithPermission passed to
        // requestPermissions. The pending fields are cleared afterwards on every path, including a
        // denial.
        switch (requestCode)
        {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    //</editor-fold>

    // <editor-fold desc="Private">
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configRetained;
    protected RecyclerView recyclerView;

    /**
     * True only on a fresh launch that is not from the notification. The first auto-play decision,
     * in refreshPlaylistView or the audio connection, clears it.
     */
    private boolean autoPlayOnStart;
    /**
     * Content of the track info dialog. onPrepareDialog reads these fields, and the fetch
     * callbacks and fillTrackInfo write them. They are saved with the instance state so the dialog
     * can be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Scroll offset of the dialog, restored by a posted scrollTo once the description is set.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; non-null while the progress dialog's work is pending. It
     * is saved under GettingTrackInfo.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task, kept for cancelling and cleared when its result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose status fetch gave no info; isNewHtml uses it to skip a second
     * fetch of the same uri. Declared volatile, so a write on one thread is seen by reads on
     * another.
     */
    volatile String lastBadHtml;
    /**
     * The menu's refresh item; null when the menu has not been built or needRefreshAction is off.
     */
    private MenuItem refreshItem;
    /**
     * Whether the menu should carry a refresh item; set for expandable lists.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a spinner request made while refreshItem was null. onCreateOptionsMenu starts the
     * spinner, and stopRefreshAnimation clears the request.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the resource arrays mark the list as needing expansion by the manager. It decides
     * between a manager load and a resource build, and whether onStop and onRestart talk to the
     * manager.
     */
    private boolean playlistExpandable;
    /**
     * True while the track info dialog is meant to be open; saved so recreation can refill it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Cache file name passed to switchFile when the cache service connects.
     */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";
    /**
     * Context menu group ids. The first three equal the codes that saveWithPermission and
     * onRequestPermissionsResult map to ringtone, notification and alarm.
     */
    private static final int CONTEXT_RINGTONE = 1;
    private static final int CONTEXT_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_ALARM_SOUND = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int CACHE_DOWNLOAD = 12;
    private static final int CACHE_CANCEL = 13;
    private static final int CONTEXT_PLAY_HERE = 14;
    private static final int CONTEXT_PLAY = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_RESET = 18;
    private static final int CACHE_DELETE = 19;

    /**
     * Action and row waiting on a permission or settings round trip; -1 in both means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;
    /**
     * Bound cache service, set in cacheConnection; the cache actions fall back to start intents
     * while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * The list the adapter shows. It is replaced by the manager's list, or by the service's own
     * instance when that is the same list.
     */
    private Playlist playlist;
    private CacheLoader cacheRequest;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    /**
     * audioServiceBound is set by the connection callback; bindRequested marks a bind still
     * waiting for that callback.
     */
    private boolean audioServiceBound = false;
    private boolean bindRequested = false;
    /**
     * Flags deciding which context menu entries appear and which context actions run.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareOnToolbar = true;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Visibility the blinker applies on its next tick; it flips every tick.
     */
    private boolean blinkVisible = false;
    private ImageButton playButton;

    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it may
     * touch dialogs and views.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Track to play once on a fresh launch, from the AutoPlayTrack extra; -1 means none. It is
     * reset after the first auto-play decision.
     */
    private int autoPlayTrack = -1;
    /**
     * Last title shown, kept so it survives recreation and can be compared with the no_track text.
     */
    private String statusText;

    /**
     * Returns the saved mode, else the playlist's or the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        // valueOf throws for a string that is not a mode name; setShuffleMode stores mode.name(),
        // which parses back.
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev665279.app975260.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the shuffle mode to this list and to the list the service holds, which may be a
     * different object. The mode is also stored so getPlaylistMode picks it up later; commit
     * writes synchronously. A non-empty message is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, but the service gets the mode through its own setter and the
     * value is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A single Toast is reused, so quick repeated taps replace the shown text instead of queueing
     * several toasts.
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
     * Asks the manager to load PLAYLIST_FILE_NAME if it is no older than the given age. The answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257883.PlaylistManager.action.LOAD", null,
                this, Radio257883_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * The list reaches the manager through setCurrentPlaylist, not as an extra, and it is set
     * before the save request starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257883.PlaylistManager.action.SAVE", null,
                this, Radio257883_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);

        Radio257883_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Expands the refresh item's action view as the spinner. Without the item, the request is
     * deferred through startProgressWhenReady.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Starts a fresh expansion. An empty list with the same path, id and modes as the
     * resource-built one is placed with the manager. The intent names the four resource arrays and
     * asks for a save afterwards. Completion arrives as PLAYLIST_EXPANDED or as an ERROR with
     * ERROR_EXPANDING, and both stop the spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257883.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio257883_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.path = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio257883_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257883_track_files);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257883_track_titles);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257883_track_descriptions);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257883_track_types);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Gives the user-facing name of a RingtoneManager type for the refusal toasts in
     * setRingtoneFromItem.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return result;
    }

    /**
     * Looks up the time view lazily and caches it; does nothing while the view is absent.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Updates the elapsed time once a second and reposts itself only while the service is playing,
     * so a pause or stop ends the chain. A position of -1 shows 0:00. With a seek bar the repost
     * goes through it, otherwise through the time view.
     */
    private final Runnable progressTicker = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);

                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);

                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Pause replaces play only when isPlaying is true and the service plays this list; a service
     * playing another list still leaves play visible.
     */
    private void updatePlaybackButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for null and for the uri that last gave no stream info, so that uri is not fetched
     * again.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Clears the pending fetch at once, then on the handler's thread swaps the progress dialog for
     * the info dialog filled from the stream info.
     */
    private void showStreamInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);

                    fillTrackInfo(item, streamInfo);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String shoutcast;

        // Only real stream info adds the song line and listener figures. Null or StreamInfo.empty()
        // leaves just the item title and an empty status block.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            // Example: item title Station and song Tune give Station, a blank line, then Tune; an
            // empty song title leaves Station alone.
            trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle()
                    : item.title;

            // The status block has one line each for online or offline (a non-zero status means
            // online), current and unique listeners, peak, maximum and bitrate.
            shoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners))
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners))
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        // Stream info carries no artist, album or year, so those fields are emptied and
        // onPrepareDialog hides their sections.
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Attaches an adapter on the first call and otherwise hands the adapter the new list. It then
     * scrolls to the row saved as listIndex, 0 by default. When both list and service are ready,
     * it makes the one-time auto-play decision.
     */
    private void refreshPlaylistView() {
        PlaylistAdapter adapter;

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
           adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257883);

            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // An explicit AutoPlayTrack wins over autoPlayOnStart. Either one plays only when the
        // service is stopped, or paused on a different list, so a playing service, or one paused
        // on this list, is left alone. With neither flag set, nothing changes.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean trackIsCurrent = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !trackIsCurrent)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean trackIsCurrent = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !trackIsCurrent)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayOnStart = false;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Stores the first fully visible row as listIndex (0 when no row is fully visible), plus the
     * list's playback state and current index.
     */
    private void savePlaybackPosition()
    {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstItem);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt(SETTINGS_CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is present and holds the same list as this screen; controls and
     * broadcasts use it to ignore playback of other lists.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * statusText is updated even when the view is missing, so the value is still saved and
     * compared later.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Moves the list to the row, then plays it through the service if the adapter has an item
     * there. trackTitleView is cleared so that refreshPlaybackUi sets the new title. With a
     * service reference but no binding, the service is bound with the play intent, and the
     * connection callback refreshes the controls.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);

                audioService.playerType = 3;

                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", trackIndex);

                startService(intent);

                trackTitleView = null;

                if (!audioServiceBound) {
                    bindRequested = true;

                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Refreshes only while the service plays this list, and fetches the title only when
     * trackTitleView is null. While playing, any earlier ticker is removed before a new one is
     * posted, so only one chain runs.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();

                if (pos != -1) {
                    String text = TimeFormatter.format(pos);

                    setTimeText(text);
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressTicker);
                    currentTimeView.postDelayed(progressTicker, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlaybackButtons(audioService.isPlaying());
        }
    }

    // Checks the cache records of the playlist's items against the files on disk, in place of a
    // check that is still running
    private void startCacheSync() {
        if (syncTask != null) {
            syncTask.cancel(true);
        }
        // The task gets the activity before execute, since doInBackground reads all its state
        // through that field.
        syncTask = new CacheSyncTask();
        syncTask.activity = this;
        syncTask.execute();
    }

    // Hands the freshly loaded playlist to the audio service, keeping the
    // current track position when the service already plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The service's list is replaced only if it matches the current one, or is the same list
        // as the new one. In the second case the service's current track is located again in the
        // new list.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {
                Playlist.ensureInitialized();

                // When the service list does not match the current one, the current index is
                // carried over. It keeps the old index when that still points at the service's
                // current item; otherwise it uses that item's index in the new list, found by item
                // and then by uri. Example: a service on index 2 whose item moved to 5 gives 5. An
                // item that is not found leaves the new list's index alone.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int oldIndex = oldPlaylist.getCurrentIndex();

                    if (oldIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                        AudioItem oldAudioItem = audioService.getCurrentItem();

                        if (oldAudioItem != null) {
                            oldIndex = newPlaylist.indexOf(oldAudioItem);

                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOfUri(oldAudioItem.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }

                // The playback state is copied so the new list reports what the service is doing.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);

            audioService.playerType = 3;
        }
    }

    /**
     * Runs when the audio service binds; the binder holds a reference to the service. After the
     * controls refresh, a paused service on this list starts the blinker. Then the two lists are
     * reconciled. A non-empty service list that is the same list replaces this screen's object so
     * both share it; otherwise the service gets this list.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceRef.get();

            audioServiceBound = true;

            refreshPlaybackUi();

            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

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

                // mayPlay allows auto-play only when the service is stopped or paused on a
                // different list. autoPlayTrack is handled first and clears both flags; otherwise
                // autoPlayOnStart may play row 0.
                boolean trackIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !trackIsCurrent);

                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }

                if (autoPlayOnStart) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its reference.
        public final void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
        }
    };

    /**
     * On connect, the cache is switched to CACHE_FILE_NAME, this screen's cache file is requested,
     * and a sync checks the cache record of each list item.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.switchFile(CACHE_FILE_NAME);
            cacheService.requestLoad("Radio257883_cache.dat");
            startCacheSync();
        }

        // cacheRequest is cleared along with the flag.
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheRequest = null;
        }
    };


    /**
     * Each tick flips the time text between visible and invisible. The Paused state starts the
     * blinker, and each place that stops it also sets the text visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reports whether the device has a phone radio; a missing TelephonyManager counts as having
     * one.
     */
    private boolean hasTelephony() {
        boolean hasTelephony;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            hasTelephony = true;
        }

        return hasTelephony;
    }

    /**
     * From API level 23 (M), writing system settings needs the user's grant, checked with
     * Settings.System.canWrite; earlier levels need no grant.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }

        return canWriteSettings;
    }

    /**
     * Keeps the action and row, then explains the request in a dialog. OK opens the system
     * write-settings screen for this package with request code 50, which onActivityResult answers.
     * Cancel and back clear the pending pair. Both buttons share one listener, so which tells them
     * apart.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.mivorio.dev665279.app975260"));

                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Runs a sound action once storage access is granted. Without access, a rationale dialog or a
     * direct request asks for the permission, using the action code as the request code so
     * onRequestPermissionsResult can finish the action and clear the pending pair. With access,
     * the action runs now and the pair is cleared here.
     */
    private void saveWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int havePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (havePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode was set to the request code just above, so
                                // this matches the request code used in the direct request path.
                                ActivityCompat.requestPermissions(Radio257883.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Radio257883.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                // Request code 3 maps to ringtone type 4. getRingtoneTypeName accepts only 1, 2 and
                // 4 and throws on anything else, so passing 3 through would throw.
                case 3:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * OK and Cancel share the click listener; back or an outside touch goes to the cancel
     * listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(this);

        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Needs mounted external storage, a list and a valid row. Live streams are refused with a
     * toast, and so are ringtone requests on a device without a phone radio. Otherwise
     * SetRingtoneService gets the item, the list's folder and the type.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            String rootPath = playlist.folder;

                            intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER", rootPath);
                            intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev665279.app975260.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev665279.app975260.Radio257883.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // trackIsCurrent is taken before playlist is replaced, so it tells whether the
                // service held no list or the previous one; in that case the service is then given
                // the new list.
                boolean trackIsCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // A loaded list gets repeat OFF and the stored shuffle mode. The steps run in
                // order: the service sync uses the new list, the view shows it, a cache sync runs
                // if the cache is bound, the list is saved, then the controls and blinker are
                // refreshed.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist p = Radio257883_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    if (cacheBound) {
                        startCacheSync();
                    }

                    savePlaylist();

                    if (trackIsCurrent) {
                        audioService.setPlaylist(playlist);

                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev665279.app975260.Radio257883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list is usable, so a fresh expansion starts.
                expandPlaylist();
            } else if ("com.mivorio.dev665279.app975260.Radio257883.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without the cache sync and save, since the expand request
                // already asked the manager to save. The spinner stops whether or not a list
                // arrived.
                boolean trackIsCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist p = Radio257883_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (trackIsCurrent) {
                        audioService.setPlaylist(playlist);

                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev665279.app975260.Radio257883.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev665279.app975260.Radio257883.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus. Only an expansion error stops the
                // spinner; save and load errors leave the screen as it is.
                String statusString = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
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
     * Reacts to the audio service's broadcasts, but only while the service plays this screen's
     * list; the rows are redrawn after each state change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                // Preparing shows the new title and the pause button and resets the time. Playing
                // restarts the ticker through refreshPlaybackUi. Paused shows play and blinks the
                // time. Stopped resets time and seek bar and blanks the title unless it already
                // reads no_track. Every state except Paused stops the blinker and shows the time.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlaybackButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlaybackButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlaybackButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlaybackButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action)) {
                // The time text follows the seek position even when there is no seek bar.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. While the service is stopped and the title is not
                // no_track, a new text becomes an empty title instead, matching the Stopped
                // handling.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");

                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache record of each list item with the files on disk
     * and with the service's playback. It reads the activity's fields from the worker thread and
     * returns whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio257883 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged = false;

            // Runs only with a list and a bound cache service; queued items are downloaded only
            // when NetworkState allows it.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean downloadItems = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean trackIsCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current item for the isSameAs checks below.
                    AudioItem currentAudioItem = trackIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount; ++i) {
                        // Cancellation is checked before each item, so a new sync or onStop ends
                        // the loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentAudioItem);

                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);

                                // A saved record whose file is gone is marked unsaved. An unsaved
                                // record in DOWNLOADED state is marked saved when its file exists
                                // and reset to NONE when it does not.
                                if (item.saved) {
                                    boolean localFile = activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.cacheService.getCachePath(item.fileName)).exists();

                                    if (!localFile) {
                                        activity.cacheService.setItemSaved(uri, false);
                                        cacheChanged = true;
                                    }
                                } else {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean localFile = activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.cacheService.getCachePath(item.fileName)).exists();

                                        if (localFile) {
                                            activity.cacheService.setItemSaved(uri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        cacheChanged = true;
                                    }
                                }
                                // QUEUED items are downloaded when allowed. A PLAYING or STREAMING
                                // record on any item other than the service's current one is set
                                // to STOPPED.
                                CacheItem.CacheState cacheState = item.state;

                                if (downloadItems && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!trackIsCurrent || !isCurrentItem) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Other service states leave it
                            // unchanged.
                            if (trackIsCurrent && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; download and playback
                    // states are left alone.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);

                                if (item.saved) {
                                    boolean localFile = activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.cacheService.getCachePath(item.fileName)).exists();

                                    if (!localFile) {
                                        activity.cacheService.setItemSaved(uri, false);
                                        cacheChanged = true;
                                    }
                                } else {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean localFile = activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.cacheService.getCachePath(item.fileName)).exists();

                                        if (localFile) {
                                            activity.cacheService.setItemSaved(uri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }

                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the rows are redrawn only after an uncancelled pass that
         * changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;

            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The running cache sync; startCacheSync cancels and replaces it, and onStop cancels it.
     */
    private CacheSyncTask syncTask;

    // </editor-fold>
}
