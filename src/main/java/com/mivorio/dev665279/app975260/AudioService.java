package com.mivorio.dev665279.app975260;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current item of a station's playlist with a MediaPlayer: a live stream or a remote file
 * from its URL, a remote file from the download cache once AudioCacheService holds it, or an asset
 * from the playlist's folder. Screens drive it with intents (the actions of the get*Action methods)
 * and through its binder, and follow it through local broadcasts. A notification shows while a
 * track plays or is paused.
 */
public class AudioService extends Service {
    public enum PlaybackState { Paused, Playing, Preparing, Stopped }

    private static final String ACTION_PLAY = "com.mivorio.dev665279.app975260.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev665279.app975260.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev665279.app975260.audio.action.STOP";
    private static final String ACTION_NEXT = "com.mivorio.dev665279.app975260.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.mivorio.dev665279.app975260.audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev665279.app975260.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev665279.app975260.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev665279.app975260.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev665279.app975260.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev665279.app975260.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.mivorio.dev665279.app975260.extra.TITLE";
    private static final String EXTRA_STATE = "com.mivorio.dev665279.app975260.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev665279.app975260.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev665279.app975260.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev665279.app975260.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev665279.app975260.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev665279.app975260.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev665279.app975260.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev665279.app975260.broadcast.ERROR";

    /** The cache file the screens make current in AudioCacheService (switchFile). */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String NOTIFICATION_CHANNEL = "audio_playback";

    /** The service that is running, if any; the playlist managers hand it their lists. */
    private static AudioService runningService;

    /** The screens write their player type here; it goes out with every STATE_CHANGED. */
    public int playerType;

    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private MediaPlayer player;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    /** The item the player holds, which is the playlist's current item until the list moves on. */
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private boolean streaming;
    /** The cache key (URL) of a track played from the cache, else null. */
    private String cachedUri;

