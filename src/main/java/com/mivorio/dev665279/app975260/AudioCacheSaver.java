/*
 * Writes an in-memory cache map to disk on a worker thread, one request at a time, while a
 * foreground notification is shown. onStartCommand posts the notification before handing the
 * intent to the IntentService queue. onHandleIntent then looks the map up in AudioCacheService,
 * writes it and reports through a local broadcast named by the outcome.
 */
package com.mivorio.dev665279.app975260;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map that AudioCacheService keeps in memory under a file name (extra FILENAME)
 * to that file, and broadcasts SAVED, ERROR or, if the service was destroyed first, CANCELLED,
 * with the FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
    private volatile boolean cancelled;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on every start before the intent is queued, so the service is in the foreground
        // while any write is pending; AudioCacheUpdater uses the same notification id, so both
        // show one notification.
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
        String fileName = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.FILENAME");
        // When getCache gives null, no file is written and the reply stays ERROR.
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String reply = "ERROR";
        if (cancelled) reply = "CANCELLED";
        else if (map != null)
        {
            try
            {
                map.writeFile(this, fileName);
                reply = "SAVED";
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        Intent outgoingIntent = new Intent("com.mivorio.dev665279.app975260.AudioCacheSaver.broadcast." + reply);
        outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is copied to the reply, not the request's other extras.
        outgoingIntent.putExtra("com.mivorio.dev665279.app975260.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(outgoingIntent);
    }
}
