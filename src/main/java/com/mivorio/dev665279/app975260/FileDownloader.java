/*
 * Downloads one file per request on the IntentService worker thread and reports each stage through
 * local broadcasts. onHandleIntent reads the URL, destination, accept header, unacceptable MIME
 * types and overwrite flag from the intent extras. downloadFile then holds a Wi-Fi lock while
 * HttpUtils writes the response into the file. The DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and
 * CANCELLED broadcasts all carry the starting intent's extras. CANCEL requests are handled in
 * onStartCommand on the main thread, which matches them against the volatile URL and timestamp
 * fields of the running download and sets the cancel flags that the progress listener returns to
 * HttpUtils. onCreate must run first so that broadcastManager exists.
 */
package com.mivorio.dev665279.app975260;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous file downloads
 * requests in a service on a separate handler thread.
 */
public class FileDownloader extends IntentService
{

    /**
     * Set on the main thread by a matching CANCEL or by onDestroy, and read on the worker thread
     * once downloadFile returns. It is never reset to false, so every later request handled by
     * this service instance also ends with a CANCELLED broadcast.
     */
    private volatile boolean cancelled;
    /**
     * Timestamp extra of the running download, or 0 when the request had none; onStartCommand
     * compares a CANCEL's timestamp against it.
     */
    private volatile long timestamp;
    /**
     * URL of the running download; a CANCEL must carry this same URL unless it carries no URL at
     * all.
     */
    private volatile String downloadUrl;
    /**
     * Listener of the latest download, kept here so the main thread can set its cancelled flag.
     */
    DownloadProgressListener progressListener;
    LocalBroadcastManager broadcastManager;

    public FileDownloader()
    {
        // The string names the worker thread of the IntentService.
        super("FileDownloader");
    }

