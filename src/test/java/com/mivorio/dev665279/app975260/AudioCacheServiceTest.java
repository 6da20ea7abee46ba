/*
 * Tests AudioCacheService against an HttpServer on a free loopback port. The server serves a
 * normal file, an HTML page under an .mp3 path, and a large body that pauses after its first KiB.
 * The worker services the cache service starts never run on their own. runNext pops the next
 * started-service intent, calls onHandleIntent on the test thread, then idles the main looper so
 * LocalBroadcastManager broadcasts reach the recorder. The recorder keeps every matching intent in
 * order, and last and states read that list back. tearDown destroys every service built and clears
 * the two named in-memory caches, so tests stay independent.
 */
package com.mivorio.dev665279.app975260;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.mivorio.dev665279.app975260.";
    /**
     * Shared by all tests and refilled in setUp with i cast to byte, so the values run 0..127 then
     * -128..-1 and repeat every 256 bytes. A shifted or truncated copy therefore fails
     * assertArrayEquals.
     */
    private static final byte[] BODY = new byte[20000];

    /**
     * The slow handler counts this down once its first KiB is flushed, telling the test the
     * download is under way.
     */
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    /**
     * Holds the slow handler after its first KiB. tearDown counts it down too, so a handler left
     * waiting ends at once instead of after its 10 second timeout.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Every controller built by newService, so tearDown can destroy each service.
     */
    private final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();
    private Application app;
    private HttpServer server;
    private final ExecutorService serverThreads = Executors.newCachedThreadPool();
    private String base;
    private IntentFilter filter;
    /**
     * Stays -1 until a PROGRESS broadcast arrives, then holds the notification's EXTRA_PROGRESS as
     * it was at that moment.
     */
    private int progressShown = -1;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
            // The service's own receiver was registered first, so it has updated the notification
            if ((P + "FileDownloader.broadcast.PROGRESS").equals(intent.getAction())) {
                Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
                // Lets a test check that the notification showed the same byte count the broadcast
                // carried.
                progressShown = n.extras.getInt(Notification.EXTRA_PROGRESS);
            }
        }
    };

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < BODY.length; i++) BODY[i] = (byte) i;
        // Port 0 lets the system pick a free port, which is read back into base; backlog 0 takes
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each exchange its own thread, so the slow handler blocking on
        // slowRelease does not hold up other requests.
        server.setExecutor(serverThreads);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A fixed length of 20000 sends a Content-Length header rather than chunked encoding.
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(BODY); }
        });
        // The path ends in .mp3 but the content type is text/html, which the service refuses with
        // "Unacceptable content-type."
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 5);
            try (OutputStream out = exchange.getResponseBody()) { out.write("<p/>\n".getBytes()); }
        });
        // 3 MiB that stop after the first KiB until the test lets them go on
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // 3 << 20 declares 3,145,728 bytes up front, so the client expects a long body still
            // to come when the handler stalls.
            exchange.sendResponseHeaders(200, 3 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1024]);
                out.flush();
                slowRequested.countDown();
                // Waits at most 10 seconds. The result is not checked, so the handler sends the
                // rest either way unless the client has closed the connection.
                slowRelease.await(10, TimeUnit.SECONDS);
                // Starting at 1024 counts the first KiB already sent, so 3071 more writes of 1024
                // bytes reach exactly the declared length.
                for (int sent = 1024; sent < 3 << 20; sent += 1024) out.write(new byte[1024]);
            } catch (IOException | InterruptedException stopped) {
                // the client hung up
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Listens for the downloader's PROGRESS and the six AudioCache broadcasts; last and states
        // only ever see these actions.
        filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String action : new String[] {"DOWNLOADED", "ERROR", "DELETED", "SAVED", "LOADED", "STATUS_CHANGE"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // AsyncTasks run inline on the thread that executes them instead of on a pool, so their
        // work is done before the next idle delivers results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Releases the slow handler whatever state a test left it in.
        slowRelease.countDown();
        for (ServiceController<AudioCacheService> controller : controllers) controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // A null map drops the in-memory cache held under that file name, as after a restart, so
        // the next test starts with no tracked items.
        AudioCacheService.putCache("cache_test.json", null);
        AudioCacheService.putCache("other_test.json", null);
        // stop(0) closes at once without waiting for exchanges; shutdownNow interrupts any handler
        // still blocked.
        server.stop(0);
        serverThreads.shutdownNow();
    }

    // A new service; the test's receiver listens after the service's own receivers
    private AudioCacheService newService() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        // Unregistering first drops any earlier registration, so each broadcast is recorded once
        // even when a test builds several services.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        return controller.get();
    }

    private void idle() {
        // LocalBroadcastManager delivers through the main looper, so broadcasts sent by services
        // reach the receivers only when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted(Class<?> service) {
        // Pops the intent, so successive calls see the service starts in order; null means nothing
        // was started since the last call.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", intent);
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }

    // Runs the next started service's request as its worker thread would
    private void runNext(Class<?> service) {
        Intent intent = nextStarted(service);
        // Each branch builds and creates the matching service with the request intent, so onCreate
        // runs before onHandleIntent. Any class not named here is taken as AudioCacheUpdater.
        if (service == FileDownloader.class) {
            Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        } else if (service == AudioCacheLoader.class) {
            Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
        } else if (service == AudioCacheSaver.class) {
            Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
        } else {
            Robolectric.buildService(AudioCacheUpdater.class, intent).create().get().onHandleIntent(intent);
        }
        // Delivers the broadcasts the worker sent while it ran.
        idle();
    }

    private Intent last(String action) {
        Intent found = null;
        // Scans the whole list, so the latest matching broadcast wins; the result is null if none
        // was recorded.
        for (Intent intent : broadcasts) if ((P + action).equals(intent.getAction())) found = intent;
        return found;
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((P + "AudioCache.broadcast.STATUS_CHANGE").equals(intent.getAction())) {
                states.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        return states;
    }

    /**
     * Returns the service's cache path for the url whether or not the download succeeded. The
     * error test relies on that to check that no file is left.
     */
    private String download(AudioCacheService service, String url) {
        assertTrue(service.downloadFile(url));
        runNext(FileDownloader.class);
        return service.getCachePath(url);
    }

    @Test
    public void downloadLandsInTheCacheWithProgressStateBroadcastAndMapEntry() throws IOException {
        AudioCacheService service = newService();
        String url = base + "/track.mp3";
        String path = download(service, url);

        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        // The file is named after the URL's last path segment, in audio_cache under the app's
        // files directory.
        assertEquals(new File(app.getFilesDir(), "audio_cache/track.mp3").getAbsolutePath(), path);
        assertEquals(BODY.length, last("FileDownloader.broadcast.PROGRESS").getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        // progressShown equal to the byte count shows the service had updated its notification to
        // the final value before the recorder ran.
        assertEquals(BODY.length, progressShown);
        // One STATUS_CHANGE per step, in this order and with no repeats.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states());
        Intent downloaded = last("AudioCache.broadcast.DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(path, downloaded.getStringExtra(P + "extra.TO_PATH"));
        CacheItem item = service.getItem(url);
        assertTrue(service.isTracked(url) && service.isCached(url) && item.saved);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals("track.mp3", item.fileName);
        // The screens look an item's file up by its fileName
        assertEquals(path, service.getCachePath(item.fileName));

        // Asked again, the file is already there: no download, and the download notice goes.
        assertTrue(service.downloadFile(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void unacceptableContentTypeAndFailedConnectionAreRefusedAsErrors() throws IOException {
        AudioCacheService service = newService();
        String page = base + "/page.mp3";
        // The content type is refused, so the item ends in ERROR and nothing is left at its path.
        String path = download(service, page);
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(page).state);
        assertFalse(service.isCached(page) || new File(path).exists());
        // For this error the message travels in extra.FILE, not extra.ERROR_MESSAGE.
        assertEquals("Unacceptable content-type.", last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE"));

        int closedPort;
        // The socket binds a free port and try-with-resources closes it at once, so connecting to
        // that port is expected to be refused.
        try (ServerSocket socket = new ServerSocket(0)) { closedPort = socket.getLocalPort(); }
        String nowhere = "http://127.0.0.1:" + closedPort + "/track.mp3";
        // Cleared so the ERROR found below can only come from the second download.
        broadcasts.clear();
        download(service, nowhere);
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(nowhere).state);
        assertFalse(service.isCached(nowhere));
        assertNotNull(last("AudioCache.broadcast.ERROR"));
    }

    @Test
    public void deleteRemovesTheFileAndAFailedDeleteIsAnErrorNamingThePath() throws IOException {
        AudioCacheService service = newService();
        String url = base + "/track.mp3";
        String path = download(service, url);

        // Deleting needs no network.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept to restore the network before the second download, which does need it.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(service.deleteCachedFile(url));
        idle();
        assertFalse(new File(path).exists() || service.isCached(url));
        // Deleting puts the item back to READY rather than removing it, so getItem still finds it.
        assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
        assertEquals(path, last("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));

        // A non-empty folder in the file's place cannot be deleted
        shadowOf(connectivity).setActiveNetworkInfo(network);
        path = download(service, url);
        File file = new File(path);
        // File.delete fails on a non-empty directory, so the service's own delete of this path
        // fails.
        assertTrue(file.delete() && file.mkdir() && new File(file, "inside").createNewFile());
        // The request is still accepted; the failure is reported only by broadcast, after idling.
        assertTrue(service.deleteCachedFile(url));
        idle();
        Intent error = last("AudioCache.broadcast.ERROR");
        assertEquals(url, error.getStringExtra(P + "extra.FILE"));
        assertEquals(app.getString(R.string.unable_to_delete_file, path), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        // The item stays cached because the delete failed.
        assertTrue(service.isCached(url));
    }

    @Test
    public void cacheMapIsSavedAndLoadedAgainByANewService() {
        String url = base + "/track.mp3";
        AudioCacheService first = newService();
        // Switching starts an AudioCacheLoader for that file, which the next line runs.
        first.switchFile("cache_test.json");
        runNext(AudioCacheLoader.class); // no file yet
        first.setItemStatus(url, CacheItem.CacheState.DOWNLOADED);
        first.setItemSaved(url, true);
        // A SAVE_CACHE start command makes the service start an AudioCacheSaver for the current
        // file.
        first.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        runNext(AudioCacheSaver.class);
        assertEquals("cache_test.json", last("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));

        // As after a restart: nothing in memory
        AudioCacheService.putCache("cache_test.json", null);
        AudioCacheService second = newService();
        second.switchFile("cache_test.json");
        // The map is only read when the loader runs, so before that the new service tracks
        // nothing.
        assertFalse(second.isTracked(url));
        runNext(AudioCacheLoader.class);
        assertEquals("cache_test.json", last("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(second.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, second.getItem(url).state);
    }

    @Test
    public void downloadEndingAfterASwitchIsRecordedInTheCacheFileItWasQueuedFor() throws IOException {
        String url = base + "/track.mp3";
        AudioCacheService service = newService();
        service.switchFile("cache_test.json");
        runNext(AudioCacheLoader.class); // no file yet
        assertTrue(service.downloadFile(url));
        // Held back rather than run, so the download can end after the switch.
        Intent request = nextStarted(FileDownloader.class);
        service.switchFile("other_test.json");
        // Switching saves the old file's map and then loads the new one, in that order.
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);

        // The download now ends while other_test.json is current.
        Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);
        idle();
        // The current map never had the item, so it stays untracked there.
        assertFalse(service.isTracked(url));
        // The service hands the result to an AudioCacheUpdater, which records it under the file
        // the download was queued for.
        runNext(AudioCacheUpdater.class);
        assertEquals(url, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        assertTrue(AudioCacheMap.readFile(app, "cache_test.json").isCached(url));
    }

    @Test
    public void autoplayIntentIsSentWhenTheDownloadEnds() {
        AudioCacheService service = newService();
        Intent play = new Intent(P + "test.PLAY").setPackage(app.getPackageName());
        // Request code 7 with FLAG_IMMUTABLE; the test only checks that the wrapped intent's
        // action gets started.
        PendingIntent autoplay = PendingIntent.getService(app, 7, play, PendingIntent.FLAG_IMMUTABLE);
        assertTrue(service.enqueueDownload(base + "/track.mp3", false, true, autoplay));
        Intent request = nextStarted(FileDownloader.class);
        // Only the download has started so far: the play intent waits for the download to end.
        assertNull(shadowOf(app).peekNextStartedService());

        Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);
        idle();
        // Sending the PendingIntent starts the service it wraps, so its action shows up as the
        // next started service.
        assertEquals(P + "test.PLAY", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        AudioCacheService service = newService();
        String url = base + "/slow.mp3";
        assertTrue(service.downloadFile(url));
        Intent request = nextStarted(FileDownloader.class);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        // Runs on its own thread because the slow response blocks the read until slowRelease is
        // counted down.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // Waiting for the first KiB makes sure the cancel hits a download already under way.
        assertTrue(slowRequested.await(10, TimeUnit.SECONDS));

        // cancelDownload reaches the downloader as another FileDownloader start. That intent is
        // passed to the same running instance's onStartCommand as its second request, as the
        // system would.
        service.cancelDownload(url);
        downloader.onStartCommand(nextStarted(FileDownloader.class), 0, 2);
        // Lets the handler send again, so the worker's blocked read returns and it can act on the
        // cancel.
        slowRelease.countDown();
        // Waits at most 10 seconds, then idles so the downloader's broadcasts arrive.
        worker.join(10000);
        idle();

        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).state);
        assertFalse(service.isCached(url) || new File(service.getCachePath(url)).exists());
        // A cancel is not reported as an error.
        assertNull(last("AudioCache.broadcast.ERROR"));
    }
}
