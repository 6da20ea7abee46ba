/*
 * Runs in the background as a TrackInfoTask. doInBackground fetches the status page, read collects
 * its body as text, and parse turns the line into a StreamInfo. Each failure sets the inherited
 * error field and returns null.
 */
package com.mivorio.dev665279.app975260;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page 7.html, which sits beside the stream: for
 * http://host/257940/stream it is http://host/257940/7.html. Its body holds one line
 * "currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle";
 * the song title is the rest of the line and may hold commas. No server, an HTTP error or a
 * malformed line gives onError.
 */
public class StreamInfoTask extends TrackInfoTask<String> {
    /**
     * Used for both the connect and each read, so a silent server fails after at most 15 seconds
     * per step.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    public StreamInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        String page;
        // Starts as the stream URL, so an error before the status URL is built still names an
        // address.
        String statusUrl = params[0];
        try {
            URL url = new URL(new URL(params[0]), "7.html");
            statusUrl = url.toString();
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A SHOUTcast server sends the status page only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // getResponseCode sends the request. Any status other than 200 is reported with
                // its code.
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    error = "No status at " + statusUrl + ": HTTP " + code;
                    return null;
                }
                page = read(connection.getInputStream());
            } finally {
                // Runs whether or not the body was read.
                connection.disconnect();
            }
        } catch (IOException e) {
            error = "No status at " + statusUrl + ": " + e;
            return null;
        }
        StreamInfo info = parse(page);
        if (info == null) {
            error = "Malformed status line at " + statusUrl + ": " + page;
        }
        return info;
    }

    /** The status line between <body> and </body> as a StreamInfo; null when malformed. */
    private static StreamInfo parse(String page) {
        // The search for </body> starts at <body>, so a closing tag that comes before the opening
        // tag is not used.
        int start = page.indexOf("<body>");
        int end = page.indexOf("</body>", start);
        if (start < 0 || end < 0) return null;
        // The limit of 7 keeps commas inside the song title: 5,1,9,100,7,128,A, B splits into six
        // numbers and the title "A, B".
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        // Fewer than seven fields, for example an empty body, count as malformed.
        if (fields.length < 7) return null;
        StreamInfo info = new StreamInfo();
        try {
            // Each number is trimmed first. One field that is not a number makes the whole line
            // malformed, so no partly filled result is returned.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // Only outer spaces are trimmed, and the title keeps its inner commas and spaces.
        info.songTitle = fields[6].trim();
        return info;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The whole body is buffered and decoded as UTF-8, whatever charset the server
            // declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
