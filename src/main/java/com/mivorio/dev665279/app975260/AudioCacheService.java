package com.mivorio.dev665279.app975260;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheSource
{
    ///////////////────────────────────────────────────────────────────────
    // Private variables
    ///////////////────────────────────────────────────────────────────────

    // Saves maps of all cached files in memory for instant access
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Listener of cache events.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener()
    {
        // Reports the result of deleting a cached file
        @Override public void onDeleted( String Key, String Path, boolean Okay )
        {
            // A failed delete is reported as an ERROR broadcast with the key and a message naming
            // the path.
            if ( Okay ) broadcastDeleted( Key, Path );
            else broadcastErrorMessage( Key, getString(R.string.unable_to_delete_file, Path) );
        }
    };

    // The cache of the current file
    AudioCacheMap cache = new AudioCacheMap(cacheListener);

    // The current filename
    private String currentFilename = "";

    // The filename of the cache that is being loaded, so it doesn't load twice
    private String loadingFilename;

    // The filename of the cache that needs loading
    private String pendingLoadFilename = "";

    // The filename of the cache that is being saved
    private String savingFilename;

    // Receiver for the load file broadcast
    private AudioCacheLoaderReceiver loaderReceiver;

    // Receiver for the download broadcast
    private FileDownloaderReceiver downloaderReceiver;

    // Receiver for the save cache broadcast
    private AudioCacheSaverReceiver saverReceiver;

    // Receiver for the cache updated broadcast
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Time of the last change to the in-memory cache
    private long lastChangeTime;

    // Tracks the last time the cache was saved to disc
    private long lastSaveTime;

    // Time at which the save in flight was started
    private long saveStartTime;

    // Tracks the number of currently active downloads
    private int activeDownloads;

    // Tracks files that are pending download operations
    private Set<String> queuedFiles;

    // Local broadcast manager - messages do not leak outside the app
    LocalBroadcastManager localBroadcastManager;

    // Listener for status messages
    private StatusListener statusListener;

    // Notification manager
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    ////////////////////////////////////////////////────────────────────
    // Lifecycle
    ////////////////////////////////////////////────────────────────────

    // Keeps cache maps in memory by filename; a null cache removes the entry
    public static void putCache(String FileName, AudioCacheMap Cache)
    {
        if (FileName == null || FileName.length() <= 0) return;
        // The ConcurrentHashMap is created lazily on the first put. Until then getCache returns
        // null for every name.
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null) return;
        if (Cache != null) cacheMaps.put(FileName, Cache);
        else cacheMaps.remove(FileName);
    }

    // Access to the saved cache maps, which are currently in memory
    public static AudioCacheMap getCache(String FileName)
    {
        if (FileName == null || FileName.length() <= 0) return null;
        if (cacheMaps == null) return null;
        return cacheMaps.get(FileName);
    }

    // Called when service is created
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Initialize local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // The static network checks and the cache folder need the application context
        NetworkState.context = getApplicationContext();
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getAbsolutePath();

        // Get notification manager
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // In oreo, notifications must have a channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The channel id must match the one passed to the notification builder. Low importance
            // keeps download notices silent.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // The notification is hidden on the lock screen and shows no badge, light or
            // vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Create a cache if we don't already have one
        if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap(cacheListener);

        // Initialize the status listener for it
        cache.statusListener = itemStatusListener;

        // Prepare download task delegate receiver
        if (downloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev665279.app975260.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev665279.app975260.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev665279.app975260.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev665279.app975260.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev665279.app975260.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        // Prepare cache saving task delegate receiver
        if (saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev665279.app975260.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev665279.app975260.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev665279.app975260.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // A newly registered receiver has no save in flight, so the guard used by
                // startSaver starts out empty.
                savingFilename = "";
            }
        }

        // Prepare cache loading/creation task delegate receiver
        if (loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev665279.app975260.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev665279.app975260.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev665279.app975260.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev665279.app975260.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Likewise, no load is in flight yet, so startLoader is not blocked.
                loadingFilename = "";
            }
        }

        // Prepare cache updater task delegate receiver
        if (updaterReceiver == null)
        {
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev665279.app975260.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev665279.app975260.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev665279.app975260.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    // Called when the service is destroyed
    @Override
    public void onDestroy()
    {
        // Stop listening for downloaded files
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Stop listening for cache saving task delegates
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        // Stop listening for cache loading task delegates
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        // Stop listening for cache update task delegates
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save cache if it has changed
        saveIfChanged();

        // Unsubscribe from all cache events
        if (cache != null)
        {
            // The map may stay reachable through the static store after the service is gone.
            // Detaching the listeners stops callbacks into a destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        // Clear the current cache
        cache = null;

        super.onDestroy();
    }

    // Called when the operating system wants to bind to the service
    @Override
    public IBinder onBind(Intent intent)
    {
        // Returns a ServiceBinder, which will allow the caller to access methods of this instance
        return new ServiceBinder<>(this);
    }

    // Called when the operating system wants to unbind from the service
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when clients bind again later.
        return true;
    }

    // Called when the system is running low on memory
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    // Called when the app's task is removed while this service is running
    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }


    ////////////////////////////////////////////////────────────────────
    // Client interface: Commands
    ////////////////////////////////////////////////────────────────────

    // Sets the current filename, loads the cache if necessary and starts caching this file
    public final void switchFile(String FileName)
    {
        // Ignore empty filenames
        if (FileName.length() <= 0) return;

        if (cache != null)
        {
            // If the file is the same as the cache, do nothing
            if (FileName.equals(currentFilename)) return;

            // Without a current file, the existing cache is merged into the new one
            if (currentFilename == null || currentFilename.length() <= 0) { setCurrentFile(FileName, true); return; }

            // Otherwise, save the current cache
            putCache(currentFilename, cache); saveCache(currentFilename);
        }

        // and switch over to the new cache
        setCurrentFile(FileName, false);
    }


    // Loads another cache file to merge into the current cache and then delete it
    public final void requestLoad(String fileName)
    {
        // This will not block the UI thread
        if (fileName.length() <= 0) return;

        // Do not reload the file if it is current or is recorded as not found or a deletion target
        boolean notFound = false;
        // The flag is written by markNotFound after a merge-and-delete or a FILE_NOT_FOUND reply
        // to a merge request.
        if (fileName.length() > 0) { SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE); if (prefs != null) notFound = prefs.getBoolean("notfound_" + fileName, false); }
        if (notFound || fileName.equals(currentFilename)) return;

        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev665279.app975260.extra.FILENAME", fileName);
        // This flag makes the loader's reply take the merge branch in AudioCacheLoaderReceiver
        // instead of replacing the current file.
        intent.putExtra("com.mivorio.dev665279.app975260.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }


    // Queues a file for downloading. Returns true if the file will download or is
    // already in the cache. Returns false if it cannot download for some reason
    public final boolean downloadFile(String from_uri)
    {
        return enqueueDownload(from_uri, false, false, null);
    }


    // Queues a file for downloading. Returns true if the file will download, or if it is
    // already in the cache and Overwrite is false. Returns false if it cannot download
    // for some reason
    public final boolean enqueueDownload(String from_uri, boolean Overwrite, boolean Autoplay, PendingIntent AutoplayIntent)
    {
        // If the file is already queued, return true that it will download
        if (isQueued(from_uri)) return true;

        // Show the download notification and run in the foreground
        Notification notification = getNotificationBuilder().setContentText("").build();
        activeDownloads++;
        // This uses the same notification id as the progress updates, so progress replaces this
        // notification instead of adding another.
        startForeground(R.id.audio_download_notification, notification);


        // Nothing more can be done without a cache and a URI
        if ( cache == null || from_uri == null || from_uri.length() <= 0 ) { releaseDownload(); return false; }

        // If not overwriting, and the file is cached ...
        if ( !Overwrite && cache.isCached( from_uri ) )
        {
            // .. then verify that it exists. If it does, send a broadcast and return true.
            String to_path = cache.getPath( from_uri );
            File to = new File( to_path );
            if ( to.exists() )
            {
                // When a cached file is still on disk, no download starts. The item is set READY
                // and ALREADY_IN_CACHE is broadcast with its path.
                cache.setStatus( from_uri, CacheItem.CacheState.READY );
                Intent intent = new Intent();
                intent.setAction( "com.mivorio.dev665279.app975260.AudioCache.broadcast.ALREADY_IN_CACHE" );
                intent.addCategory( Intent.CATEGORY_DEFAULT );
                intent.putExtra( "com.mivorio.dev665279.app975260.extra.FROM_URI", from_uri );
                intent.putExtra( "com.mivorio.dev665279.app975260.extra.TO_PATH", to_path );
                localBroadcastManager.sendBroadcast( intent );

                // Don't need further processing
                releaseDownload();
                return true;
            }
        }

        // If the download can proceed...
        if ( NetworkState.isAvailable() )
        {
            // Then set the item's status
            cache.setStatus( from_uri, CacheItem.CacheState.QUEUED );

            // Create the cache folder if necessary
            File cachePath = new File( cache.getDirectory() );
            //noinspection ResultOfMethodCallIgnored
            cachePath.mkdirs();

            // Generate a cache file name and record it for the item
            String to_name = cache.createFileName(from_uri);
            // The new file name is recorded before getPath is read below, so TO_PATH points at the
            // new file.
            cache.setFileName(from_uri, to_name);

            // Create a new intent
            Intent intent = new Intent( this, FileDownloader.class );

            // Be sure to identify the URI and to-path
            intent.putExtra( "com.mivorio.dev665279.app975260.extra.FROM_URI", from_uri );
            intent.putExtra( "com.mivorio.dev665279.app975260.extra.TO_PATH", cache.getPath( from_uri ) );

            // Ask for audio content
            intent.putExtra("com.mivorio.dev665279.app975260.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", Autoplay);
            intent.putExtra("com.mivorio.dev665279.app975260.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.mivorio.dev665279.app975260.extra.TIMESTAMP", System.currentTimeMillis());

            // If autoplay, add the intent to launch the player
            if (AutoplayIntent != null) intent.putExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT", AutoplayIntent);


            // Do not overwrite
            intent.putExtra("com.mivorio.dev665279.app975260.extra.OVERWRITE", false);

            // If these MIME types are returned, the file is not an audio file, and will not be downloaded
            ArrayList<String> unacceptableMimes = new ArrayList<>();
            // A server answer of text/html is treated as not audio, so an HTML error page is not
            // stored as the cached file.
            unacceptableMimes.add("text/html");
            intent.putStringArrayListExtra("com.mivorio.dev665279.app975260.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimes);

            // Start the downloader service
            startService( intent );

            // A URI is tracked as queued only after the downloader has been started.
            trackQueued(from_uri);
            return true;
        }

        // Without a network, nothing is queued and the item status is left unchanged.
        releaseDownload();
        return false;
    }


    // Cancels the active download for a file
    public final void cancelDownload(String URI)
    {
        if (cache == null || URI == null || URI.length() <= 0) return;
        CacheItem.CacheState status = cache.getStatus(URI);
        // Only QUEUED or DOWNLOADING items can be cancelled. The outcome arrives later as a
        // CANCELLED broadcast from FileDownloader.
        if ( status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING )
        {
            Intent intent = new Intent("com.mivorio.dev665279.app975260.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra( "com.mivorio.dev665279.app975260.extra.FROM_URI", URI );
            intent.putExtra("com.mivorio.dev665279.app975260.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.mivorio.dev665279.app975260.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService( intent );
        }
    }

    // Deletes a cached file and marks the item as not cached
    public final boolean deleteCachedFile(final String key)
    {
        // Fail if params do not match. If beyond this, the operation will complete asynchronously.
        if ( cache == null || key == null || key.length() <= 0 || !cache.isCached( key ) )
            return false;

        // If there is a path, delete
        final String path = cache.getPath( key );
        if ( path != null && path.length() > 0 )
        {
            if ( new File( path ).exists() )
            {
                // Create the task
                DeleteFileTask task = new DeleteFileTask( new DeleteFileTask.DeleteFileCallback()
                {
                    @Override public void onComplete( boolean Okay )
                    {
                        // If it was okay, then the cache does not contain this
                        if ( Okay )
                        {
                            cache.setCached( key, false );
                            cache.setStatus( key, CacheItem.CacheState.READY );
                            broadcastDeleted( key, path );
                        }
                        else
                        {
                            // Notify the caller that it was not done
                            broadcastErrorMessage( key, getString(R.string.unable_to_delete_file, path) );
                        }
                    }
                });

                // Run it
                task.execute( path );

                // Operation is underway
                return true;
            }

            // The file is already gone, so just mark that it is not in the cache
            cache.setCached( key, false );
            cache.setStatus( key, CacheItem.CacheState.READY );
        }

        // Declare success
        return true;
    }


    ////////////////////////////////////////////////////────────────────
    // Client interface: Statistics
    ////////////////////////////////////////////////────────────────────

    public final CacheItem getItem(String Key)
    {
        if (cache != null) return cache.getItem(Key);
        // Without a working map, an empty item is returned rather than null.
        return CacheItem.empty();
    }

    // Determines if a file is tracked
    public final boolean isTracked(String Key)
    {
        if (cache != null) return cache.isTracked(Key);
        return false;
    }

    // Determines if a file is cached
    public final boolean isCached(String Key)
    {
        if (cache != null) return cache.isCached(Key);
        return false;
    }


    // Returns the path of the cached file
    public final String getCachePath(String Key)
    {
        if (cache != null) return cache.getPath(Key);
        return "";
    }


    // Sets transient status of an item
    public final void setItemStatus(String URI, CacheItem.CacheState Status)
    {
        if (cache != null) cache.setStatus(URI, Status);
    }

    public final void setItemProgress(String Key, int Progress)
    {
        if (cache != null) cache.setProgress(Key, Progress);
    }

    // Sets whether the file contents is saved
    public final void setItemSaved(String key, boolean saved)
    {
        if (cache != null) cache.setCached(key, saved);
    }

    ////////////////////////////////////////──────────────────────────
    // Notification and progress
    ////////////////////////////////////////──────────────────────────

    // Returns a base notification builder to publish downloading and downloaded
    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Create the builder on first use
        if (notificationBuilder == null)
        {
            // Create a notification builder with a service category
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                "audio_cache").setContentTitle(getString(R.string.status_downloading)).
                setCategory(NotificationCompat.CATEGORY_SERVICE).
                setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).
                setOngoing(true).setShowWhen(false);
        }

        return notificationBuilder;
    }

    ////////////////////////////////////////──────────────────────────
    // Saving
    ////////////////////////////////////////──────────────────────────

    // Launches a saver service based on the saved cache - does nothing if this file is already being saved
    private void startSaver(String FileName, AudioCacheMap Cache)
    {
        // Do nothing if the filename is invalid
        if ( FileName == null || FileName.length() <= 0 || Cache == null ) return;

        // Do nothing if a saver for this exact filename is already running
        if ( FileName.equals(savingFilename) ) return;

        // Start the service
        Intent intent = new Intent( this, AudioCacheSaver.class );
        // The saver intent carries only the filename, so the map is registered under that name in
        // the static store before the saver starts.
        putCache( FileName, Cache );
        intent.putExtra( "com.mivorio.dev665279.app975260.extra.FILENAME", FileName );
        saveStartTime = System.currentTimeMillis();
        savingFilename = FileName;
        // ContextCompat uses startForegroundService on API 26 and above and plain startService
        // below.
        ContextCompat.startForegroundService(this, intent);
    }

    // Launches a saver service based on the current cache - does nothing if this file is already being saved
    private void saveCache(String FileName)
    {
        startSaver(FileName, cache);
    }

    // Saves cache only if the timestamp of the last change is later than the timestamp of the last save.
    // Does not check that the save is successful.
    private void saveIfChanged()
    {
        if (hasPendingChanges())
        {
            System.currentTimeMillis();
            startSaver(currentFilename, cache);
        }
    }

    // Launches a loader - does nothing if already loading this file.
    void startLoader(String fileName)
    {
        // A load for the name already loading is ignored. loadingFilename is cleared by the LOADED
        // reply for the current file and by matching CANCELLED, FILE_NOT_FOUND or ERROR replies.
        if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFilename)) return;
        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev665279.app975260.extra.FILENAME", fileName);
        loadingFilename = fileName;
        startService(intent);
        // A pending load for this same name is satisfied by this start.
        if (fileName.equals(pendingLoadFilename)) pendingLoadFilename = "";
    }

    // Checks whether there are unsaved changes
    private boolean hasPendingChanges()
    {
        // lastChangeTime moves on every item status change and after loads. lastSaveTime moves
        // only when a SAVED reply for the tracked filename arrives.
        return lastChangeTime > lastSaveTime;
    }

    // Marks that the specified filename was not found
    private static void markNotFound(Context context, String fileName)
    {
        if (fileName == null || fileName.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE); if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit(); if (editor == null) return;
        editor.putBoolean("notfound_" + fileName, true);
        editor.apply();
    }

    ////////////////////////////////////////──────────────────────────
    // Cache States
    ////////////////////////////////////////──────────────────────────

    // Points the service to a new current file and creates/loads as necessary
    private void setCurrentFile(String FileName, boolean Create)
    {
        // When no map for the name is in memory, a load is started and the working map is kept if
        // Create is set, otherwise replaced by a new, empty one.
        AudioCacheMap cacheForFile = getCache( FileName );
        if ( cacheForFile == null )
        {
            // No cache in memory for this file yet - keep or create one and load it from file
            if ( !Create || cache == null ) cache = new AudioCacheMap( cacheListener );
            cache.statusListener = itemStatusListener;

            // The map is registered before loading, so a second switch to the same name reuses
            // it instead of creating another.
            putCache( FileName, cache );
            startLoader( FileName );
        }
        else
        {
            // Set up the cache object so that operations on it are applied here immediately.
            // Retain the status listener registration.
            cacheForFile.deleteListener = cacheListener;
            cacheForFile.statusListener = itemStatusListener;

            // Merge the current cache into this cache
            if ( Create && cache != null && cacheForFile != cache ) cacheForFile.merge( cache );

            // Apply as the current cache
            cache = cacheForFile;
        }

        // Set the filename accordingly
        currentFilename = FileName;
    }

    ////////////////////////////////////////──────────────────────────
    // State change broadcasts
    ////////////////////////////////////////──────────────────────────

    void broadcastLoaded( String FileName )
    {
        Intent intent = new Intent();
        intent.setAction( "com.mivorio.dev665279.app975260.AudioCache.broadcast.LOADED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra("com.mivorio.dev665279.app975260.extra.FILENAME", FileName);
        localBroadcastManager.sendBroadcast( intent );
    }

    void broadcastDownloaded( String URI, String Path )
    {
        Intent intent = new Intent();
        intent.setAction( "com.mivorio.dev665279.app975260.AudioCache.broadcast.DOWNLOADED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.mivorio.dev665279.app975260.extra.FROM_URI", URI );
        intent.putExtra( "com.mivorio.dev665279.app975260.extra.TO_PATH", Path );
        localBroadcastManager.sendBroadcast( intent );
    }

    void broadcastDeleted( String URI, String Path )
    {
        Intent intent = new Intent();
        intent.setAction( "com.mivorio.dev665279.app975260.AudioCache.broadcast.DELETED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.mivorio.dev665279.app975260.extra.FROM_URI", URI );
        intent.putExtra( "com.mivorio.dev665279.app975260.extra.TO_PATH", Path );
        localBroadcastManager.sendBroadcast( intent );
    }

    void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction( "com.mivorio.dev665279.app975260.AudioCache.broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        // The generic error carries an empty FILE extra rather than a URI.
        intent.putExtra( "com.mivorio.dev665279.app975260.extra.FILE", "" );
        localBroadcastManager.sendBroadcast( intent );
    }

    void broadcastErrorMessage( String URI, String ErrorMessage )
    {
        Intent intent = new Intent();
        intent.setAction( "com.mivorio.dev665279.app975260.AudioCache.broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE", ErrorMessage );
        intent.putExtra( "com.mivorio.dev665279.app975260.extra.FILE", URI );
        localBroadcastManager.sendBroadcast( intent );
    }

    void broadcastCancelled(String FileName)
    {
        Intent intent = new Intent();
        intent.setAction( "com.mivorio.dev665279.app975260.AudioCache.broadcast.CANCELLED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.mivorio.dev665279.app975260.extra.FILENAME", FileName );
        localBroadcastManager.sendBroadcast( intent );
    }

    ////////////////////////////////////////──────────────────────────
    // Local Listeners
    ////////////////////////////////////////──────────────────────────

    /**
     * Listener for Cache status events
     */
    private StatusListener itemStatusListener = new StatusListener()
    {
        // Notifies service of status changes
        @Override public void onStatusChanged(String URI, CacheItem.CacheState status)
        {
            // Record the time of the status change
            lastChangeTime = System.currentTimeMillis();

            // Send the status change
            Intent intent = new Intent();
            // Every item status change is broadcast locally and then passed to the external status
            // listener, if one is set.
            intent.setAction( "com.mivorio.dev665279.app975260.AudioCache.broadcast.STATUS_CHANGE" );
            intent.addCategory( Intent.CATEGORY_DEFAULT );
            intent.putExtra("com.mivorio.dev665279.app975260.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev665279.app975260.extra.FILE", URI);
            localBroadcastManager.sendBroadcast( intent );
            if (statusListener != null) statusListener.onStatusChanged(URI, status);
        }

    };

    ////////////////////////////////////////──────────────────────────
    // Queue management
    ////////////////////////////////────────────────────────────────────

    final boolean isQueued(String URI)
    {
        return queuedFiles != null && URI != null && queuedFiles.contains(URI);
    }

    private void trackQueued(String URI)
    {
        // ArraySet ignores duplicate adds. The set is dropped to null when emptied and is created
        // again on the next add.
        if (queuedFiles == null) queuedFiles = new ArraySet<>();
        queuedFiles.add(URI);
    }

    // Undoes the count and foreground start of a request that did not start a download
    private void releaseDownload()
    {
        activeDownloads--;
        if (activeDownloads <= 0)
        {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    /**
     * AudioCacheService.FileDownloaderReceiver
     *
     * Handles broadcasts from FileDownloader, a delegate that downloads the files
     * in the back ground, without restriction.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        // Send the received broadcast to any active listeners
        @Override public void onReceive( Context context, Intent intent )
        {
            // If it is a status change broadcast
            final String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.AUDIO_CACHE_FILENAME");
            // The extra was set from currentFilename when the download was queued. If the current
            // file has changed since, this is false, and a finished download is also routed to
            // AudioCacheUpdater for the file it was queued against.
            boolean isFromActiveFile = (filename != null && filename.equals(currentFilename));
            if ( "com.mivorio.dev665279.app975260.FileDownloader.broadcast.DOWNLOADING".equals( action ) )
            {
                String from_uri = intent.getStringExtra( "com.mivorio.dev665279.app975260.extra.FROM_URI" );
                // Broadcasts for URIs that are neither queued against the current file nor tracked
                // in the working map are ignored.
                if ( from_uri != null && from_uri.length() > 0 &&
                     (isFromActiveFile || cache.isTracked(from_uri)) )
                {
                    String to_path = intent.getStringExtra( "com.mivorio.dev665279.app975260.extra.TO_PATH" );
                    cache.setStatus( from_uri, CacheItem.CacheState.DOWNLOADING );


                    // Track the file as queued
                    trackQueued(from_uri);

                    // Forward message to any current listeners
                    Intent forward = new Intent();
                    forward.setAction( "com.mivorio.dev665279.app975260.AudioCache.broadcast.DOWNLOADING" );
                    forward.addCategory( Intent.CATEGORY_DEFAULT );
                    forward.putExtra( "com.mivorio.dev665279.app975260.extra.FROM_URI", from_uri );
                    forward.putExtra( "com.mivorio.dev665279.app975260.extra.TO_PATH", to_path );
                    localBroadcastManager.sendBroadcast( forward );
                }
            }

            // If it is a download completed broadcast
            if ( "com.mivorio.dev665279.app975260.FileDownloader.broadcast.DOWNLOADED".equals( action ) )
            {
                // Get the from URI - ensure that the broadcast is a valid download completed
                String from_uri = intent.getStringExtra( "com.mivorio.dev665279.app975260.extra.FROM_URI" );
                //noinspection StatementWithEmptyBody
                if ( from_uri == null || from_uri.length() <= 0 )
                {
                    // Do nothing
                }
                else
                {
                    // If from the active file or tracked, process the transfer
                    if (isFromActiveFile || cache.isTracked(from_uri))
                    {
                        // Extract the path to where it is saved
                        String to_path = intent.getStringExtra( "com.mivorio.dev665279.app975260.extra.TO_PATH" );

                        // Mark the item cached in the service
                        cache.setCached( from_uri, true );
                        cache.setStatus( from_uri, CacheItem.CacheState.DOWNLOADED );

                        // If autoplay, invoke the intent
                        if (intent.getBooleanExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false))
                        {
                            PendingIntent autoplay = intent.getParcelableExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT");
                            if (autoplay != null)
                            {
                                try
                                {
                                    autoplay.send();
                                }
                                catch (PendingIntent.CanceledException ignored) { }
                            }
                        }

                        // Only downloads of the active file or from the queue count as active downloads
                        boolean dirty = isFromActiveFile || isQueued(from_uri);

                        // Remove it from the queue, since it finished
                        if (queuedFiles != null)
                        {
                            queuedFiles.remove(from_uri);
                            if (queuedFiles.isEmpty()) queuedFiles = null;
                        }

                        // Notify the listener for the filename.
                        broadcastDownloaded( from_uri, to_path );

                        // Decrement the counter of active downloads
                        if (dirty)
                        {
                            activeDownloads--;
                            // The counter is clamped at zero. When the last download ends, unsaved
                            // changes are written and the foreground notification is removed,
                            // since stopForeground(true) also cancels it.
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // This runs even when the block above already updated the working map for a
                    // tracked key. A download queued against another cache file is always handed
                    // to the updater so that file's cache records it too.
                    if ( !isFromActiveFile )
                    {
                        // The downloaded file is not against the active file - use AudioCacheUpdater to update the correct cache
                        String to_path = intent.getStringExtra( "com.mivorio.dev665279.app975260.extra.TO_PATH" );
                        //noinspection StatementWithEmptyBody
                        if ( filename == null || filename.length() <= 0 || from_uri == null || from_uri.length() <= 0 || to_path == null || to_path.length() <= 0 )
                        {
                            // Data missing - do nothing
                        }
                        else
                        {
                            Intent updater = new Intent( "com.mivorio.dev665279.app975260.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class );

                            // Copy all extras to the new intent
                            if ( intent != null ) updater.putExtras( intent.getExtras() );

                            // Set the routing info
                            updater.putExtra( "com.mivorio.dev665279.app975260.extra.AUDIO_CACHE_FILENAME", filename );
                            // KEY and PATH are what the updater receiver reads back at the SAVED,
                            // CANCELLED and ERROR branches.
                            updater.putExtra( "com.mivorio.dev665279.app975260.extra.KEY", from_uri );
                            updater.putExtra( "com.mivorio.dev665279.app975260.extra.PATH", to_path );

                            // Run the update as a foreground service
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
            }

            // If a broadcast of download progress, forward it to the notification
            if ( "com.mivorio.dev665279.app975260.FileDownloader.broadcast.PROGRESS".equals( action ) )
            {
                String from_uri = intent.getStringExtra( "com.mivorio.dev665279.app975260.extra.FROM_URI" );
                if ( from_uri != null && from_uri.length() > 0 && (isFromActiveFile || cache.isTracked(from_uri)) )
                {
                    long progress_bytes = intent.getLongExtra( "com.mivorio.dev665279.app975260.extra.PROGRESS_BYTES", 0 );
                    long total_bytes = intent.getLongExtra( "com.mivorio.dev665279.app975260.extra.TOTAL_BYTES", 0 );
                    String path = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.TO_PATH");
                    String name = "";
                    if (path != null)
                    {
                        // Both separators are accepted. For example, "/data/a/track.mp3" gives
                        // "track.mp3", and a path with neither separator is shown whole.
                        int pos = path.lastIndexOf('/');
                        if (pos < 0) pos = path.lastIndexOf('\\');
                        if (pos >= 0) name = path.substring(pos + 1);
                        else name = path;
                    }

                    // The shared builder keeps this text and progress until the next call changes
                    // them. enqueueDownload resets the text to empty.
                    Notification notification = getNotificationBuilder().setContentText(name).setProgress((int) total_bytes, (int) progress_bytes, false).build();
                    notificationManager.notify( R.id.audio_download_notification, notification );
                }
            }

            // Handle download cancellation
            if ( "com.mivorio.dev665279.app975260.FileDownloader.broadcast.CANCELLED".equals( action ) )
            {
                String from_uri = intent.getStringExtra( "com.mivorio.dev665279.app975260.extra.FROM_URI" );
                if ( from_uri != null && from_uri.length() > 0 && (isFromActiveFile || cache.isTracked(from_uri)) )
                {
                    // Notify all activities and manage the status
                    cache.setStatus( from_uri, CacheItem.CacheState.CANCELLED );


                    // Remove it from the queue, since it finished
                    // Decrement the counter of active downloads
                    if (isFromActiveFile || isQueued(from_uri))
                    {
                        if (queuedFiles != null)
                        {
                            queuedFiles.remove(from_uri);
                            if (queuedFiles.isEmpty()) queuedFiles = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // Handle download errors
            if ( "com.mivorio.dev665279.app975260.FileDownloader.broadcast.ERROR".equals( action ) )
            {
                String from_uri = intent.getStringExtra( "com.mivorio.dev665279.app975260.extra.FROM_URI" );
                if ( from_uri != null && from_uri.length() > 0 && (isFromActiveFile || cache.isTracked(from_uri)) )
                {
                    // Set the status of the active file
                    cache.setStatus( from_uri, CacheItem.CacheState.ERROR );


                    // Forward a generic message to the delegator
                    String error_message = intent.getStringExtra( "com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE" );
                    if ( error_message != null && error_message.length() > 0 )
                    {
                        // Forward with error message
                        Intent forward = new Intent();
                        forward.setAction( "com.mivorio.dev665279.app975260.AudioCache.broadcast.ERROR" );
                        forward.addCategory( Intent.CATEGORY_DEFAULT );
                        forward.putExtra( "com.mivorio.dev665279.app975260.extra.FILE", error_message );
                        localBroadcastManager.sendBroadcast( forward );
                    }
                    else
                    {
                        // Forward a generic error message
                        broadcastError();
                    }

                    // Remove it from the queue, since it finished
                    // Decrement the counter of active downloads
                    if (isFromActiveFile || isQueued(from_uri))
                    {
                        if (queuedFiles != null)
                        {
                            queuedFiles.remove(from_uri);
                            if (queuedFiles.isEmpty()) queuedFiles = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * AudioCacheService.AudioCacheSaverReceiver
     *
     * Handles replies from background cache saver delegates
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        // Pass save reply events to listening activities
        @Override public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app975260.AudioCacheSaver.broadcast.SAVED".equals( action ))
            {
                String fileName = intent.getStringExtra( "com.mivorio.dev665279.app975260.extra.FILENAME" );
                if (fileName != null && fileName.equals(savingFilename))
                {
                    // Only a reply for the filename being saved counts. Replies for other names
                    // are ignored and leave savingFilename set.
                    lastSaveTime = saveStartTime;
                    Intent wrapper = new Intent();
                    wrapper.setAction( "com.mivorio.dev665279.app975260.AudioCache.broadcast.SAVED" );
                    wrapper.addCategory( Intent.CATEGORY_DEFAULT );
                    wrapper.putExtra("com.mivorio.dev665279.app975260.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast( wrapper );
                    savingFilename = "";

                    // Launch any pending load operation
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
                    {
                        // A queued load waits for the save to finish. It is launched after any of
                        // the three outcomes: saved, cancelled or error.
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ( "com.mivorio.dev665279.app975260.AudioCacheSaver.broadcast.CANCELLED".equals( action ) )
            {
                String fileName = intent.getStringExtra( "com.mivorio.dev665279.app975260.extra.FILENAME" );
                if (fileName != null && fileName.equals(savingFilename))
                {
                    broadcastCancelled(fileName);
                    savingFilename = "";

                    // Launch any pending load operation
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
                    {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ( "com.mivorio.dev665279.app975260.AudioCacheSaver.broadcast.ERROR".equals( action ) )
            {
                String fileName = intent.getStringExtra( "com.mivorio.dev665279.app975260.extra.FILENAME" );
                if (fileName != null && fileName.equals(savingFilename))
                {
                    broadcastError();
                    savingFilename = "";

                    // Launch any pending load operation
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
                    {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }


    /**
     * AudioCacheService.AudioCacheLoaderReceiver
     *
     * Handles load operations reported from AudioCacheLoader
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {

        // Pass load reply events to listening activities
        @Override public void onReceive( Context context, Intent intent )
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev665279.app975260.AudioCacheLoader.broadcast.LOADED".equals( action ))
            {
                String fileName = intent.getStringExtra( "com.mivorio.dev665279.app975260.extra.FILENAME" );

                if (fileName != null && fileName.length() > 0)
                {
                    // Handling request to load secondary cache into this instance
                    if (intent.getBooleanExtra("com.mivorio.dev665279.app975260.extra.MERGE_AND_DELETE", false))
                    {
                        // Load and merge the specified cache, and delete the file
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFilename))
                        {
                            // The merge happens only if a map for the secondary name is in memory.
                            // Otherwise the reply has no effect on the working map, and the file
                            // is neither deleted nor marked.
                            AudioCacheMap cacheForFile = getCache(fileName);
                            if (cacheForFile != null)
                            {
                                if (cacheForFile != null)
                                {
                                    // Set up the cache object so that operations on it are applied here immediately.
                                    // Retain the status listener registration.
                                    cacheForFile.deleteListener = cacheListener;
                                    cacheForFile.statusListener = itemStatusListener;

                                    // Merge the current cache into this cache
                                    if (cacheForFile != cache && cache != null)
                                    {
                                        cacheForFile.merge(cache);
                                    }

                                    // Apply as the current cache
                                    cache = cacheForFile;

                                    // Store it under the current filename
                                    putCache(currentFilename, cache);
                                }

                                // Delete the file
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.DeleteFileCallback()
                                    {
                                        @Override
                                        public void onComplete(boolean Okay)
                                        {
                                            // Nothing to do on completion
                                        }
                                    });
                                    deleteTask.execute(path);
                                }

                                // Note that it was not found
                                markNotFound(AudioCacheService.this, fileName);

                                // Do not maintain in-memory cache
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null)
                                {
                                    // The secondary name is dropped from the in-memory store so a
                                    // later getCache for it returns null. The merged data lives on
                                    // only under the current filename.
                                    cacheMaps.remove(fileName);
                                }

                                // Save timestamp of this update
                                lastChangeTime = System.currentTimeMillis();

                                // Report the load as complete
                                broadcastLoaded(fileName);
                            }
                        }
                    }

                    // If loaded and same as loaded for, then use it
                    else if (fileName.equals(currentFilename))
                    {
                        // Apply the cache for the current file
                        setCurrentFile(fileName, true);

                        // Remove the pending load request
                        if (fileName.equals(pendingLoadFilename)) pendingLoadFilename = "";
                        // The adopted or merged map counts as unsaved, so the next saveIfChanged
                        // persists it.
                        lastChangeTime = System.currentTimeMillis();

                        // Notify any external app now that things are finished
                        broadcastLoaded(fileName);

                        // Clear the loading filename
                        loadingFilename = "";
                    }

                }
            }
            else if ( "com.mivorio.dev665279.app975260.AudioCacheLoader.broadcast.CANCELLED".equals( action ) )
            {
                // Report the cancellation
                String fileName = intent.getStringExtra( "com.mivorio.dev665279.app975260.extra.FILENAME" );
                // Replies for a name other than the one loading are ignored.
                if (fileName != null && fileName.equals(loadingFilename))
                {
                    broadcastCancelled( fileName );
                    loadingFilename = "";
                }
            }
            else if ( "com.mivorio.dev665279.app975260.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ) )
            {
                String fileName = intent.getStringExtra( "com.mivorio.dev665279.app975260.extra.FILENAME" );

                // Handling secondary cache
                if (intent.getBooleanExtra("com.mivorio.dev665279.app975260.extra.MERGE_AND_DELETE", false))
                {
                    // Mark as not found
                    markNotFound(AudioCacheService.this, fileName);
                }
                else
                {
                    // Forward a generic error
                    if (fileName != null && fileName.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ( "com.mivorio.dev665279.app975260.AudioCacheLoader.broadcast.ERROR".equals( action ) )
            {
                // Errors from merge-and-delete loads are not reported. Only errors for the file in
                // loadingFilename are broadcast.
                if (!intent.getBooleanExtra("com.mivorio.dev665279.app975260.extra.MERGE_AND_DELETE", false))
                {
                    // Forward a generic error
                    String fileName = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.FILENAME");
                    if (fileName != null && fileName.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * AudioCacheUpdaterReceiver
     *
     * Handles update operations reported from AudioCacheUpdater
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {

        // Process the delegate reply
        @Override public void onReceive( Context context, Intent intent )
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev665279.app975260.AudioCacheUpdater.broadcast.SAVED".equals( action ))
            {
                String key = intent.getStringExtra( "com.mivorio.dev665279.app975260.extra.KEY" );
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra( "com.mivorio.dev665279.app975260.extra.PATH" );

                    if (intent.getBooleanExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplay = intent.getParcelableExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT");
                        if (autoplay != null)
                        {
                            try
                            {
                                autoplay.send();
                            }
                            catch (PendingIntent.CanceledException ignored) { }
                        }
                    }

                    // Only a key still in the queue decrements the active-download count. An
                    // unqueued key still gets a DOWNLOADED broadcast.
                    if (isQueued(key))
                    {
                        if (queuedFiles != null)
                        {
                            queuedFiles.remove(key);
                            if (queuedFiles.isEmpty()) queuedFiles = null;
                        }

                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else broadcastDownloaded(key, path);
                }
            }
            else if ( "com.mivorio.dev665279.app975260.AudioCacheUpdater.broadcast.CANCELLED".equals( action ) )
            {
                String key = intent.getStringExtra( "com.mivorio.dev665279.app975260.extra.KEY" );
                if (key != null && key.length() > 0 && isQueued(key))
                {
                    if (queuedFiles != null)
                    {
                        queuedFiles.remove(key);
                        if (queuedFiles.isEmpty()) queuedFiles = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ( "com.mivorio.dev665279.app975260.AudioCacheUpdater.broadcast.ERROR".equals( action ) )
            {
                String key = intent.getStringExtra( "com.mivorio.dev665279.app975260.extra.KEY" );
                if (key != null && key.length() > 0 && isQueued(key))
                {
                    if (queuedFiles != null)
                    {
                        queuedFiles.remove(key);
                        if (queuedFiles.isEmpty()) queuedFiles = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    ////////////////////////////////////////──────────────────────────
    // Service start
    ////////////////////////////////────────────────────────────────────

    // Called when the service is asked to start
    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Because START_NOT_STICKY is returned, the system does not restart this service with a
        // null intent.
        final String action = intent.getAction();
        if ( action.equals( "com.mivorio.dev665279.app975260.AudioCache.action.START" ) )
        {
            // Nothing to do
        }
        else if ( action.equals( "com.mivorio.dev665279.app975260.AudioCache.action.SAVE_CACHE" ) )
        {
            // Get the filename and what to use if it doesn't have a filename
            String fileName = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.FILENAME");
            // An empty FILENAME extra falls back to the current file. If both are empty,
            // startSaver ignores the request.
            if ((fileName == null || fileName.length() == 0) && currentFilename != null && currentFilename.length() > 0) fileName = currentFilename;
            if (intent.getBooleanExtra("com.mivorio.dev665279.app975260.extra.ONLY_IF_CHANGED", false))
            {
                // With ONLY_IF_CHANGED, the save happens only if the working map changed after the
                // last confirmed save.
                if (hasPendingChanges()) saveCache( fileName );
            }
            else saveCache(fileName);
        }
        else if ( action.equals( "com.mivorio.dev665279.app975260.AudioCache.action.LOAD_CACHE" ) )
        {
            // Get the filename and what to use if it doesn't have a filename
            String fileName = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.FILENAME");
            // The same fallback applies here. An empty result makes startLoader return without
            // loading.
            if ((fileName == null || fileName.length() == 0) && currentFilename != null && currentFilename.length() > 0) fileName = currentFilename;
            startLoader( fileName );
        }
        else if ( action.equals( "com.mivorio.dev665279.app975260.AudioCache.action.SET_ITEM" ) )
        {
            // Nothing to do
        }
        else if ( action.equals( "com.mivorio.dev665279.app975260.AudioCache.action.DOWNLOAD" ) )
        {
            String from_uri = intent.getStringExtra( "com.mivorio.dev665279.app975260.extra.FROM_URI" );
            boolean overwrite = intent.getBooleanExtra( "com.mivorio.dev665279.app975260.extra.OVERWRITE", false );
            boolean autoplay = intent.getBooleanExtra( "com.mivorio.dev665279.app975260.extra.AUTOPLAY", false );
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev665279.app975260.extra.AUTOPLAY_INTENT");
            enqueueDownload( from_uri, overwrite, autoplay, autoplayIntent );
        }
        else if ( action.equals( "com.mivorio.dev665279.app975260.AudioCache.action.DELETE" ) )
        {
            String from_uri = intent.getStringExtra( "com.mivorio.dev665279.app975260.extra.FROM_URI" );
            deleteCachedFile( from_uri );
        }

        // Prefer to allow the system to kill the service whenever - fully asynchronous
        return Service.START_NOT_STICKY;
    }

}