    /**
     * Returns the destination file after a transfer, or the existing file when overwrite is false.
     * Returns null for null arguments or after an IOException, which also sends an ERROR
     * broadcast. The IllegalArgumentException for an unguessable file name is not caught here.
     */
    private File downloadFile(String urlString, String destinationFileName, String acceptableContentType,
        Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent)
    {
        if (urlString == null || destinationFileName == null)
        {
            // Invalid parameters
            return null;
        }

        // Determine the destination file
        File dstFile = new File(destinationFileName);
        // A directory destination gets a name guessed from the URL, e.g. "/sdcard/Download" with
        // ".../report.pdf" becomes "/sdcard/Download/report.pdf".
        if (dstFile.isDirectory())
        {
            // Determine the file name from the URL
            String filename = URLUtil.guessFileName(urlString, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

            // Create the destination file appending the guessed filename
            dstFile = new File(dstFile, filename);
        }
        // Check for existing file if we aren't overwriting
        if (!overwrite && dstFile.exists())
        {
            // File already exists
            return dstFile;
        }

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A new lock is created on each call and keeps the Wi-Fi radio active during the transfer.
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try
        {
            if (wifiLock != null)
            {
                // Without reference counting, the single release in the finally block frees the
                // lock however often it was acquired.
                wifiLock.setReferenceCounted(false);
                try
                {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException uOE)
                {
                    // A failed acquire is only logged, and the download continues without the
                    // lock.
                    uOE.printStackTrace();
                }
            }

            // Report that downloading has started
            String dstFileName = dstFile.getAbsolutePath();
            Intent outgoingIntent = new Intent();
            outgoingIntent.setAction("com.mivorio.dev665279.app975260.FileDownloader.broadcast.DOWNLOADING");
            outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null)
            {
                outgoingIntent.putExtras(originalIntent.getExtras());
            }
            outgoingIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", urlString);
            // These extras are put after the copied original extras, so the resolved absolute path
            // replaces the requested TO_PATH.
            outgoingIntent.putExtra("com.mivorio.dev665279.app975260.extra.TO_PATH", dstFileName);
            broadcastManager.sendBroadcast(outgoingIntent);

            // Stored in the field so that onStartCommand and onDestroy can cancel it; the listener
            // gets its own copy of the original intent.
            progressListener = new DownloadProgressListener(urlString, new Intent(originalIntent));
            DownloadProgressListener listener = progressListener;
            if (urlString == null)
                throw new IllegalArgumentException("spec cannot be null");
            // The timeouts are 30 and 60 seconds, given in milliseconds.
            HttpURLConnection connection = HttpUtils.openConnection(urlString, acceptableContentType, null,
                    30 * 1000, 60 * 1000);
            // When no connection is returned, nothing is fetched and dstFile is still returned as
            // if complete.
            if (connection != null)
            {
                // A null list skips the check. FileNotFoundException is an IOException, so a
                // rejected type ends in the catch below and an ERROR broadcast.
                if (unacceptableMimeTypes != null
                        && HttpUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes))
                    throw new FileNotFoundException("Unacceptable content-type.");
                // HttpUtils is given the listener, whose reportProgress answers with the cancel
                // flag.
                HttpUtils.downloadToFile(connection, dstFile, listener);
            }
            // Transfer was completed
            return dstFile;
        }
        catch (IOException ioE)
        {
            ioE.printStackTrace();
            // Sends the exception message, which may be null, and then falls through to return
            // null.
            broadcastError(urlString, ioE.getMessage(), originalIntent);
        }
        finally
        {
            // The finally block runs on every exit, including the return of dstFile and uncaught
            // exceptions.
            if (wifiLock != null && wifiLock.isHeld())
            {
                wifiLock.release();
            }
        }
        // Some error occurred
        return null;
    }

    /**
     * Called from onStartCommand and again from onHandleIntent after downloadFile returns, so one
     * cancelled download can produce this broadcast twice.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent)
    {
        // Report via a user-information-intent
        Intent outgoingIntent = new Intent();
        outgoingIntent.setAction("com.mivorio.dev665279.app975260.FileDownloader.broadcast.CANCELLED");
        outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
        {
            outgoingIntent.putExtras(originalIntent.getExtras());
        }
        outgoingIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(outgoingIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent)
    {
        // Report via a user-information-intent
        Intent outgoingIntent = new Intent();
        outgoingIntent.setAction("com.mivorio.dev665279.app975260.FileDownloader.broadcast.ERROR");
        outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
        {
            outgoingIntent.putExtras(originalIntent.getExtras());
        }
        outgoingIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", fromUri);
        outgoingIntent.putExtra("com.mivorio.dev665279.app975260.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(outgoingIntent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before onStartCommand, so every broadcast path can rely on this field.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A download still running on the worker thread sees the flag at its next reportProgress
        // and reports CANCELLED when downloadFile returns.
        cancelled = true;
        if (progressListener != null)
        {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A CANCEL request is handled in onStartCommand; it reaches this queue only so that the
        // service stops once its work is done, and is no download.
        if ("com.mivorio.dev665279.app975260.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // Written here before the transfer starts, then read by onStartCommand on the main thread
        // to match CANCEL requests.
        downloadUrl = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev665279.app975260.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.ACCEPT_HEADER");
        ArrayList<String> badTypes = intent.getStringArrayListExtra("com.mivorio.dev665279.app975260.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev665279.app975260.extra.OVERWRITE", true);
        if (downloadUrl == null || toPath == null)
        {
            // We cannot download a file for these parameters
            broadcastError(downloadUrl, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Try to download the file
        File downloadedFile = downloadFile(downloadUrl, toPath, acceptHeader, badTypes, overwrite, intent);
        // Checked before the result, so a cancelled request reports CANCELLED even if downloadFile
        // returned a file.
        if (cancelled)
        {
            // Broadcast cancellation
            broadcastCancelled(downloadUrl, intent);
            return;
        }

        // Send the transfer status
        if (downloadedFile != null)
        {
            // Broadcast that the file was downloaded
            String fromUri = downloadUrl;
            String toFileName = downloadedFile.getAbsolutePath();
            // Report via a user-information-intent
            Intent outgoingIntent = new Intent();
            outgoingIntent.setAction("com.mivorio.dev665279.app975260.FileDownloader.broadcast.DOWNLOADED");
            outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
            {
                outgoingIntent.putExtras(intent.getExtras());
            }
            outgoingIntent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", fromUri);
            outgoingIntent.putExtra("com.mivorio.dev665279.app975260.extra.TO_PATH", toFileName);
            broadcastManager.sendBroadcast(outgoingIntent);
        }
    }

    /**
     * Runs on the main thread before super queues the intent, so a CANCEL acts at once instead of
     * waiting behind the running download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev665279.app975260.FileDownloader.action.CANCEL"))
            {
                // Only cancel the related downloads
                String fromUri = intent.getStringExtra("com.mivorio.dev665279.app975260.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.mivorio.dev665279.app975260.extra.TIMESTAMP", 0);
                // If both cancelTimestamp and timestamp aren't 0, then we expect cancelTimestamp to
                // be no smaller than timestamp in order to cancel.  Otherwise, if either are 0, this is
                // ignored and we just cancel.
                boolean okToCancel = !(cancelTimestamp != 0 && timestamp != 0) || cancelTimestamp >= timestamp;
                // A null URL cancels any running download, and an empty URL never does. With a
                // running timestamp of 1000, a CANCEL carrying 900 is refused, while one carrying
                // 1000 or 0 cancels.
                if (fromUri == null ||
                    (fromUri.length() > 0 && fromUri.equals(downloadUrl) && okToCancel))
                {
                    // Cancel this downloader
                    cancelled = true;
                    if (progressListener != null)
                    {
                        progressListener.cancelled = true;
                    }
                    // Broadcast cancellation
                    broadcastCancelled(downloadUrl, intent);
                    // Stop this service
                    stopSelf();
                }
            }
        }
        // CANCEL intents are queued too, and onHandleIntent skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    private final class DownloadProgressListener implements HttpUtils.ProgressListener
    {
        // Fields
        private String url;
        /**
         * Stays 0 until HttpUtils calls setTotalBytes.
         */
        private long totalBytes;
        private Intent originalIntent;
        /**
         * Written on the main thread and read from the download thread.
         */
        boolean cancelled;

        // Constructor(s)
        DownloadProgressListener(String url, Intent originalIntent)
        {
            this.url = url;
            this.originalIntent = originalIntent;
        }

        // ProgressListener methods
        @Override
        public final int getProgressStep()
        {
            // The step is 5% of the total, but at least 2 MiB. For 104,857,600 bytes, 5% is
            // 5,242,880, which exceeds 2,097,152, so the step is 5 MiB. For 10 MiB the step is 2
            // MiB, and for an unknown total of 0 it is also 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 1024 * 1024 * 2);
        }

        @Override
        public final boolean reportProgress(long bytesRead)
        {
            // Once cancelled, no PROGRESS broadcast is sent, and true is returned on every call.
            if (!cancelled)
            {
                String fromUri = url;
                long toTotalBytes = totalBytes;
                // Report via a user-information-intent
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev665279.app975260.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null)
                {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra("com.mivorio.dev665279.app975260.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev665279.app975260.extra.PROGRESS_BYTES", bytesRead);
                intent.putExtra("com.mivorio.dev665279.app975260.extra.TOTAL_BYTES", toTotalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }
    }
}
