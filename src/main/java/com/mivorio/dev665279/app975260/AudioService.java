package com.mivorio.dev665279.app975260;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the current item of a station's playlist. SKELETON: the AudioService part completes it.
 */
public class AudioService extends Service {
    public enum PlaybackState { Paused, Playing, Preparing, Stopped }

    public int playerType;

    public static void onPlaylistLoaded(Playlist playlist) { throw new UnsupportedOperationException("skeleton"); }

    public static void onPlaylistExpanded(Playlist playlist) { throw new UnsupportedOperationException("skeleton"); }

    @Override
    public IBinder onBind(Intent intent) { throw new UnsupportedOperationException("skeleton"); }

    public String getPlayAction() { throw new UnsupportedOperationException("skeleton"); }

    public String getPauseAction() { throw new UnsupportedOperationException("skeleton"); }

    public String getStopAction() { throw new UnsupportedOperationException("skeleton"); }

    public String getNextAction() { throw new UnsupportedOperationException("skeleton"); }

    public String getPreviousAction() { throw new UnsupportedOperationException("skeleton"); }

    public AudioItem getCurrentItem() { throw new UnsupportedOperationException("skeleton"); }

    public String getNowPlayingText() { throw new UnsupportedOperationException("skeleton"); }

    public Playlist getPlaylist() { throw new UnsupportedOperationException("skeleton"); }

    public void setPlaylist(Playlist playlist) { throw new UnsupportedOperationException("skeleton"); }

    public int getPosition() { throw new UnsupportedOperationException("skeleton"); }

    public Playlist.ShuffleMode getShuffleMode() { throw new UnsupportedOperationException("skeleton"); }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) { throw new UnsupportedOperationException("skeleton"); }

    public PlaybackState getState() { throw new UnsupportedOperationException("skeleton"); }

    public boolean isPaused() { throw new UnsupportedOperationException("skeleton"); }

    public boolean isPlaying() { throw new UnsupportedOperationException("skeleton"); }

    public boolean isStreaming() { throw new UnsupportedOperationException("skeleton"); }

    public boolean isStopped() { throw new UnsupportedOperationException("skeleton"); }

    public boolean hasTrack() { throw new UnsupportedOperationException("skeleton"); }

    public boolean isActive() { throw new UnsupportedOperationException("skeleton"); }

    public void resetPosition() { throw new UnsupportedOperationException("skeleton"); }

    public void setAutoPlay(boolean autoPlay) { throw new UnsupportedOperationException("skeleton"); }
}
