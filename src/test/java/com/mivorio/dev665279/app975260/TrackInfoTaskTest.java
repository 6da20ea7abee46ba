/*
 * Tests the AsyncTask subclasses that fetch stream status and file tags and report through a
 * TrackInfoCallback. Background work is held by a paused executor, so execute only queues it;
 * deliver then runs it and the main looper, where the callback fires. The callback keeps the last
 * StreamInfo or error message and counts calls, which lets each test check that exactly one
 * outcome, or none, was delivered. Stream status comes from RadioServer or from a minimal
 * HttpServer, and file tags from metadata registered on the shadow MediaMetadataRetriever.
 */
package com.mivorio.dev665279.app975260;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import stubs.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private static final String ASSET = "Radio257899/radio_playlist_975260_665279_257899/a.mp3";
    private final PausedExecutorService background = new PausedExecutorService();
    private StreamInfo info;
    private String error;
    private int calls;
    /**
     * Later deliveries overwrite info and error instead of adding to them, so a test only sees the
     * most recent outcome.
     */
    private final TrackInfoCallback callback = new TrackInfoCallback() {
        @Override
        public void onInfoReady(StreamInfo streamInfo) {
            info = streamInfo;
            calls++;
        }

        @Override
        public void onError(String message) {
            error = message;
            calls++;
        }
    };

    @Before
    public void runTasksInTheBackgroundOnDemand() {
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void stopBackground() {
        // Discards queued work a test left unrun, so it cannot spill into the next test.
        background.shutdownNow();
    }

    /** Runs the executed tasks' background work, then delivers their results on the main looper. */
    private void deliver() {
        background.runAll();
        shadowOf(getMainLooper()).idle();
    }

    private void assertDeliveredError() {
        // There must be exactly one call, and it must have been onError. Because info must still
        // be null, this only holds before any success in the same test. The reset afterwards lets
        // the same test check a second failure.
        assertEquals(1, calls);
        assertNull(info);
        assertNotNull(error);
        calls = 0;
        error = null;
    }

    @Test
    public void streamInfoTaskReadsTheServersStatusLine() throws Exception {
        // Port 0 lets RadioServer pick a free port, which it returns.
        int port = RadioServer.start(0);
        try {
            String stream = "http://localhost:" + port + "/257940/stream";
            try (InputStream listener = new URL(stream).openStream()) {
                // Reading one byte keeps a listener connected while the task runs, which the
                // counts of 1 below reflect. The task must be delivered before the try block
                // closes the stream.
                listener.read();
                new StreamInfoTask(callback).execute(stream);
                deliver();
            }
            assertEquals(1, info.currentListeners);
            assertEquals(1, info.status);
            assertEquals(1, info.peakListeners);
            assertEquals(RadioServer.MAX_LISTENERS, info.maxListeners);
            assertEquals(1, info.uniqueListeners);
            assertEquals(RadioServer.BITRATE, info.bitrate);
            assertEquals(RadioServer.nowPlaying("257940"), info.getSongTitle());
            // The title contains a comma, so this checks that the task does not split the title on
            // the commas that also separate the status fields.
            assertTrue(info.getSongTitle().contains(","));
        } finally {
            RadioServer.stop();
        }
    }

    @Test
    public void streamInfoTaskGivesAnErrorForNoServerAndForAMalformedStatusLine() throws Exception {
        int closedPort;
        // Binding an ephemeral port and closing it at once yields a port where nothing listens.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        new StreamInfoTask(callback).execute("http://localhost:" + closedPort + "/257940/stream");
        deliver();
        assertDeliveredError();

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The stub serves only 7.html beside the stream path, so the task's request reaches it.
        // The third field is a word where a number belongs, which must give an error and not a
        // partial StreamInfo.
        server.createContext("/257940/7.html", exchange -> {
            byte[] page = "<html><body>1,1,one,32,1,128,Title</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            new StreamInfoTask(callback).execute("http://localhost:" + server.getAddress().getPort() + "/257940/stream");
            deliver();
            assertDeliveredError();
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void metadataAndRemoteInfoTasksReadAFilesTags() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd(ASSET);
        // The shadow keys metadata by data source, so the key is built from the same descriptor,
        // offset and length as the asset handed to MetadataTask; any other key would return no
        // tags.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tune");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        new MetadataTask(callback).execute(asset);
        deliver();
        assertEquals("Tune", info.title);
        assertEquals("Band", info.artist);
        assertEquals("Record", info.album);
        assertEquals("1999", info.year);

        String url = "http://localhost:8765/257940/track.mp3";
        // A remote file's metadata is keyed by the URL string alone.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote band");
        new RemoteInfoTask(callback).execute(url);
        deliver();
        assertEquals("Remote band", info.artist);
        // A tag the file lacks is "", not null.
        assertEquals("", info.title);
    }

    @Test
    public void metadataAndRemoteInfoTasksGiveAnErrorForAFileTheyCannotRead() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd(ASSET);
        // Registering an exception makes the retriever fail for that source, and each task must
        // turn the failure into a single onError call.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
                new IllegalArgumentException("setDataSource failed"));
        new MetadataTask(callback).execute(asset);
        deliver();
        assertDeliveredError();

        String missing = "http://localhost:8765/257940/missing.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing), new RuntimeException("setDataSource failed"));
        new RemoteInfoTask(callback).execute(missing);
        deliver();
        assertDeliveredError();
    }

    @Test
    public void aCancelledTaskDeliversNothing() {
        String url = "http://localhost:8765/257940/track.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tune");
        RemoteInfoTask task = new RemoteInfoTask(callback);
        task.execute(url);
        // The task is cancelled before the paused executor has run anything, so neither
        // onInfoReady nor onError fires when deliver drains the queues.
        task.cancel(true);
        deliver();
        assertEquals(0, calls);
    }
}
