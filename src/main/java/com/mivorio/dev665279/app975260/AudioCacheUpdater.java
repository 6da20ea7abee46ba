/*
 * Applies a finished download to a cache map that may not be loaded, then saves it. The map comes
 * from AudioCacheService's memory, else from its file, else it starts empty. The key gets the
 * downloaded file's name, the saved flag and the DOWNLOADED state, in that order, and the whole
 * map is written back. A foreground notification covers the work, and the outcome goes out as a
 * local broadcast carrying all of the request's extras.
 */
package com.mivorio.dev665279.app975260;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (action SET_DOWNLOADED: extras KEY, PATH) in the cache map file it
 * was queued against (extra AUDIO_CACHE_FILENAME), which is not AudioCacheService's current one:
 * the map in memory under that name or else the file's own, or a new one. Broadcasts SAVED, ERROR
 * or, if the service was destroyed first, CANCELLED, with the request's extras (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT, ...). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
    private volatile boolean cancelled;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
            .setContentTitle(getString(R.string.status_saving_cache)).setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setCategory(NotificationCompat.CATEGORY_SERVICE).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String reply = "ERROR";
        // Any other action skips the work and replies ERROR.
        if ("com.mivorio.dev665279.app975260.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            String fileName = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.KEY");
            String path = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.PATH");
            if (cancelled) reply = "CANCELLED";
            else if (fileName != null && fileName.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0)
            {
                try
                {
                    AudioCacheMap map = AudioCacheService.getCache(fileName);
                    // A map found in memory is changed in place, so the in-memory copy and the
                    // file agree after the write.
                    if (map == null)
                    {
                        try
                        {
                            map = AudioCacheMap.readFile(this, fileName);
                        }
                        catch (FileNotFoundException e)
                        {
                            // A missing file starts a fresh map holding only this key; any other
                            // IOException from the read ends in ERROR.
                            map = new AudioCacheMap(null);
                        }
                    }
                    // Only the last path segment is kept, for example "track-1.mp3" from a full
                    // path, because items hold names relative to the cache folder; setFileName
                    // clears saved when the name changes, so setCached must come after it.
                    map.setFileName(key, new File(path).getName());
                    map.setCached(key, true);
                    // Tells the map's status listener if the state changed; a map read from file
                    // has no listener.
                    map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                    map.writeFile(this, fileName);
                    reply = "SAVED";
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        Intent outgoingIntent = new Intent("com.mivorio.dev665279.app975260.AudioCacheUpdater.broadcast." + reply);
        outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outgoingIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(outgoingIntent);
    }
}
