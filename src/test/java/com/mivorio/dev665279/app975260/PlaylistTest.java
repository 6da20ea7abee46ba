/*
 * Unit tests of Playlist navigation, PlaylistBuilder expansion and cancelling, PlaylistLoader
 * saving and loading, and AudioItem, all without any service. A JDK HttpServer on a loopback port
 * that the system picks serves a .pls and an .m3u, so the builder can download the files behind
 * PLAYLIST entries. /slow.pls cancels the builder stored in slowBuilder and holds its reply until
 * stopServer releases the latch. list(n) gives n FILE tracks for the navigation and loader tests,
 * and the loader tests use the Robolectric application's files directory.
 */
package com.mivorio.dev665279.app975260;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Parcel;
import com.sun.net.httpserver.HttpServer;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private HttpServer server;
    private String base;
    /**
     * Counted down in stopServer, so the slow handler's thread returns at once instead of waiting
     * out its 20 s.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Must be assigned before build() runs, since the /slow.pls handler cancels whatever builder
     * it holds.
     */
    private Playlist.PlaylistBuilder slowBuilder;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, read back into base after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Two entries, and only the first has a title, so the second takes its title from the
        // station entry that pointed here.
        serve("/listen.pls", "[playlist]\nNumberOfEntries=2\nFile1=http://a/1\nTitle1=One\nFile2=http://a/2\nVersion=2\n");
        serve("/listen.m3u", "#EXTM3U\nhttp://b/1\n");
        // Cancels the build that asked for it, then answers only when the test ends.
        server.createContext("/slow.pls", exchange -> {
            // Runs on the server's thread while build() is blocked on this download, which is what
            // the cancel test times.
            slowBuilder.cancel();
            try {
                // Waits up to 20 s. Any exception is ignored, because the client has usually
                // closed the connection by then.
                release.await(20, TimeUnit.SECONDS);
                exchange.sendResponseHeaders(200, 0);
                exchange.close();
            } catch (Exception ignored) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void serve(String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            // The exact body length is sent as the content length, so the client reads all of it.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    @After
    public void stopServer() {
        release.countDown();
        server.stop(0);
    }

    /**
     * Returns n FILE tracks with URIs ending in i.mp3 and title "Ti". The titles are also passed
     * as descriptions, so item 1's description is "T1".
     */
    private static Playlist list(int size) {
        String[] files = new String[size];
        String[] titles = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "http://localhost:8765/" + i + ".mp3";
            titles[i] = "T" + i;
            types[i] = "FILE";
        }
        return new Playlist.PlaylistBuilder("id", "title").addTracks(files, titles, titles, types).build();
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        Playlist playlist = list(3);
        assertEquals(0, playlist.getCurrentIndex());
        // With repeat off, previous at index 0 stays at 0.
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());
        // An automatic advance past the last track with repeat off leaves index -1 and no current
        // item. previous from there goes back to the last track, 2.
        playlist.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.getCurrentItem());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats on automatic advance, but a manual next still leaves the list, giving
        // -1.
        playlist.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: 2 goes to 0, and previous from 0 goes to 2.
        playlist.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryItemOnceThenEndsOrStartsAgain() {
        Playlist playlist = list(6);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Set<Integer> visited = new HashSet<>();
        visited.add(playlist.getCurrentIndex());
        // The start plus five automatic advances over six items must give six distinct indexes, so
        // no item repeats within one pass.
        for (int i = 1; i < 6; i++) {
            playlist.next(Playlist.AdvanceReason.AUTOMATIC);
            visited.add(playlist.getCurrentIndex());
        }
        assertEquals(6, visited.size());
        int last = playlist.getCurrentIndex();
        // previous then next returns to the same item, so shuffle keeps its visiting order. One
        // more next ends the pass at -1.
        playlist.previous();
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(last, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(last);
        // With ALL_TRACKS, a new pass starts at some valid index instead of ending.
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()));
    }

    @Test
    public void stationArraysGiveTheScreensListAndOnlyAPlaylistEntryIsExpandable() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Only Radio257940's arrays contain a PLAYLIST entry, so only its list is expandable.
        assertTrue(Playlist.isExpandable(activity, R.array.Radio257940_track_types, R.array.Radio257940_track_files));
        assertFalse(Playlist.isExpandable(activity, R.array.Radio257877_track_types, R.array.Radio257877_track_files));
        // A builder made from a context takes that context's class name as the playlist id, and
        // path becomes the folder.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity);
        builder.path = "Radio257877/folder";
        Playlist playlist = builder.fromResources(activity, R.array.Radio257877_track_files, R.array.Radio257877_track_titles,
                R.array.Radio257877_track_descriptions, R.array.Radio257877_track_types).build();
        assertEquals(Activity.class.getName(), playlist.id);
        assertEquals("Radio257877/folder", playlist.folder);
        assertEquals(2, playlist.size());
        assertTrue(playlist.getItem(0).type.isLiveStream());
        assertEquals("http://localhost:8765/257877/track.mp3", playlist.getUri(1));
        assertEquals(1, playlist.indexOfUri("http://localhost:8765/257877/track.mp3"));
    }

    @Test
    public void buildPutsTheStreamsOfPlsAndM3uFilesInPlaceOfTheirEntries() {
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder("id", "title");
        expander.author = "Author";
        // The .pls entry expands in place to its two streams, the .m3u to one STREAM, and the
        // asset stays: 2 + 1 + 1 = 4 items.
        Playlist playlist = expander.addTracks(
                new String[] {base + "/listen.pls", base + "/listen.m3u", "a.mp3"},
                new String[] {"More", "Other", "Jingle"},
                new String[] {"d1", "d2", "d3"},
                new String[] {"PLAYLIST", "PLAYLIST", "ASSET"}).build();
        assertEquals(4, playlist.size());
        assertEquals("http://a/1", playlist.getUri(0));
        assertEquals("One", playlist.getItem(0).title);
        assertEquals("http://a/2", playlist.getUri(1));
        // The second .pls stream has no title of its own, so it takes the entry's title "More" and
        // description "d1".
        assertEquals("More", playlist.getItem(1).title);
        assertEquals("d1", playlist.getItem(1).description);
        assertEquals("http://b/1", playlist.getUri(2));
        assertEquals(AudioItem.Type.STREAM, playlist.getItem(2).type);
        assertTrue(playlist.getItem(3).isAsset());
        assertEquals("title", playlist.title);
        assertEquals("Author", playlist.author);

        // A PLAYLIST entry whose file cannot be downloaded makes build() return null instead of a
        // partial list.
        assertNull(new Playlist.PlaylistBuilder("id", "title").addTracks(new String[] {base + "/missing.pls"},
                new String[] {"t"}, new String[] {"d"}, new String[] {"PLAYLIST"}).build());
    }

    @Test
    public void cancelStopsABuildInTheMiddleOfItsDownload() {
        slowBuilder = new Playlist.PlaylistBuilder("id", "title").addTracks(new String[] {base + "/slow.pls"},
                new String[] {"t"}, new String[] {"d"}, new String[] {"PLAYLIST"});
        // A builder is pending until build() starts.
        assertTrue(slowBuilder.isPending());
        long start = System.currentTimeMillis();
        assertNull(slowBuilder.build());
        // Well before the 15 s read timeout: the cancel closed the connection.
        assertTrue(System.currentTimeMillis() - start < 10000);
        assertTrue(slowBuilder.isCancelled());
        assertFalse(slowBuilder.isRunning());
    }

    @Test
    public void itemChecksFollowTheTypeAndTheItemSurvivesAParcel() {
        Playlist playlist = new Playlist.PlaylistBuilder("id", "title").addTracks(
                new String[] {"http://s/live", "http://s/a.mp3", "a.mp3"}, new String[] {"L", "F", "A"},
                new String[] {"", "", ""}, new String[] {"STREAM", "FILE", "ASSET"}).build();
        AudioItem stream = playlist.getItem(0);
        AudioItem file = playlist.getItem(1);
        AudioItem asset = playlist.getItem(2);
        // The type decides the checks: STREAM is remote but not downloadable, FILE is both, ASSET
        // is neither.
        assertTrue(stream.isRemote() && !stream.isDownloadable() && !stream.isAsset());
        assertTrue(file.isRemote() && file.isDownloadable() && !file.type.isLiveStream());
        assertTrue(asset.isAsset() && !asset.isRemote() && !asset.isDownloadable());
        assertFalse(file.isSameAs(AudioItem.empty()));
        assertTrue(AudioItem.areSame(null, null));
        assertFalse(AudioItem.areSame(file, null));

        Parcel parcel = Parcel.obtain();
        // year is set before writing, so the round trip covers a field beyond those set by the
        // builder.
        file.year = "1999";
        file.writeToParcel(parcel, 0);
        // The parcel is rewound to position 0 so reading starts where writing began.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameAs(file));
        assertEquals("1999", copy.year);
        // indexOf finds the unparcelled copy at 1, so it compares items by content rather than by
        // reference.
        assertEquals(1, playlist.indexOf(copy));
    }

    @Test
    public void theLoaderReadsBackWhatItSavedWithItsTimestamp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = list(3);
        playlist.title = "Saved";
        playlist.imageUrl = "http://localhost:8765/logo.png";
        playlist.folder = "Radio257940/folder";
        playlist.setCurrentIndex(2);
        long before = System.currentTimeMillis();
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
        saver.save(context, "p.json");
        // save sets timestamp to the time of writing, so it lies between before and now.
        assertTrue(saver.timestamp >= before && saver.timestamp <= System.currentTimeMillis());

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        assertTrue(loader.isPending());
        // After a successful load the loader is neither running, failed nor cancelled, and holds
        // the saved timestamp.
        loader.load(context, "p.json");
        assertFalse(loader.isRunning() || loader.hasFailed() || loader.isCancelled());
        assertEquals(saver.timestamp, loader.timestamp);
        Playlist loaded = loader.getPlaylist(context);
        assertTrue(loaded.matches(playlist));
        assertEquals("Saved", loaded.title);
        assertEquals("http://localhost:8765/logo.png", loaded.imageUrl);
        assertEquals("Radio257940/folder", loaded.folder);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals("T1", loaded.getItem(1).description);
    }

    @Test
    public void aMissingFileThrowsAndAnUnreadableOneFails() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            // A missing file makes load throw FileNotFoundException and also leaves the loader
            // marked failed.
            loader.load(context, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(loader.hasFailed());
        }
        try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            // Valid JSON whose items field is a number, not an array.
            out.write("{\"items\": 1}".getBytes("UTF-8"));
        }
        loader = new Playlist.PlaylistLoader();
        // Unlike a missing file, an unreadable one does not throw. The loader only records the
        // failure and yields no playlist.
        loader.load(context, "bad.json");
        assertTrue(loader.hasFailed());
        assertNull(loader.getPlaylist(context));
    }

    @Test
    public void aCancelDuringALoadLeavesNoPlaylist() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        new Playlist.PlaylistLoader(list(2)).save(app, "p.json");
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // The cancel arrives once the load has opened the file.
        Context context = new ContextWrapper(app) {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                // The loader must already be in its loading state when it opens the file.
                assertTrue(loader.isLoading());
                // Sets the state directly, as a cancel arriving mid-load would. The load must then
                // discard what it reads.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                return super.openFileInput(name);
            }
        };
        loader.load(context, "p.json");
        assertTrue(loader.isCancelled());
        assertNull(loader.getPlaylist(context));
    }
}