    /** Start playback when the playlist a PLAY intent had to rebuild arrives. */
    private boolean autoPlay;
    /** While a PLAY intent waits for its playlist: the list's id and the index to play. */
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private BroadcastReceiver playlistManagerReceiver;

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            if (mp == player && state == PlaybackState.Preparing) {
                AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
                int progress = cachedUri != null && cache != null ? cache.getItem(cachedUri).progress : 0;
                if (progress > 0 && progress < mp.getDuration()) {
                    mp.seekTo(progress);
                }
                mp.start();
                setState(PlaybackState.Playing);
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp == player) {
                // A track that ended starts from its beginning next time.
                saveProgress(0);
                cachedUri = null;
                advance(Playlist.AdvanceReason.AUTOMATIC);
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == player) {
                fail(getString(R.string.audio_error_playing, nowPlayingText, what + "/" + extra));
            }
            // Handled, so no completion follows.
            return true;
        }
    };

    /** A PlaylistManager loaded a list; the running service takes it if it is the list it plays or waits for. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handToService(playlist);
    }

    /** A PlaylistManager expanded a list; the running service takes it if it is the list it plays. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handToService(playlist);
    }

    /** The managers call from their worker threads; the service takes the list on the main thread. */
    private static void handToService(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (runningService != null) {
                    runningService.takePlaylist(playlist);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        endRebuild();
        releasePlayer();
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                advance(Playlist.AdvanceReason.MANUAL);
            } else if (ACTION_PREVIOUS.equals(action)) {
                previous();
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /** The item the player holds (or last held), null before the first track. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the list to play from; the next PLAY intent picks the track. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** The position in the track in milliseconds, or -1 while nothing is ready to play. */
    public int getPosition() {
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /** The current track comes from the network, not from the cache or the assets. */
    public boolean isStreaming() {
        return streaming && state != PlaybackState.Stopped;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The player holds a track: preparing, playing or paused. */
    public boolean hasTrack() {
        return state != PlaybackState.Stopped && currentItem != null;
    }

    /** The same as hasTrack, under the name some screens use. */
    public boolean isActive() {
        return hasTrack();
    }

    /** Rewinds the current track to its start. */
    public void resetPosition() {
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            player.seekTo(0);
            saveProgress(0);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, 0);
            send(intent);
        }
    }

    /** Whether a playlist that a PLAY intent had to rebuild starts playing when it arrives. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Plays the TRACK_INDEX item of the playlist (its current item without one). A request for
     * another list (PLAYLIST_ID) than the one held, with a PLAYLIST_LOAD_INTENT, first has the
     * list's PlaylistManager load it; onPlaylistLoaded then starts the track.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            rebuild(playlistId, index, intent.getStringExtra(EXTRA_TITLE),
                    intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), loadIntent);
            return;
        }
        if (playlist == null) {
            fail(getString(R.string.error_no_playlist));
            return;
        }
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = playlist.getCurrentItem();
        if (player != null && state != PlaybackState.Stopped && AudioItem.areSame(item, currentItem)) {
            // The track the player holds: a paused one resumes, one playing or preparing goes on.
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        playCurrent();
    }

    /** Starts the playlist's current item from its beginning. */
    private void playCurrent() {
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        if (item == null) {
            fail(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        releasePlayer();
        currentItem = item;
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        send(new Intent(BROADCAST_TRACK_CHANGED));
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        send(textIntent);
        try {
            streaming = false;
            cachedUri = null;
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                String cachedPath = getCachedPath(item.uri);
                streaming = cachedPath == null;
                cachedUri = streaming ? null : item.uri;
                player.setDataSource(streaming ? item.uri : cachedPath);
            }
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(getString(R.string.audio_error_playing, nowPlayingText, e.getMessage()));
        }
    }

    /** The file AudioCacheService downloaded for a URL, or null while it has none. */
    static String getCachedPath(String uri) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if (cache != null && cache.isCached(uri)) {
            String path = cache.getPath(uri);
            if (path.length() > 0 && new File(path).isFile()) {
                return path;
            }
        }
        return null;
    }

    /** Keeps the position of a track played from the cache, where the next play resumes. */
    private void saveProgress(int position) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if (cachedUri != null && cache != null) {
            cache.setProgress(cachedUri, position);
        }
    }

    private void pause() {
        if (player != null && state == PlaybackState.Playing) {
            player.pause();
            saveProgress(player.getCurrentPosition());
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        endRebuild();
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /**
     * Moves to the next item as the playlist's repeat and shuffle modes say. It plays that item
     * unless the player was stopped; past the end of the list the player stops.
     */
    private void advance(Playlist.AdvanceReason reason) {
        if (playlist == null) {
            return;
        }
        playlist.next(reason);
        moved();
    }

    private void previous() {
        if (playlist == null) {
            return;
        }
        playlist.previous();
        moved();
    }

    private void moved() {
        if (!playlist.isValidIndex(playlist.getCurrentIndex())) {
            stop();
        } else if (state == PlaybackState.Stopped) {
            send(new Intent(BROADCAST_TRACK_CHANGED));
        } else {
            playCurrent();
        }
    }

    /**
     * Asks the list's PlaylistManager, through the screen's load PendingIntent, for the list; its
     * failure broadcasts (under the manager's action prefix) end the wait.
     */
    private void rebuild(String playlistId, int index, String title, String managerPrefix, PendingIntent loadIntent) {
        endRebuild();
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        autoPlay = true;
        if (title != null) {
            nowPlayingText = title;
        }
        if (managerPrefix != null) {
            playlistManagerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    endRebuild();
                    sendError(getString(R.string.audio_error_loading_playlist));
                }
            };
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            endRebuild();
            sendError(getString(R.string.audio_error_loading_playlist));
        }
    }

    private void endRebuild() {
        pendingPlaylistId = null;
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    /**
     * A list that a manager loaded or expanded. The one a PLAY intent waits for is played (while
     * auto-play is on); another copy of the list the service holds replaces it, keeping the track
     * that plays current and the shuffle and repeat modes.
     */
    private void takePlaylist(Playlist loaded) {
        if (loaded == null || loaded.size() == 0) {
            return;
        }
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            endRebuild();
            playlist = loaded;
            if (autoPlay) {
                if (loaded.isValidIndex(pendingIndex)) {
                    loaded.setCurrentIndex(pendingIndex);
                }
                playCurrent();
            }
        } else if (playlist != null && playlist != loaded && playlist.isSameAs(loaded)) {
            int index = currentItem != null ? loaded.indexOf(currentItem) : -1;
            if (loaded.isValidIndex(index)) {
                loaded.setCurrentIndex(index);
            }
            loaded.playbackState = state;
            loaded.shuffleMode = playlist.shuffleMode;
            loaded.repeatMode = playlist.repeatMode;
            playlist = loaded;
        }
    }

    /** Stops with an error. */
    private void fail(String message) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendError(message);
    }

    /** The screens show the message as the track's title. */
    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
                saveProgress(player.getCurrentPosition());
            }
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        send(intent);
        showNotification();
    }

    /** In the foreground while preparing or playing; a paused track keeps a notification that can be swiped away. */
    private void showNotification() {
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(playlist != null ? playlist.title : null)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setOnlyAlertOnce(true);
        if (state == PlaybackState.Paused) {
            stopForeground(false);
            notificationManager.notify(R.id.audio_playback_notification, builder.build());
        } else {
            startForeground(R.id.audio_playback_notification, builder.setOngoing(true).build());
        }
    }

    private void send(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }
}
