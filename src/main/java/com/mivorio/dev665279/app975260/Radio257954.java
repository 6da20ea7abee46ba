/*
 * Shows a radio playlist in a RecyclerView and controls playback through an AudioService and an
 * AudioCacheService, which it binds in onStart and unbinds in onStop. The list is either built
 * directly from resource arrays or, when it is expandable, obtained by sending intents to
 * Radio257954_PlaylistManager, whose answers come back as local broadcasts to
 * PlaylistManagerReceiver. Playback state reaches the buttons, the title and the time text through
 * AudioServiceReceiver broadcasts and a one-second progress runnable that posts itself again. A
 * CacheSyncTask brings cache records into line with the files on disk and with the service's
 * state. Row context-menu items carry their action as group id and the playlist position as item
 * id; they start playback, downloads, sharing and track info dialogs, and set sounds through
 * permission steps that keep the request in pendingRequestCode and pendingItemIndex.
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
 * The activity is the click listener for the control buttons. Through the two PlaylistAdapter
 * interfaces it also receives row taps and builds each row's context menu. Most state lives in
 * fields that the lifecycle methods, the service connections and the broadcast receivers below
 * update in turn.
 */
public class Radio257954 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
    private static boolean defaultEnabled = true;

    /**
     * A toolbarColor of -1 leaves both the stored toolbarColor and the controls bar background
     * unchanged, but the title color is still applied. applyToolbarColors in turn treats a
     * titleColor of -1 as a request to take the color from the toolbar theme.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(titleColor);
    }
    
    /**
     * Undoes what onStart set up so that the next onStart can set it up again. Each resource is
     * released only if it is held, and its field is reset to the value that onStart tests before
     * binding or registering.
     */
    protected void onStop() {
        super.onStop();

        // save the expanded playlist, unless the PlaylistManager is still running
        if (playlistExpandable && !Radio257954_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        
        // Cancelling stops the background loop at its next isCancelled check, and onPostExecute
        // tests the flag as well, so a sync started before the stop does not refresh the list
        // afterwards.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        // serviceBindRequested is reset together with serviceBound because onStart binds only when
        // both are false. If it stayed set, the next start would not bind.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        
        // Each receiver field is set to null after unregistering, because onStart creates and
        // registers a new receiver only when the field is null.
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // While the service plays, the progress runnable posts itself again every second, so its
        // pending callback is removed here to end that loop.
        if (timeView != null)
            timeView.removeCallbacks(progressUpdater);
        
        // Dropping the cached title view makes refreshPlaybackUi write the now-playing title again
        // on the next start, since it sets the title only while titleView is null. The seek bar is
        // looked up again by the Stopped branch of the state receiver.
        titleView = null;
        seekBar = null;
        
        // Also clears startProgressOnReady, so a spinner request made before the stop is not
        // resumed when the menu is rebuilt.
        stopRefreshSpinner();
    }
    
    /**
     * The text is built as "title (album, artist, year)", with empty parts left out and the uri
     * appended when the track is shareable. Example: title "Song", album empty, artist "Band",
     * year "2001" gives "Song (Band, 2001)". With no title only the uri is used. The result is
     * always wrapped in the listening_to string.
     */
    private String nowPlayingText(AudioItem track) {
        // Stays empty when the track is null or has neither a title nor a uri; the result is then
        // the listening_to text formatted with an empty string.
        String message = "";
        
        if (track != null && track.title != null && track.title.length() > 0) {
            boolean hasAlbum = track.album != null && track.album.length() > 0;
            boolean hasArtist = track.artist != null && track.artist.length() > 0;
            boolean hasYear = track.year != null && track.year.length() > 0;
            
            message = track.title;
            
            if (hasAlbum || hasArtist || hasYear) {
                message = message + " (";
                if (hasAlbum) {
                    message = message + track.album;
                    if (hasArtist) {
                        message = message + ", " + track.artist;
                    }
                    if (hasYear) {
                        message = message + ", " + track.year;
                    }
                } else if (hasArtist) {
                    message = message + track.artist;
                    if (hasYear) {
                        message = message + ", " + track.year;
                    }
                } else if (hasYear) {
                    message = message + track.year;
                }
                message = message + ")";
            }
            
            // Only remote tracks get their uri, separated from any title text by one space.
            if (track.isRemote()) {
                if (message.length() > 0)
                    message = message + " ";
                message = message + track.uri;
            }
        } else {
            // Without a title the uri alone becomes the message, whether or not the track is
            // remote.
            if (track != null && track.uri != null && track.uri.length() > 0) {
                message = track.uri;
            }
        }
        
        return getString(R.string.listening_to, message);
    }
    
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Whether the parent is reachable is left to the shared static helper, which is asked about
     * the "material" key.
     */
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }
    
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    /**
     * This label and the activity title below are the analytics names. onItemClick and the play
     * actions evaluate them after playback has been started.
     */
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257954_activity_title);
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Lower-casing "Radio" and adding the suffix gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Picks the shuffle mode in priority order: the mode saved by setShuffleMode, then the loaded
     * playlist's mode, then the service's mode, and SEQUENTIAL when none of these exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            // Enum valueOf either returns a constant or throws IllegalArgumentException for an
            // unknown name, so the null test below only catches the case where nothing was saved.
            // setShuffleMode stores name() values, which parse back without error.
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        
        return shuffleMode;
    }
    
    /**
     * A named preferences file for the shuffle and repeat modes. It is separate from the
     * activity's own getPreferences file, which holds the list scroll position and the playback
     * state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev665279.app975260.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * Records where the list is scrolled so that refreshList can scroll back there, plus the
     * playlist's playback state and current index when a playlist is loaded. Nothing is saved
     * before onCreate has set up layoutManager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list or a single tall row. Position 0 is stored instead, so
            // the later scrollToPosition gets a valid row.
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
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Each of these three codes is both the request code passed to requestPermissions and the
     * value kept in pendingRequestCode. This lets onRequestPermissionsResult and
     * setAsSoundPermitted map a code back to a RingtoneManager sound type.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;
    
    /**
     * Passed only to startActivityForResult for the write-settings screen, so onActivityResult can
     * tell that return apart from the permission codes.
     */
    private static final int REQUEST_SETTINGS_PERMISSION = 50;

    /**
     * One helper is shared by all instances of the activity; it answers the reachability check in
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();
    /**
     * Created and registered with the local broadcast manager in onStart, then unregistered and
     * set back to null in onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private int toolbarColor;
    
    /**
     * Resolved once in onCreate while it is still -1. It is later passed to AppInfo.getAppName
     * when a share needs the app name as a fallback.
     */
    int appNameId = -1;

    /**
     * Together with pendingItemIndex this holds a sound request across the permission dialogs and
     * the system settings screen. A value of -1 in both means nothing is pending, and the paths
     * that finish or abandon the request set both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, so each new mode message replaces the
     * text of the reused toast.
     */
    private Toast toast = null;
    
    // 0xDFFFFFFF marks a color that has not been resolved yet
    private int themeColor = -536870913;
    /**
     * Set in applyToolbarColors together with themeColor: it becomes the toolbar theme's accent
     * color, or equals themeColor when there is no toolbar theme.
     */
    private int themeTintColor = -536870913;
    /**
     * True while the track info dialog is meant to be open; the dialog's OK and cancel handlers
     * clear it. It is saved across recreation, and while it is set onCreate loads the playlist
     * with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Set by cacheConnection. Without it, cancel download does nothing and restart skips resetting
     * the saved progress.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Set as soon as a bind is requested, before serviceBound turns true in the connection
     * callback, so onStart does not request a second bind while one is still pending.
     */
    private boolean serviceBindRequested = false;
    /**
     * These three flags start false. They gate both the sound entries that onCreateTrackMenu adds
     * and the matching cases in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates both the share entry of the row menu and its handler.
     */
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is shown in the toolbar or removed
     * from the menu.
     */
    private boolean shareMenuShown = true;
    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels the task and clears this field.
     */
    private CacheSyncTask cacheTask;
    /**
     * Obtained in onCreate. The three receivers registered in onStart are registered and
     * unregistered through it, so they get broadcasts only from inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean blinkVisible = false;
    
    /**
     * Created while the activity's fields are initialised on the main thread, so runnables that
     * task callbacks post to it run on the UI thread, where dialogs can be removed and shown.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation read in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * The track position requested by the launching intent's AutoPlayTrack extra, or -1 when there
     * is none. refreshList or the service connection plays it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;
    
    /**
     * True only on a fresh creation that did not come from a notification. It makes the first
     * track play once both the playlist and the service are available.
     */
    private boolean autoPlayOnStart;
    /**
     * Whether the options menu keeps the refresh action. It is set in onCreate from whether the
     * playlist is expandable and carried across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * starts the spinner when this is set.
     */
    private boolean startProgressOnReady;
    
    /**
     * True when Playlist.isExpandable says the list must be built through
     * Radio257954_PlaylistManager rather than directly from resources. Only in this case does
     * onStop save the list and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * Set when the activity hands back a non-configuration instance, and cleared again in onPause.
     */
    private boolean retainedForConfigChange;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The loaded list shown in the recycler. onServiceConnected replaces it with the service's own
     * instance when both describe the same list, so the activity and the service then share one
     * object.
     */
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    /**
     * Set from the binder in playbackConnection and cleared in onDestroy; most methods test it for
     * null before acting.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader statusLoader;
    /**
     * Each tick flips the time text between visible and invisible. blinkVisible holds the state
     * for the next tick.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public final void run() {
            if (timeView != null) {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string by the state receiver.
     */
    private String statusText;
    /**
     * The refresh menu item while the menu shows it, otherwise null. The spinner methods expand or
     * collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * The inflated body of the track info dialog. onCreateDialog creates it; onPrepareDialog and
     * onSaveInstanceState read it.
     */
    private View trackInfoView;

    /**
     * The scroll offset of the track info dialog. onSaveInstanceState reads it from the live view
     * and onPrepareDialog restores it.
     */
    int trackInfoScrollY;
    /**
     * The texts shown by the track info dialog; a null or empty field hides its section. They are
     * saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose info is being fetched. It is saved as a parcelable, so a recreated activity
     * knows a fetch was under way and loads the playlist with a maximum age of 0.
     * onContextItemSelected sets it before showing the wait dialog, and preparing that dialog
     * starts the fetch.
     */
    AudioItem pendingTrack;
    /**
     * The running info task. It is cancelled when the wait dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;

    /**
     * The uri of the last live stream whose info came back null or empty; that stream is not
     * queried again, and the value is saved across recreation. volatile makes a write from one
     * thread visible to the others.
     */
    volatile String lastBadHtml;
    /**
     * Shows the service's position on the seek bar and in the time text, using "0:00" when the
     * position is -1. It posts itself again after 1000 ms only while the service is playing, on
     * the seek bar if one exists and otherwise on the time view, so the loop ends by itself when
     * playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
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
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        timeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    
    /**
     * The request code picks the sound type (ringtone, notification, alarm). The position argument
     * is the playlist position passed from the context menu. Both are kept in the
     * pending fields so they survive the rationale dialog and the permission callback.
     */
    private void setAsSoundPermitted(int requestCode, int position) {
        // Stored first, so that the rationale dialog and the permission callback can continue with
        // the same sound type and row.
        pendingRequestCode = requestCode;
        pendingItemIndex = position;
        
        // Without storage permission the request becomes asynchronous. Either a rationale dialog
        // is shown whose OK button asks for the permission, or the permission is requested
        // directly. In both cases the outcome arrives in onRequestPermissionsResult, which calls
        // setAsSound with pendingItemIndex.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            // The stored pendingRequestCode, which equals requestCode here,
                            // becomes the permission request code that onRequestPermissionsResult
                            // maps back to a sound type.
                            ActivityCompat.requestPermissions(Radio257954.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                            break;
                        case Dialog.BUTTON_NEGATIVE:
                        default:
                            // The cancel button abandons the request, so both pending fields are
                            // cleared.
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                };

                // Dismissing the dialog by cancelling it, for example with the back key, is
                // treated like the cancel button.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The permission is already held, so the sound is set at once. A code other than the
            // three known ones sets nothing, but the pending request is still cleared.
            switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_PERMISSION_NOTIFICATION:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_PERMISSION_ALARM:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }
    
    // response from asking to write settings when we don't have permission, after going to Settings
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's resultCode is not used; canWriteSettings checks the permission
        // again directly. If it is now granted and a request is pending, setAsSoundPermitted
        // continues with the storage-permission step; otherwise the pending request is dropped.
        switch (requestCode) {
        case REQUEST_SETTINGS_PERMISSION:
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                    setAsSoundPermitted(pendingRequestCode, pendingItemIndex);
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
            break;
        }
        
        // The base class is called for every request code, including the settings code handled
        // above.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    // response from asking to access external storage when we don't have permission
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a non-empty result whose first entry is granted sets the sound. A denial, or an
        // empty result array as delivered when a request is interrupted, sets nothing. Codes other
        // than the three sound codes go to the base class.
        switch (requestCode) {
        case REQUEST_PERMISSION_RINGTONE:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case REQUEST_PERMISSION_NOTIFICATION:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case REQUEST_PERMISSION_ALARM:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // The pending request is cleared after any result, including results for codes that the
        // base class handled.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }
    
    /**
     * Asks Radio257954_PlaylistManager to load the saved playlist file, passing the maximum age in
     * milliseconds; callers pass 0 or 86400000, which is 24 hours. The answer reaches
     * playlistReceiver as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257954.PlaylistManager.action.LOAD", null, Radio257954.this, Radio257954_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257954_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * A device counts as having telephony unless a TelephonyManager reports PHONE_TYPE_NONE; a
     * missing manager also counts as telephony. The result keeps ringtones off devices without a
     * phone.
     */
    private boolean hasTelephony() {
        TelephonyManager phoneManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    /**
     * Before Android 6.0 (API 23), writing system settings needs no runtime grant, so the check
     * passes; from that version on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        
        return true;
    }
    
    /**
     * Stores the sound request, then asks the user whether to open the system screen where this
     * app can be allowed to modify system settings. The screen's return is handled in
     * onActivityResult under REQUEST_SETTINGS_PERMISSION.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemIndex = position;
        
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case Dialog.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package: uri limits the settings screen to this app's own entry.
                    intent.setData(Uri.parse("package:com.mivorio.dev665279.app975260"));
                    startActivityForResult(intent, REQUEST_SETTINGS_PERMISSION);
                    break;
                case Dialog.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Runs one pass over the playlist off the UI thread, correcting cache records that disagree
     * with the files on disk or with what the service is playing. It returns a Boolean that is
     * true when any record changed. activity must be set before execute, because the background
     * code reads the playlist and both services through it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio257954 activity;
        
        /**
         * A cancelled task does no UI work; AsyncTask calls this method instead of onPostExecute.
         */
        protected final void onCancelled() {
        }
        
        /**
         * Runs on the UI thread. The task does not record which rows changed, so any change
         * redraws every row of the list.
         */
        protected final void onPostExecute(Object boxed) {
            final Boolean needsUpdate = (Boolean)boxed;
            
            if (isCancelled())
                return;
            
            // refresh the list, if there was a change
            if (needsUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
        /**
         * With the audio service bound, each tracked item gets the saved-flag checks, a download
         * start for queued items and a play-state correction. Without the service, only the
         * saved-flag and downloaded-file checks run. Both loops stop before the next item once the
         * task is cancelled.
         */
        protected final Object doInBackground(Object[] noparams) {
            boolean needsUpdate = false;
            
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
    
                if (activity.audioService != null) {
                    // When the service plays another list, an empty AudioItem is compared instead
                    // of its current item, and the play-state block below is skipped for every row
                    // because isPlayingThisList is false.
                    boolean isPlayingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = isPlayingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    
                    // visit each item in the list and ensure their state is correct
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean uriMatches = trackItem.isSameAs(playingItem);
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // test for invalid saved state
                                if (cacheItem.saved) { 
                                    // The file counts as present only when the record has a
                                    // non-empty file name and that name, resolved by getCachePath,
                                    // exists on disk. For example, a saved record with an empty
                                    // file name is marked unsaved.
                                    boolean fileExists = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists(); 
                                    if (!fileExists) {
                                        // mark it as deleted
                                        activity.cacheService.setItemSaved(uri, false);
                                        needsUpdate = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists(); 
                                        // if the file exists it is only marked as saved, otherwise treat it like it was never downloaded
                                        if (fileExists) {   
                                            // mark it as saved
                                            activity.cacheService.setItemSaved(uri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        needsUpdate = true;
                                    }
                                }
                                // state is taken from cacheItem as fetched above. A QUEUED record
                                // starts downloading only when NetworkState allows downloads and
                                // the track is downloadable and not live. A PLAYING or STREAMING
                                // record is reset to STOPPED unless the service is playing exactly
                                // this uri from this list.
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(trackItem.uri);
                                    }
                                } else
                                if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingThisList || !uriMatches) {
                                        // service is not playing this uri, so fix the states
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        needsUpdate = true;
                                    }
                                }
                            }
                            
                            // is the AudioService playing this uri?
                            if (isPlayingThisList &&  uriMatches) {
                                // The service's own state decides the row state: streaming gives
                                // STREAMING, other playback gives PLAYING, and paused gives
                                // PAUSED. Example: while the service streams row 2 of this list,
                                // row 2 is set to STREAMING and a change is reported.
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        state = CacheItem.CacheState.STREAMING;
                                    else
                                        state = CacheItem.CacheState.PLAYING;
                                } else {
                                    // if neither playing nor paused, keep whatever state is already set
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, state);
                                needsUpdate = true;
                            }
                        }
                    }
                } else {
                    // visit each item in the list and ensure their state is correct
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // test for invalid saved state
                                if (cacheItem.saved) { 
                                    boolean fileExists = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    
                                    if (!fileExists) {
                                        // mark it as deleted
                                        activity.cacheService.setItemSaved(uri, false);
                                        needsUpdate = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                        // if the file exists it is only marked as saved, otherwise treat it like it was never downloaded
                                        if (fileExists) {
                                            // mark it as saved
                                            activity.cacheService.setItemSaved(uri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        needsUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            
            // Boxed to fit the raw AsyncTask signature; onPostExecute unboxes it.
            return new Boolean(needsUpdate);
        }
    }
    
    /**
     * Sets themeColor from titleColor, or from the toolbar theme's text color when titleColor is
     * -1, then sets the tint color. It then applies themeColor to the play, pause and stop icons
     * and to the title and time texts. With a titleColor of -1 and no toolbar_theme attribute,
     * themeColor keeps the value it already had.
     */
    private void applyToolbarColors(int titleColor) {
        if (titleColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            themeColor = titleColor;
        }
        themeTintColor = themeColor;
        
        int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, theme);
            // The tint is the toolbar theme's accent color, defaulting to the title color. Without
            // a toolbar theme it equals the title color.
            themeTintColor = ThemeUtils.getAccentColor(themedContext, this.themeColor);
        }
        
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        
        TextView view = (TextView)findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(themeColor);
        }
        view = (TextView)findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(themeColor);
        }
        
        ImageView iv = (ImageView)findViewById(R.id.stop);
        if (iv != null)
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    
    /**
     * Checks, in order, that external storage is mounted, that pos names an item of the loaded
     * playlist, that the item is not a live stream, and that no ringtone is requested on a device
     * without telephony. Each failure shows a long toast. On success the item, the playlist folder
     * and the sound type are sent to SetRingtoneService.
     */
    private void setAsSound(int pos, int ringtoneType) {
        String message = null;

        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // soundTypeName throws IllegalArgumentException for any type other than ringtone,
            // notification or alarm; the callers here pass only those three.
            message = getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            
        } else if (playlist != null) {
            // An out-of-range pos yields no item, which leads to the could-not-get-item toast
            // rather than an exception.
            final AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    message = getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    message = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(Radio257954.this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                message = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            message = getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * The time view is looked up lazily and kept; if the layout has no such view, the text is
     * dropped.
     */
    private void setTimeText(String text) {
        if (timeView == null)
            timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) { 
            timeView.setText(text);
        }
    }
    
    private void setTrackTitle(String text) {
        // statusText is updated before the view check, so the text survives in the saved state
        // even when no title view exists.
        statusText = text;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) { 
            titleView.setText(text);
        }
    }
    
    /**
     * A null or empty message shows nothing. The single Toast is created on first use, and later
     * calls replace its text.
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
     * Both buttons share one listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). The cancel listener covers a dismissal by cancelling,
     * such as with the back key.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, buttonListener);
        builder.setNegativeButton(android.R.string.cancel, buttonListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }
    
    /**
     * Applies the repeat mode to the service and to the loaded playlist, stores its name under
     * REPEAT_MODE in getPrefs, and shows the message as a toast if one is given. The menu items
     * pass no message; the repeat indicator passes one.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Applies the shuffle mode to the loaded playlist and to the service's playlist, which may be
     * the same object. It stores the mode's name under PLAYLIST_MODE, which getPlaylistMode reads
     * first, so the choice outlives this activity.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Shows exactly one of the two buttons: pause only when isPlaying is true and the service
     * holds this playlist, play otherwise. For example, while the service plays another list, play
     * is shown here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisList = isPlaying && isPlayingThisPlaylist();
        
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlayingThisList)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlayingThisList)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
    
    /**
     * Maps a RingtoneManager type to its display name for the error toasts.
     */
    private String soundTypeName(int ringtoneType) {
        int typeResId;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            typeResId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeResId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            typeResId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeResId);
    }

    /**
     * Hands the manager a playlist descriptor with this activity's path, modes and id. It then
     * asks the manager, through an EXPAND intent, to build the tracks from the four resource
     * arrays and save them to the JSON file. The answer arrives as PLAYLIST_EXPANDED or as ERROR
     * with ERROR_EXPANDING, and both stop the spinner started at the end.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257954.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257954_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio257954/radio_playlist_975260_665279_257954";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The class name serves as the playlist id, the same id that the resource-built list in
        // onCreate uses.
        builder.id = getClass().getName();
        // The descriptor is set through the static setter before startService, so it is already in
        // place when the service handles the intent.
        Radio257954_PlaylistManager.setCurrentPlaylist(builder.build());
        
        // provide the needed resource list ids, the filename of a Json file to save our playlist, as well as a save flag
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257954_track_files);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257954_track_titles);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257954_track_descriptions);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257954_track_types);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257954_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        
        startRefreshSpinner();
    }
    
    /**
     * Until onCreateOptionsMenu has captured refreshItem, the request is only remembered in
     * startProgressOnReady, and menu creation starts the spinner later.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressOnReady = false;
        } else {
            startProgressOnReady = true;
        }
    }
    
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        
        startProgressOnReady = false;
    }
    
    /**
     * The playlist is placed in the manager's static slot before the SAVE intent is sent, so the
     * service saves this list. Its PLAYLIST_SAVED reply is ignored by the receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257954.PlaylistManager.action.SAVE", null, Radio257954.this, Radio257954_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", "Radio257954_playlist.json");
        Radio257954_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * Binds the playlist to the recycler, creating the adapter on first use with this activity as
     * the row click and menu listener. It then scrolls to the saved first row and starts any
     * requested autoplay once both the playlist and the service exist. It does nothing before the
     * recycler is set up.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257954));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is the first fully visible row stored by savePlaybackState, or 0 when
            // nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        
        // if the service is not already playing, then autoPlay it here
        if (playlist != null && audioService != null) {
            // if a track position being requested, then play it now
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSameAs(servicePlaylist);
                
                // Autoplay happens only when the service is stopped or when it is paused on a
                // different list. A pause on this same list is left alone. The request is consumed
                // either way.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) { 
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
                
            } else {
                // otherwise if requested to autoplay, then play the first track, unless it is currently playing
                // or paused on a different playlist
                if (autoPlayOnStart) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean sameList = playlist.isSameAs(servicePlaylist);
                    
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) { 
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }        
    }
    
    /**
     * Marks position as current, hands the playlist to the service and sends a play intent with
     * the track index through startService. The item is looked up through the adapter, so nothing
     * plays before refreshList has created the adapter, or while audioService is null.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter(); 
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", position);
            startService(intent);
            
            // Clearing titleView makes refreshPlaybackUi, whether called here or from
            // onServiceConnected after the bind, write the new track's title.
            titleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }
    
    /**
     * False while either the service or the playlist is missing, so playback UI updates wait until
     * both exist.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            return playlist.isSameAs(audioPlaylist);
        } else {
            return false;
        }
    }
    
    /**
     * Updates the title, time and buttons only when the service holds this playlist. The title is
     * written only while titleView is null, for example after onStop or playTrack; at other times
     * titles come from the NOW_PLAYING_TEXT_CHANGED broadcast.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            // set title
            
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String timeText = (position != -1) ? TimeFormatter.format(position) : "0:00"; 
                setTimeText(timeText);

                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        // Removing any pending run first keeps repeated refreshes from starting
                        // several one-second loops at once.
                        timeView.removeCallbacks(progressUpdater);
                        timeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }
    
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    
    // Checks the cache records of the playlist's items against the files on disk, in place of a
    // check that is still running
    private void startCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        // activity must be assigned before execute, because doInBackground reads everything
        // through it.
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }
    
    // carry the service's current track and state over to a newly loaded playlist, then hand it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. A service that holds no playlist
        // simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's list matches the activity's playlist field, the index search
                // is skipped and only the playback state is copied; the receivers assign the new
                // list to that field before calling, so the comparison is against the new list.
                // Otherwise the list is handed over only if it is the same list as the service's,
                // and a different list returns without changing the service.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the service's current
                    // item. Otherwise that item is searched for in the new list, first as an item
                    // and then by uri. Example: if index 3 no longer holds the current track and
                    // the track is found at 5, then 5 becomes current in the new list.
                    // setCurrentIndex is called only when isValidIndex accepts the result.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        // Takes the service from the binder's serviceRef, refreshes the controls, and starts
        // blinking the time if the service is paused on this list. It then shares one playlist
        // object with the service and runs any pending autoplay.
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            AudioService audio = (AudioService)binder.serviceRef.get();
            
            audioService = audio;
            serviceBound = true;
            
            refreshPlaybackUi();
            
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }
            
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A service whose non-empty list is the same as this one gives its instance to the
                // activity and the adapter. A service with no list, or an empty one, receives the
                // activity's list. A different non-empty list keeps playing.
                if (p != null && p.size() != 0) {
                    if (playlist.isSameAs(p)) {
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(p);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                
                // sameList is computed after the handover, so once the service holds this list,
                // autoplay happens only if the service is stopped, not paused. The autoplay
                // request is consumed whether or not a track plays.
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !sameList);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }
        
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    
    /**
     * The cache service is bound in onStart. cacheService stays null until it connects,
     * and callers fall back to starting the service with intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            AudioCacheService asc = (AudioCacheService)binder.serviceRef.get();
            
            cacheService = asc;
            cacheBound = true;

            // The sync starts only after the switch to the shared cache file and the load request
            // for this activity's cache file have been issued.
            cacheService.switchFile("audio_cache.dat");
            cacheService.requestLoad("Radio257954_cache.dat");
            startCacheSync();
        }
        
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            
            statusLoader = null;
        }
    };
    
    /**
     * Receives the manager's answers to LOAD, EXPAND and SAVE. A loaded or expanded list replaces
     * the activity's playlist, with repeat off and the shuffle mode from getPlaylistMode; it is
     * then synced into the service and shown. A missing saved list triggers an expansion from the
     * resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.mivorio.dev665279.app975260.Radio257954.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isService is decided before playlist is replaced, because it compares the
                // service's list with the activity's previous list. A service without a list
                // counts as using it.
                boolean isService = false;
                
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    isService = (p == null || p.isSameAs(playlist));
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                
                Playlist p = Radio257954_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's index and state are copied into the new list before the
                    // adapter shows it.
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (cacheBound) {
                        // The cache check runs here only when the cache service is already bound;
                        // otherwise its connection callback starts one.
                        startCacheSync();
                    }
                    // The loaded list, with the modes just applied, is written back through the
                    // manager.
                    savePlaylist();
                    
                    // now the list is loaded, give it back to the service if it was using it
                    if (isService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    
                    refreshPlaybackUi();
                    
                    // A service paused on this list starts the blinking time text, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else
            if ("com.mivorio.dev665279.app975260.Radio257954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no usable saved list, so the list is built from the resource arrays;
                // the PLAYLIST_EXPANDED answer arrives back in this receiver.
                expandPlaylist();

            } else 
            if ("com.mivorio.dev665279.app975260.Radio257954.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded list, but without a cache sync or a save, because
                // the EXPAND intent already asked the manager to save. The spinner stops even when
                // no list came back.
                boolean isService = false;
                
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    isService = (p == null || p.isSameAs(playlist));
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Radio257954_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    
                    // now the list is expanded, give it back to the service if it was using it
                    if (isService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();

            } else
            if ("com.mivorio.dev665279.app975260.Radio257954.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // ignore it
                
            } else 
            if ("com.mivorio.dev665279.app975260.Radio257954.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS");
                // valueOf throws for a status name that is not a PlaylistStatus constant. Only an
                // expansion error changes the UI, by stopping the spinner.
                PlaylistStatus status = (statusString != null) ? PlaylistStatus.valueOf(statusString) : null; 
                if (status != null) {
                    switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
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
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else
            if ("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Mirrors the service's broadcasts into the controls, but only while the service holds this
     * playlist, so another list's playback leaves this screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // if its not playing this playlist, then do nothing
            if (!isPlayingThisPlaylist())
                return;
            
            if ("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant; valueOf throws on
                // null or an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                // Stopped resets the seek bar and the time, shows play, ends blinking with the
                // time left visible, and clears the title unless it already shows the no_track
                // text.
                case Stopped:
                    if (seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if (seekBar != null) { 
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinker != null && timeView != null) {
                        blinker.stop();
                        // The blinker may have left the time text invisible, so it is made visible
                        // after the blinker stops.
                        timeView.setVisibility(View.VISIBLE);
                    }
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // While preparing, the now-playing text is shown and the pause button is already
                // offered.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    if (blinker != null && timeView != null) {
                        blinker.stop();
                        timeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) { 
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                // Playing restarts the progress loop through refreshPlaybackUi and ends any
                // blinking.
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    if (blinker != null && timeView != null) {
                        blinker.stop();
                        timeView.setVisibility(View.VISIBLE);
                    }
                    break;
                // Paused makes the time text blink to mark the pause.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null)
                        blinker.start();
                    break;
                default:
                    break;
                }
                // Every state change redraws all rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            if ("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from the SEEK_POSITION extra, or 0 when the extra is absent.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev665279.app975260.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else 
            if ("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text becomes no_track. A non-empty text that arrives while
                // the service is stopped and the title is not no_track clears the title instead.
                // Example: "Song" arriving after a stop, with "Song" as the current title, sets
                // "".
                String text = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = ""; 
                } else
                    text = getString(R.string.no_track);
                setTrackTitle(text);
            } else
            if ("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED".equals(action)) {
            } else
            if ("com.mivorio.dev665279.app975260.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title; a null message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Saved state is read back in onCreate, so nothing more happens here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }
    
    /**
     * Saves the track info dialog, the pending info fetch, the last failed stream, and the spinner
     * and refresh flags under the keys that onCreate reads back. The key strings in the two
     * methods must stay identical.
     */
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingTrack != null)
            state.putParcelable("GettingTrackInfo", pendingTrack);
        state.putString("LastBad7Html", lastBadHtml);
        
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise no offset is saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        
        state.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Fills the track info dialog from the trackInfo fields each time it is shown, and for the
     * wait dialog starts fetching info for pendingTrack.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
        case DIALOG_TRACK_INFO:
            // Nothing is filled while the dialog is not meant to show or its view has not been
            // inflated.
            if (!showingTrackInfo || trackInfoView == null)
                return;

            // apply current track info here
            TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
            // A null or empty title shows track_has_no_title instead.
            if (text != null) {
                text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            
            // Artist, album, year, stream status and description each have a heading, a divider
            // and a text. A section is shown only when its field is non-empty; otherwise all three
            // of its views are set to gone.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }
            
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }
            
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    
                    // The saved scroll offset is applied in a posted runnable, so it runs after
                    // this method returns and the new texts are in place.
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
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
            
            break;
            
        // The fetch starts when the wait dialog is prepared, using the pendingTrack that the
        // caller set before showDialog.
        case DIALOG_WAIT: {
            final AudioItem track = pendingTrack;
            if (track == null) {
                // With no pending track, for example after a finished fetch has already cleared
                // it, the wait dialog is removed through the handler rather than left showing.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public final void run() {
                            removeDialog(DIALOG_WAIT);
                        }
                    });
                }
                break;
            }
            
            // Live streams go to StreamInfoTask unless their uri is the last one that failed; in
            // that case empty info is shown at once.
            if (track.type.isLiveStream()) {
                // try to load the stream's metadata, unless it already failed for this uri
                boolean tryStreaming = isNewHtml(track.uri);
                if (tryStreaming) {
                    pendingTrack = track;
                    TrackInfoCallback statusListener = new TrackInfoCallback() {
                        public final void onError(String error) {
                            // Errors are reported as null info, so they also mark the uri as
                            // failed.
                            onInfoReady(null);
                        }

                        public final void onInfoReady(StreamInfo streamInfo) {
                            // Null or empty info records the uri in lastBadHtml, so the next
                            // request for this stream skips the fetch.
                            if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                                lastBadHtml = track.uri;
                            }
                            showTrackInfo(track, streamInfo);
                        }
                    };
                    StreamInfoTask streamTask = new StreamInfoTask(statusListener);
                    infoTask = streamTask;
                    streamTask.execute(track.uri);
                    
                } else {
                    showTrackInfo(track, StreamInfo.empty());
                }
            } else {
                // Other tracks read tag metadata: assets through MetadataTask on the asset's file
                // descriptor, and everything else through RemoteInfoTask on the uri.
                pendingTrack = track;
                TrackInfoCallback metadataListener = new TrackInfoCallback() {
                    public final void onError(String error) {
                        onInfoReady(null);
                    }

                    // Clears the task state, then posts the dialog switch to handler, which runs
                    // it on the UI thread.
                    public final void onInfoReady(final StreamInfo metadata) {
                        infoTask = null;
                        pendingTrack = null;
                        
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public final void run() {
                                    removeDialog(DIALOG_WAIT);
                    
                                    // Missing metadata fields stay empty strings, the title falls
                                    // back to the track's own title and the description is the track's.
                                    String title = track.title;
                                    String artist = "";
                                    String album = "";
                                    String year = "";
                                    String description = "";
                                    
                                    // With null metadata, as after an error, every field except
                                    // the title stays empty, including the description.
                                    if (metadata != null) {
                                        if (metadata.title.length() > 0)
                                            title = metadata.title;
                                        if (metadata.artist != null)
                                            artist = metadata.artist;
                                        if (metadata.album != null)
                                            album = metadata.album;
                                        if (metadata.year != null)
                                            year = metadata.year;
                                        description = track.description;
                                    }
                                    
                                    trackInfoTitle = title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = description;
                                    
                                    trackInfoScrollY = 0;
                                    
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                
                if (track.isAsset()) {
                    MetadataTask assetTask = new MetadataTask(metadataListener);
                    infoTask = assetTask;
                    try {
                        String fileName = track.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // A non-empty playlist folder is prefixed to the asset name. Example:
                        // folder "radio" and uri "a.mp3" open "radio/a.mp3".
                        if (folder != null && !"".equals(folder)) { 
                            fileName = folder + "/" + fileName; 
                        }
                        assetTask.execute(getAssets().openFd(fileName));
                    } catch (IOException ioex) {
                        // If the asset cannot be opened, the task state is cleared and the wait
                        // dialog is replaced by an error toast.
                        ioex.printStackTrace();
                        infoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public final void run() {
                                    removeDialog(DIALOG_WAIT);
                                    Toast.makeText(Radio257954.this, getString(R.string.error_getting_track_info), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                } else {
                    RemoteInfoTask remoteTask = new RemoteInfoTask(metadataListener);
                    infoTask = remoteTask;
                    remoteTask.execute(track.uri);
                }
            }
            break;
        }
            
        default:
            break;
        }
    }

    /**
     * Returns false for a null uri or for the uri of the last stream whose info failed. Example:
     * after "s1" failed, "s1" gives false and "s2" gives true.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null) && !uri.equals(lastBadHtml);
    }
    
    /**
     * Clears the task state at once and posts the UI work. When info came back, the title gets the
     * stream's current song title appended if it has one, and a status block is built with the
     * online state, listener counts and bitrate. Artist, album and year are set empty.
     */
    private void showTrackInfo(final AudioItem track, final StreamInfo streamInfo) {
        infoTask = null;
        pendingTrack = null;
        
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(DIALOG_WAIT);
                    
                    String shoutcast = "";
                    
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        
                        trackInfoTitle = track.title;
                        // A non-empty stream song title is added under the title, separated by a
                        // blank line.
                        if (streamInfo.getSongTitle().length() > 0)
                            trackInfoTitle = track.title + nl + nl + streamInfo.getSongTitle(); 
    
                        // A nonzero status field reads as online and zero as offline. Each status
                        // line ends with the platform line separator except the bitrate line.
                        shoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
                        shoutcast += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + nl;
                        shoutcast += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + nl;
                        shoutcast += getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + nl;
                        shoutcast += getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                    }
                    
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    
                    trackInfoScrollY = 0;
                    
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(track.uri);
                }
            });
        }
    }
    
    /**
     * Creates a dialog once per id; later showDialog calls reuse it and only onPrepareDialog runs
     * again, until removeDialog discards the dialog.
     */
    protected Dialog onCreateDialog(int id) {
        
        LayoutInflater inflater = LayoutInflater.from(this);
        Dialog dialog = null;
        
        switch (id) {
        case DIALOG_TRACK_INFO:
            // The inflated view is kept in trackInfoView for onPrepareDialog and
            // onSaveInstanceState.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            builder.setView(trackInfoView);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // OK and cancel both clear showingTrackInfo, so onPrepareDialog stops filling
                    // the dialog and the saved state no longer marks it as open.
                    showingTrackInfo = false;
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });
            dialog = builder.create();
            break;
            
        // Create a progress dialog; cancelling it also cancels the running info task
        case DIALOG_WAIT:
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // The dialog is also removed, so the next showDialog creates it afresh.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingTrack = null;
                        removeDialog(DIALOG_WAIT);
                        
                    }
                }
            });
            dialog = progressDialog;
            break;
            
        default:
            dialog = null;
            break;
        }
        
        // Ids not handled here go to the base class.
        return (dialog != null) ? dialog : super.onCreateDialog(id);
    }
    
    /**
     * Cancels any info fetch, drops the service reference, and stops the blinker so that its
     * runnable stops toggling the time view.
     */
    protected void onDestroy() {
        
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        
        audioService = null;
        blinker.stop();
        
        super.onDestroy();
    }

    /**
     * Managed dialog ids for showDialog, onCreateDialog, onPrepareDialog and removeDialog; the two
     * values must differ.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT = 3;
    
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    /**
     * Sets up views and listeners, restores saved state, and reads autoplay requests from the
     * launching intent. It then either starts loading the playlist through the manager or builds
     * the playlist from resources at once.
     */
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257954_activity_title);

        // The controls bar is inflated from radio_controls in place of the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated layout keeps the id set in its own layout file.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        
        // Only play, pause and stop get this activity as click listener here; onClick also handles
        // other control ids.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        
        // setHasFixedSize tells the recycler that content changes do not change its own size.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // get the app label resource id now to avoid doing it repeatedly later on
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }
        
        // True when a recreated activity had an info fetch pending. Like an open info dialog, this
        // forces a fresh playlist load with a maximum age of 0.
        boolean gettingTrackInfo = false;
        
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedState.getString("LastBad7Html");
            
            pendingTrack = savedState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            
            // The saved title is put back on screen before the service reconnects.
            statusText = savedState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            
            startProgressOnReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }
        
        // Autoplay is requested only on a fresh start; a recreated activity leaves playback as it
        // is.
        autoPlayOnStart = (savedState == null);

        // get details of the auto play from the launching intent
        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so a rotation does not replay the
        // requested track. A launch from the notification turns off autoplay of the first track.
        boolean fromNotification = false;
        if (intent != null && savedState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        if (fromNotification) {
            autoPlayOnStart = false;
        }

        // While the manager is idle, an expandable list is loaded from its saved file and a fixed
        // list is built here from the resource arrays. While the manager is busy loading or
        // expanding, its broadcast delivers the list, and only the flags and the spinner are set
        // up here.
        if (!Radio257954_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257954_track_types, R.array.Radio257954_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // An open or pending track info view forces a maximum age of 0; otherwise the load
                // is given a maximum age of 86400000 ms, one day.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio257954/radio_playlist_975260_665279_257954";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio257954_track_files, R.array.Radio257954_track_titles, R.array.Radio257954_track_descriptions, R.array.Radio257954_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257954_track_types, R.array.Radio257954_track_files);
                // On a recreation these flags were already restored from the saved state.
                needRefreshAction = playlistExpandable;
            }
            if (Radio257954_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        
        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // load the content ad
        AdManager.loadBanner(Radio257954.this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        // remember the current display rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();  
        
        // -1 makes applyToolbarColors take the title color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Binds both services and registers the three receivers, each only when that has not already
     * been done. It then refreshes the controls from whatever service reference is held;
     * onServiceConnected refreshes again once the binding completes.
     */
    protected void onStart() {
        super.onStart();
        
        playerMode = PodcastPreferences.getPlayerType(this);
        
        // serviceBindRequested stays true until onStop unbinds, so a second onStart before the
        // connection arrives does not bind twice.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not already running; the intent
            // carries the START action and the player type.
            Intent intent = new Intent("com.mivorio.dev665279.app975260.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev665279.app975260.broadcast.ERROR");
            // With the DEFAULT category in the filter, broadcasts that carry no category, or only
            // that one, still match.
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev665279.app975260.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app975260.Radio257954.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257954.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257954.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665279.app975260.Radio257954.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
        
        refreshPlaybackUi();
    }

    /**
     * Acts only for an expandable list. A stored EXPANDED status expands the list again, a SAVED
     * status reloads the file with a one-day maximum age, and any other status does nothing here.
     */
    protected void onRestart() {
        super.onRestart();
        
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio257954_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll position and playback state each time the activity leaves the foreground,
     * and clears the retention flag.
     */
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedForConfigChange = false;
    }

    /**
     * Marks that the activity is being retained across a configuration change before the base
     * class returns its object.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    // deliberately skips the base class behaviour
    protected void onUserLeaveHint() {
    }

    /**
     * After a delayed ad load, the banner is loaded again into the content ad layout.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * When shareMenuShown is set, the share action is forced onto the toolbar with the share icon;
     * otherwise it is removed. The refresh item is kept and captured only when needRefreshAction
     * is set, and a spinner requested earlier starts now.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // resume spinning if the action view was re-created
            if (startProgressOnReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items handled here return true; all others go to the base class.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        
        switch (item.getItemId()) {
        
        // goto_current_track only reports that there is no current track.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
            
        case R.id.refresh:
            // The scroll position is saved before re-expanding, so refreshList can restore it when
            // PLAYLIST_EXPANDED arrives.
            savePlaybackState();
            expandPlaylist();
            
            getEventName();
            getActivityTitleForAnalytics();
            
            handled = true;
            break;
            
        case R.id.share:
            String message = "";
            
            // share the track the service is playing, otherwise the selected item of this list
            if (audioService != null && audioService.hasTrack()) {
                // The service's now-playing text is used unless it is empty or equals the no_track
                // text, and a remote current item adds its uri. Example: "Song" from a remote
                // track gives the listening_to text for "Song", followed by a space and the uri.
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    message = getString(R.string.listening_to, trackTitle);
                    
                // append the uri if it's shareable
                AudioItem trackItem = audioService.getCurrentItem();
                if (trackItem != null && trackItem.isRemote()) {
                    if (message.length() > 0)
                        message = message + " ";
                    message = message + trackItem.uri;
                }
                
            } else
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Without a service track, the list's current item is described by nowPlayingText.
                message = nowPlayingText(playlist.getCurrentItem());
            }
            
            // An empty message falls back to the listening_to text with the app name.
            if (message.length() == 0) {
                message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
            }
            
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(shareIntent);
            handled = true;
            break;
            
        case R.id.stop:
            if (audioService != null) {
                // The stop intent is sent to the service whichever list it is playing.
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
            
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
            
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
            
        case R.id.repeat_mode_off:
            // The repeat items count as handled only when a playlist is loaded; otherwise they go
            // to the base class.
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
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            
            return false;
        }
        
        return true;
    }
        
    /**
     * Row menu items carry the playlist position as item id and the action as group id, as
     * onCreateTrackMenu adds them. An item id of -1 and unknown groups go to the base class. Every
     * handled group returns true, even when its action did nothing.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        String message;
        
        if (position == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId(); 
        switch (groupId) {
        case 6: // track info
            if (playlist != null) {
                AudioItem track = playlist.getItem(position);
                if (track != null) {
                    track.type.isLiveStream();
                    // pendingTrack must be set before showDialog, because preparing the wait
                    // dialog reads it to start the fetch.
                    pendingTrack = track;
                    showDialog(DIALOG_WAIT);
                }
            }
            break;
            
        case 14:
        case 15: // play
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;
            
        case 16: // pause
            if (audioService != null) {
                // Pause and stop are sent only when the service holds this list and position is
                // its current track.
                boolean goPause = (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (goPause) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        case 17: // stop
            if (audioService != null) {
                boolean goStop = (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (goStop) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            
        case 18: // restart
            if (audioService != null && playlist != null) {
                boolean goRestart = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                boolean needRefresh = false;
                // For the current track the service's position is reset as well. For any
                // other track only the saved progress is reset to 0.
                if (goRestart) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPosition();
                    if (cacheService != null)
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                    needRefresh = true;
                } else {
                    if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        needRefresh = true;
                    }
                }
                if (needRefresh) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;
            
        case 1: // ringtone
            // On Android 6.0 and later the write-settings permission is obtained first, through
            // the settings screen. onActivityResult then continues with the storage-permission
            // step in setAsSoundPermitted.
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    setAsSoundPermitted(REQUEST_PERMISSION_RINGTONE, position);
                } else {
                    requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, position);
                }
            }
            break;
        case 2: // notification sound
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    setAsSoundPermitted(REQUEST_PERMISSION_NOTIFICATION, position);
                } else {
                    requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, position);
                }
            }
            break;
            
        case 3: // alarm sound
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    setAsSoundPermitted(REQUEST_PERMISSION_ALARM, position);
                } else {
                    requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, position);
                }
            }
            break;
            
        case 4: // share
            if (shareAllowed) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        // nowPlayingText builds the shared text; an empty result falls back to the
                        // app name.
                        String nowPlaying = nowPlayingText(track);
                        if (nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        
                    } else {
                        message = getString(R.string.error_could_not_get_selected_item);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }

                } else {
                    message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;
            
        case 19: // delete
            if (playlist != null) {
                AudioItem track = playlist.getItem(position);
                if (track != null) {
                    // A bound cache service deletes the file directly; otherwise a DELETE intent
                    // with the uri starts the service to do it.
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(track.uri);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", track.uri);
                        startService(intent);
                    }
                }
            }
            break;
            
        case 13: // cancel download
            // Cancelling a download needs the bound cache service; without it this item does
            // nothing.
            if (playlist != null && cacheService != null) {
                AudioItem track = playlist.getItem(position);
                if (track != null) {
                    cacheService.cancelDownload(track.uri);
                }
            }
            break;
            
        case 12: // download
            if (playlist != null) {
                AudioItem track = playlist.getItem(position);
                // Only downloadable, non-live tracks are downloaded, and the intent fallback asks
                // for no autoplay.
                if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.downloadFile(track.uri);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", track.uri);
                        intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
            
        case 11: // download, then play
            if (playlist != null) {
                AudioItem track = playlist.getItem(position);
                if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                    // Each PendingIntent gets its own code from RequestCodes.next(). With flags 0,
                    // getService would otherwise return an existing PendingIntent for an equal
                    // intent and keep its old extras, such as another track's index.
                    int requestCode = RequestCodes.next();
                
                    Playlist p = playlist;
                    String titleText = track.title;
                    
                    Intent serviceIntent = new Intent("com.mivorio.dev665279.app975260.audio.action.PLAY", null, this, AudioService.class);
                    serviceIntent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", position);
                    serviceIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                    if (p != null)
                        serviceIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_ID", p.id);
                    serviceIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX", Radio257954_PlaylistManager.getActionPrefix());
                    if (titleText != null && !titleText.isEmpty()) {
                        serviceIntent.putExtra("com.mivorio.dev665279.app975260.extra.TITLE", titleText);
                    }
                    
                    // the service also gets an intent that reloads the playlist
                    Intent loadIntent = Radio257954_PlaylistManager.buildLoadIntent(this, "Radio257954_playlist.json"); 
                    // This PendingIntent lets the play intent carry a way to reload this
                    // activity's playlist file.
                    PendingIntent playlistLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                    serviceIntent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
                    
                    // the cache service starts playback with this intent once the download completes
                    PendingIntent playIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                    
                    // With a bound cache service, the download is queued with the play intent
                    // attached; otherwise the same request is sent as a DOWNLOAD intent with
                    // AUTOPLAY set.
                    if (playIntent != null) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(track.uri, false, true, playIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
            
        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }
    
    /**
     * Handles the control bar. Play, pause and stop go to the service when it is bound. Previous
     * and next drive the service when it holds this list; otherwise they only move the list's
     * current item and redraw the rows. The indicators toggle shuffle and cycle repeat, each with
     * a toast.
     */
    public void onClick(View v) {
        if (v == null)
            return;

        int id = v.getId();
        
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist, the service is asked for track 0.
                intent.putExtra("com.mivorio.dev665279.app975260.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev665279.app975260.extra.PLAYER_TYPE", 3);
                startService(intent);
                
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else
        if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else
        if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else
        if (id == R.id.prev) {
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
        } else
        if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else
        if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            // getPlaylistMode gives the effective mode, and the toggle flips it: SEQUENTIAL
            // becomes SHUFFLE, and anything else becomes SEQUENTIAL.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else 
        if (id == R.id.indicator_repeat) {
            // A missing playlist or mode counts as OFF. The cycle runs OFF, ONE_TRACK, ALL_TRACKS,
            // then OFF again.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            
            switch (repeatMode) {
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
    
    /**
     * Negative positions are ignored, for example RecyclerView.NO_POSITION, which is -1.
     */
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        
        playTrack(position);
        
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's menu with the position as item id and the action as group id, which
     * onContextItemSelected reads back. An invalid position gets no items, and the ringtone item
     * also requires telephony.
     */
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        
        AudioItem item = playlist.getItem(position);

        // create the track info menu item 
        if (item != null) {
            // Track info is offered only for an existing item, whose title heads the menu.
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        
        // if ringtones and notifications are permitted, then create the menu items
        if (ringtoneAllowed && hasTelephony()) 
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationAllowed) 
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed) 
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        
        // create share menu
        if (shareAllowed) 
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
}
