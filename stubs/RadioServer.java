/*
 * Serves each six-digit station number over HTTP on the loopback address: a looped audio stream
 * whose open connections are tracked per station, a status line built from that tracking, a
 * playlist and a file download. stop clears the listener and peak counts, so each start begins
 * from empty counts.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the internet radio servers (SHOUTcast v1) that the stations' URLs named. It serves,
 * for every station number NNNNNN, on localhost:
 * <ul>
 * <li>/NNNNNN/stream: the live stream, audio/mpeg bytes looped at the configured bitrate for as
 * long as the client reads; each open connection counts as a listener;</li>
 * <li>/NNNNNN/7.html: SHOUTcast's status page, its body one line "currentListeners,streamStatus,
 * peakListeners,maxListeners,uniqueListeners,bitrate,songTitle" computed from this server's state
 * (open stream connections, the peak of them, their distinct addresses, the bitrate, the title it
 * is playing from its list);</li>
 * <li>/NNNNNN/listen.pls: a playlist file naming the station's stream URL;</li>
 * <li>/NNNNNN/track.mp3: a downloadable file (audio/mpeg).</li>
 * </ul>
 * The audio is generated silence (MPEG-1 layer III, 128 kbit/s, mono), or the bytes of a file given.
 * Run: java stubs/RadioServer.java [port, default 8765] [audio file]. Tests: start(0), stop().
 */
public final class RadioServer {
    public static final int BITRATE = 128;
    public static final int MAX_LISTENERS = 32;
    /** Each title plays this long, in turn. */
    static final int SONG_SECONDS = 180;
    static final String[] TITLES = {
            "The Stand-ins - Loopback, Part One",
            "Localhost Quartet - Port 8765, Live",
            "The Stand-ins - Seven, Point, HTML",
            "Silent Frames - Nothing, at 128 kbit/s",
    };
    private static final Pattern PATH = Pattern.compile("/(\\d{6})/(stream|7\\.html|listen\\.pls|track\\.mp3)");

    /** The open stream connections of each station, by client address. */
    private static final Map<String, List<InetAddress>> listeners = new ConcurrentHashMap<>();
    private static final Map<String, Integer> peaks = new ConcurrentHashMap<>();
    private static HttpServer server;
    private static ExecutorService threads;
    private static byte[] audio = silence();

    public static void main(String[] args) throws IOException {
        if (args.length > 1) audio = Files.readAllBytes(Paths.get(args[1]));
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Radio server stand-in on http://localhost:" + port
                + "/NNNNNN/{stream,7.html,listen.pls,track.mp3}");
    }

    /** Starts serving on the port (0: any free one) and returns the port. */
    public static synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        threads = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(threads);
        server.createContext("/", RadioServer::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        server.stop(0);
        threads.shutdownNow();
        listeners.clear();
        peaks.clear();
    }

    /** The title the station is playing now. */
    public static String nowPlaying(String station) {
        long song = System.currentTimeMillis() / 1000 / SONG_SECONDS + Integer.parseInt(station);
        return TITLES[(int) (song % TITLES.length)];
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Matcher matcher = PATH.matcher(exchange.getRequestURI().getPath());
        if (!matcher.matches()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String station = matcher.group(1);
        switch (matcher.group(2)) {
            case "stream":
                stream(exchange, station);
                break;
            case "7.html":
                send(exchange, 200, "text/html; charset=utf-8", status(station).getBytes(StandardCharsets.UTF_8));
                break;
            case "listen.pls":
                String stream = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + station + "/stream";
                send(exchange, 200, "audio/x-scpls", ("[playlist]\nNumberOfEntries=1\nFile1=" + stream
                        + "\nTitle1=Station " + station + "\nLength1=-1\nVersion=2\n").getBytes(StandardCharsets.UTF_8));
                break;
            default:
                send(exchange, 200, "audio/mpeg", audio);
        }
    }

    private static String status(String station) {
        List<InetAddress> open = listeners.computeIfAbsent(station, k -> new ArrayList<>());
        synchronized (open) {
            // Stream status is always 1 and max listeners always 32 here, whereas a SHOUTcast
            // server reports 0 when no source is connected and gives its configured limit; the
            // title comes from the clock, not from source metadata.
            return "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + open.size() + ",1,"
                    + peaks.getOrDefault(station, 0) + "," + MAX_LISTENERS + "," + new HashSet<>(open).size() + ","
                    + BITRATE + "," + nowPlaying(station) + "</body></html>";
        }
    }

    /** Sends the audio in quarter-second pieces, looped, until the client goes or the server stops. */
    private static void stream(HttpExchange exchange, String station) throws IOException {
        InetAddress client = exchange.getRemoteAddress().getAddress();
        List<InetAddress> open = listeners.computeIfAbsent(station, k -> new ArrayList<>());
        synchronized (open) {
            open.add(client);
            peaks.merge(station, open.size(), Math::max);
        }
        // No icy-metaint header is sent and no metadata is interleaved even when the client sends
        // Icy-MetaData: 1, unlike SHOUTcast v1, which inserts titles into the stream.
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(200, 0);
            int piece = BITRATE * 1000 / 8 / 4;
            for (int offset = 0, length; ; offset = (offset + length) % audio.length) {
                length = Math.min(piece, audio.length - offset);
                out.write(audio, offset, length);
                out.flush();
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException gone) {
            // the listener closed the connection, or the server stopped
        } finally {
            synchronized (open) {
                open.remove(client);
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Two seconds of silent MPEG-1 layer III frames: 128 kbit/s, 44.1 kHz, mono, 417 bytes each. */
    private static byte[] silence() {
        byte[] frames = new byte[417 * 76];
        for (int i = 0; i < frames.length; i += 417) {
            frames[i] = (byte) 0xFF;
            frames[i + 1] = (byte) 0xFB;
            frames[i + 2] = (byte) 0x90;
            frames[i + 3] = (byte) 0xC4;
        }
        return frames;
    }
}
