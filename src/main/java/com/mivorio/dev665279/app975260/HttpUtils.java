/*
 * Opens HTTP connections that must answer 200, checks the response's MIME type and streams a body
 * into a file. A caller opens a connection with openConnection, may reject it through
 * hasUnacceptableContentType, and then hands the same connection to downloadToFile. downloadToFile
 * disconnects the connection on every exit.
 */
package com.mivorio.dev665279.app975260;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * HTTP downloads for FileDownloader.
 */
public class HttpUtils
{
    /**
     * Reports the progress of downloadToFile.
     */
    public interface ProgressListener
    {
        // Number of bytes between two progress reports
        int getProgressStep();

        // Returns true to stop the transfer
        boolean reportProgress(long bytesRead);

        // Called with the content length before the transfer (-1 if the server gave none)
        void setTotalBytes(long totalBytes);
    }

    /**
     * Opens and connects an HTTP connection, asking for the given content type (the Accept header,
     * if not null) and with the given user agent (if not null). Throws an IOException for a URL
     * that is not HTTP(S), if the connection fails or if the server answers other than 200 OK.
     */
    public static HttpURLConnection openConnection(String urlString, String acceptableContentType, String userAgent,
        int connectTimeout, int readTimeout) throws IOException
    {
        URLConnection urlConnection = new URL(urlString).openConnection();
        // Another scheme, such as file:, gives a non-HTTP connection and is rejected here; a
        // malformed string already fails in new URL with MalformedURLException, which is an
        // IOException.
        if (!(urlConnection instanceof HttpURLConnection)) throw new IOException("Not an HTTP URL: " + urlString);
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptableContentType != null) connection.setRequestProperty("Accept", acceptableContentType);
        if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
        // getResponseCode sends the request and reads the status line, so connecting happens here;
        // any code other than 200, including 204 or 206, fails the check below.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK)
        {
            // Disconnected before throwing, because the caller never receives this connection and
            // so cannot close it.
            connection.disconnect();
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + urlString);
        }
        return connection;
    }

    /**
     * True if the server's content type (without parameters such as charset) is one of the given
     * MIME types.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableMimeTypes)
    {
        String contentType = connection.getContentType();
        if (contentType == null) return false;
        // Example: "audio/mpeg; charset=x" is cut to "audio/mpeg" and then trimmed before the
        // comparison.
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) contentType = contentType.substring(0, semicolon);
        contentType = contentType.trim();
        for (String mimeType : unacceptableMimeTypes)
        {
            // The comparison ignores case, so "Audio/MPEG" matches "audio/mpeg".
            if (contentType.equalsIgnoreCase(mimeType)) return true;
        }
        return false;
    }

    /**
     * Copies the connection's body into the file, reporting progress every getProgressStep()
     * bytes and at the end. A transfer that the listener stops or that fails leaves no file.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException
    {
        // getContentLength gives -1 when the length is unknown or does not fit in an int.
        if (listener != null) listener.setTotalBytes(connection.getContentLength());
        boolean complete = false;
        InputStream in = null;
        OutputStream out = null;
        try
        {
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long bytesRead = 0;
            // Without a listener, nextReport is Long.MAX_VALUE, which bytesRead never reaches, so
            // the listener calls inside the loop run only when a listener exists.
            long nextReport = listener != null ? listener.getProgressStep() : Long.MAX_VALUE;
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
                bytesRead += count;
                // Thresholds count from the bytes actually read. Example: with a step of 65536, a
                // report at 65540 sets the next threshold to 131076.
                if (bytesRead >= nextReport)
                {
                    // Returning here leaves complete false, so the finally block deletes the
                    // partial file.
                    if (listener.reportProgress(bytesRead)) return;
                    nextReport = bytesRead + listener.getProgressStep();
                }
            }
            // Closed before complete is set, so an IOException from close still counts as a failed
            // transfer and the file is deleted.
            out.close();
            // Nulling it keeps the finally block from closing the stream a second time.
            out = null;
            complete = true;
            // A final report with the total, even when the last chunk already caused one; its stop
            // request is ignored because the file is already complete.
            if (listener != null) listener.reportProgress(bytesRead);
        }
        finally
        {
            if (in != null) try { in.close(); } catch (IOException ignored) { }
            if (out != null) try { out.close(); } catch (IOException ignored) { }
            connection.disconnect();
            //noinspection ResultOfMethodCallIgnored
            if (!complete) file.delete();
        }
    }
}
