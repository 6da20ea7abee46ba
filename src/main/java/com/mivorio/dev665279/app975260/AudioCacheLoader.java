/*
 * Runs one request at a time on an IntentService worker thread. It reads the cache map file named
 * by the FILENAME extra, stores the result in AudioCacheService's memory and answers with a local
 * broadcast whose action ends in the outcome. A volatile flag set in onDestroy makes a read that
 * finishes after destruction report CANCELLED instead of storing its map.
 */
package com.mivorio.dev665279.app975260;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache map file (extra FILENAME) for AudioCacheService: the map is put in the service's
 * in-memory store under that name and LOADED is broadcast, or FILE_NOT_FOUND, ERROR or, if the
 * service was destroyed meanwhile, CANCELLED. Every reply carries the request's extras
 * (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService
{
    /**
     * Written on the main thread in onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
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
        String reply;
        try
        {
            // A missing or empty name is treated like a missing file, so the reply is
            // FILE_NOT_FOUND and no read is tried.
            if (fileName == null || fileName.length() <= 0) throw new FileNotFoundException();
            AudioCacheMap map = AudioCacheMap.readFile(this, fileName);
            // Checked after the read, so a map read while the service was being destroyed never
            // reaches the shared store.
            if (cancelled) reply = "CANCELLED";
            else
            {
                AudioCacheService.putCache(fileName, map);
                reply = "LOADED";
            }
        }
        catch (FileNotFoundException e)
        {
            reply = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            e.printStackTrace();
            reply = "ERROR";
        }
        // The action is the fixed prefix plus the reply, for example the prefix followed by
        // LOADED, so receivers register one action per outcome they handle.
        Intent outgoingIntent = new Intent("com.mivorio.dev665279.app975260.AudioCacheLoader.broadcast." + reply);
        outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outgoingIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(outgoingIntent);
    }
}
