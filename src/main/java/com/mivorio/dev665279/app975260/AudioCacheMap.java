/*
 * Keeps, per track key, the file name in the cache folder, whether that file is fully saved, a
 * download state and a playback position, in the order keys were first tracked. Writers go through
 * track(), which creates an item on first use, while readers get an empty item for unknown keys,
 * so reading never adds keys. setStatus and setFileName change items under the lock but call
 * listeners and start file deletion after releasing it. readFile and writeFile convert the items
 * to and from one JSON object keyed by the tracked key.
 */
package com.mivorio.dev665279.app975260;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache of one cache file: a CacheItem for each tracked key (a track's URI). The
 * files themselves lie in one cache folder; AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater read and write the map as a JSON file in the app's files folder. The methods
 * are synchronized, since those services work on maps on their own threads.
 */
public class AudioCacheMap
{
    /**
     * Told of the outcome when the map deletes the file that an item no longer uses.
     */
    public interface DeleteListener
    {
        /**
         * Key is the item's key, Path the absolute path of its old file, and Okay the flag
         * DeleteFileTask passed to its callback.
         */
        void onDeleted(String Key, String Path, boolean Okay);
    }

    // A map that holds nothing, to stand for no cache
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // The folder of the cached files, set by AudioCacheService when it is created
    static String directory = "";

    /**
     * Insertion order is kept, so writeFile emits items in the order they were first tracked, and
     * merge leaves keys this map already had in their old positions.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    /**
     * Read once under the lock in setStatus and called after the lock is released; a map built by
     * readFile has none.
     */
    StatusListener statusListener;
    DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener listener)
    {
        deleteListener = listener;
    }

    // The item of a key, or an empty item if the key is not tracked
    public synchronized CacheItem getItem(String Key)
    {
        CacheItem item = items.get(Key);
        // Returning an item instead of null lets callers read state, saved or progress for any key
        // directly; the returned empty item is not stored in this map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String Key)
    {
        return getItem(Key).state;
    }

    public synchronized boolean isTracked(String Key)
    {
        // A null key counts as untracked even though the backing map could hold one.
        return Key != null && items.containsKey(Key);
    }

    // Tracked and its file saved in the cache
    public synchronized boolean isCached(String Key)
    {
        return getItem(Key).saved;
    }

    public synchronized void setProgress(String Key, int Progress)
    {
        // Tracks the key if needed; AudioService stores playback positions here in milliseconds.
        track(Key).progress = Progress;
    }

    // Sets the state of an item (tracking the key) and tells the status listener if it changed
    public void setStatus(String Key, CacheItem.CacheState Status)
    {
        StatusListener listener;
        synchronized (this)
        {
            CacheItem item = track(Key);
            // An unchanged state returns early, so the listener hears each transition once.
            if (item.state == Status) return;
            item.state = Status;
            listener = statusListener;
        }
        // Called outside the lock, so a listener may call back into this map or block without
        // holding it.
        if (listener != null) listener.onStatusChanged(Key, Status);
    }

    public synchronized void setCached(String Key, boolean Cached)
    {
        track(Key).saved = Cached;
    }

    // Records the name of an item's file in the cache folder. A new name means the contents are
    // not saved yet; the file of the old name, if there is one, is deleted.
    public void setFileName(String Key, String FileName)
    {
        final String oldPath;
        synchronized (this)
        {
            CacheItem item = track(Key);
            // A null name or the current name leaves the item, including its saved flag,
            // unchanged.
            if (FileName == null || FileName.equals(item.fileName)) return;
            // Worked before the name is replaced: an item with file "track.mp3" that gets
            // "track-1.mp3" yields the old absolute path, while an item with no file yields null
            // and nothing is deleted.
            oldPath = item.fileName.length() > 0 ? new File(directory, item.fileName).getAbsolutePath() : null;
            item.fileName = FileName;
            item.saved = false;
        }
        // The existence check and the deletion run after the lock is released, with DeleteFileTask
        // doing the removal, so disk work does not hold up other map calls.
        if (oldPath != null && new File(oldPath).exists()) deleteFile(Key, oldPath);
    }

    // The path of a file in the cache folder: for a tracked key the path of its item's file (""
    // if it has none), for any other name (such as an item's fileName) the path of that name
    public synchronized String getPath(String Name)
    {
        if (Name == null || Name.length() <= 0) return "";
        // The key lookup comes first, so a URI key resolves to its item's file, while an untracked
        // name such as "a.mp3" resolves to that name in the cache folder.
        CacheItem item = items.get(Name);
        String fileName = item != null ? item.fileName : Name;
        if (fileName.length() <= 0) return "";
        return new File(directory, fileName).getAbsolutePath();
    }

    public String getDirectory()
    {
        return directory;
    }

    // A file name for the download of a URI that no file in the cache folder and no other item
    // has: the URI's own file name, numbered if need be ("track.mp3", "track-1.mp3", ...)
    public synchronized String createFileName(String URI)
    {
        // URLUtil.guessFileName derives the starting name from the URI.
        String name = URLUtil.guessFileName(URI, null, null);
        // dot > 0 keeps a leading dot in the base: "track.mp3" splits into "track" and ".mp3", but
        // ".mp3" has no extension and becomes ".mp3-1" if taken.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        // Tries n = 1, 2, ... until the name is free both on disk and among other keys' items; the
        // URI's own item is skipped, so its current name counts as taken only when that file
        // exists.
        for (int n = 1; new File(directory, candidate).exists() || hasFileName(candidate, URI); n++)
        {
            candidate = base + "-" + n + extension;
        }
        return candidate;
    }

    // Takes over the items of another map; where both track a key, the other map's item wins
    public void merge(AudioCacheMap other)
    {
        // The other map is copied under its own lock and added under this lock, so the two locks
        // are never held together and two maps merging into each other cannot deadlock.
        Map<String, CacheItem> otherItems;
        synchronized (other)
        {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this)
        {
            // The CacheItem objects are shared, not copied, so later changes through either map
            // show in both; replaced items' files are not deleted.
            items.putAll(otherItems);
        }
    }

    /**
     * Callers hold the lock; every setter goes through here, so any write tracks the key.
     */
    private CacheItem track(String Key)
    {
        CacheItem item = items.get(Key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(Key, item);
        }
        return item;
    }

    /**
     * A linear scan of all items; callers hold the lock.
     */
    private boolean hasFileName(String FileName, String ExceptKey)
    {
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            if (!entry.getKey().equals(ExceptKey) && FileName.equals(entry.getValue().fileName)) return true;
        }
        return false;
    }

    private void deleteFile(final String Key, final String Path)
    {
        // The listener is read when the task completes, so one set after the deletion starts still
        // gets the result.
        new DeleteFileTask(new DeleteFileTask.DeleteFileCallback()
        {
            @Override
            public void onComplete(boolean Okay)
            {
                DeleteListener listener = deleteListener;
                if (listener != null) listener.onDeleted(Key, Path, Okay);
            }
        }).execute(Path);
    }

    ///////////////────────────────────────────────────────────────────────
    // The map file
    ///////////////────────────────────────────────────────────────────────

    // Reads a map file from the app's files folder; a missing file throws FileNotFoundException
    static AudioCacheMap readFile(Context context, String FileName) throws IOException
    {
        // Reads the whole file as UTF-8 text in chunks of 4096 chars before parsing.
        StringBuilder text = new StringBuilder();
        // openFileInput throws FileNotFoundException for a missing file, which AudioCacheLoader
        // and AudioCacheUpdater handle apart from other IOExceptions.
        Reader reader = new InputStreamReader(context.openFileInput(FileName), "UTF-8");
        try
        {
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) text.append(buffer, 0, count);
        }
        finally
        {
            reader.close();
        }
        try
        {
            JSONObject json = new JSONObject(text.toString());
            // A loaded map has no delete listener, so files it replaces are still deleted but
            // nobody is told.
            AudioCacheMap map = new AudioCacheMap(null);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); )
            {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.fileName = entry.optString("fileName", "");
                item.saved = entry.optBoolean("saved");
                // An unknown state name throws IllegalArgumentException, which is caught below
                // together with JSON errors.
                item.state = CacheItem.CacheState.valueOf(entry.optString("state", CacheItem.CacheState.NONE.name()));
                item.progress = entry.optInt("progress");
                map.items.put(key, item);
            }
            return map;
        }
        catch (JSONException | IllegalArgumentException e)
        {
            // Wrapping parse errors as IOException makes a corrupt file end in ERROR in the
            // services instead of an uncaught exception.
            throw new IOException("Bad cache file " + FileName, e);
        }
    }

    // Writes the map to a file in the app's files folder
    synchronized void writeFile(Context context, String FileName) throws IOException
    {
        // The whole JSON text is built before the file is opened, so a failure while building it
        // leaves the old file untouched.
        JSONObject json = new JSONObject();
        try
        {
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                JSONObject object = new JSONObject();
                object.put("fileName", item.fileName);
                object.put("saved", item.saved);
                object.put("state", item.state.name());
                object.put("progress", item.progress);
                json.put(entry.getKey(), object);
            }
        }
        catch (JSONException e)
        {
            throw new IOException("Cannot write cache file " + FileName, e);
        }
        // MODE_PRIVATE replaces any existing contents, so the file holds exactly this map.
        Writer writer = new OutputStreamWriter(context.openFileOutput(FileName, Context.MODE_PRIVATE), "UTF-8");
        try
        {
            writer.write(json.toString());
        }
        finally
        {
            writer.close();
        }
    }
}
