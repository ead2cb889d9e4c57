/*
 * Exercises AudioCacheService under Robolectric against a loopback HTTP server: downloading,
 * finding an item already cached, reporting failures, deleting, saving and loading named caches,
 * per-item bookkeeping and eviction once the cache is full. Each test starts the service with
 * action intents or binds to it, then plays the host's part by running whatever worker service it
 * started next. It then checks the local broadcasts collected by the receiver, the files in the
 * cache directory and the item state read back through the service. setUp starts the server and
 * registers the receiver; tearDown stops the server, unregisters the receiver and destroys every
 * controller made through created().
 */
package com.velvavo.like;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
    /**
     * Prefix of every broadcast action the service sends; the tests append the short name, as in
     * BROADCAST + "DOWNLOADED".
     */
    private static final String BROADCAST = "com.velvavo.like.AudioCache.broadcast.";
    /**
     * Prefix of every extra key, so EXTRA + "FROM_URI" names the URI extra on both the outgoing
     * intents and the received broadcasts.
     */
    private static final String EXTRA = "com.velvavo.like.extra.";
    // Larger than the downloader's buffer, so the download reports progress more than once.
    private static final byte[] AUDIO = new byte[100000];

    /**
     * One application serves as the context for the broadcast manager and as the shadow that
     * queues the services the code under test starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast received, in arrival order; tests clear it between phases so that received()
     * sees only the latest phase.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Every controller built by created(), kept so tearDown can destroy the services a test leaves
     * running.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        // The array is otherwise all zeros, so filling it with a nonzero byte means a file of
        // zeros of the right length would not match.
        Arrays.fill(AUDIO, (byte) 7);
        // Port 0 lets the system pick a free port, and binding to loopback keeps the server local
        // to the test machine.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Paths ending in page.mp3 get an HTML body typed text/html, paths ending in missing.mp3
        // get status 404, and every other path gets AUDIO as audio/mpeg with its exact length
        // declared.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean page = path.endsWith("page.mp3");
            byte[] body = page ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.endsWith("missing.mp3") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Built from the port actually bound; the other test URIs are made by replacing "track" in
        // it, so they reach the same handler.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";

        IntentFilter filter = new IntentFilter();
        // Listens for every action any test checks, so one receiver collects them all into
        // broadcasts.
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(BROADCAST + action);
        }
        // Intent matching needs every category an intent carries to be in the filter, so
        // broadcasts sent with the default category would not match without it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // AsyncTasks run inline on the calling thread, so work the service hands to them is
        // finished before the test's next step.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // The local broadcast manager outlives a test; what a test registered with it goes.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Destroying each controller runs onDestroy, so no service from this test is left running
        // into the next.
        for (ServiceController<AudioCacheService> controller : services) {
            controller.destroy();
        }
    }

    /**
     * Only onCreate is run; the caller decides which commands to start, and a null intent builds a
     * service that gets its intents from later commands.
     */
    private ServiceController<AudioCacheService> created(Intent intent) {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, intent).create();
        services.add(controller);
        return controller;
    }

    private static Intent action(String name) {
        return new Intent("com.velvavo.like.AudioCache.action." + name);
    }

    private static Intent download(String fromUri) {
        return action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", fromUri);
    }

    /** Does the host's part: runs the service that was started next with its intent. */
    @SuppressWarnings("unchecked")
    private void runNextStartedService() throws ClassNotFoundException {
        // Takes the earliest start request the app has not yet handed out, whichever worker it is,
        // and builds that IntentService by its component's class name.
        Intent intent = shadowOf(app).getNextStartedService();
        Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
        // handleIntent runs the worker's onHandleIntent synchronously; idling the main looper
        // afterwards delivers the local broadcasts and posted work it left behind.
        Robolectric.buildIntentService(service, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static AudioCacheService bind(ServiceController<AudioCacheService> controller) {
        // Binding with an empty intent yields the service's LocalBinder, which hands back the
        // running instance so tests can call its public methods directly.
        return ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    /**
     * Collects the given extra from each broadcast of the given action in arrival order, with null
     * where a broadcast lacks that extra.
     */
    private List<String> received(String action, String extra) {
        List<String> result = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((BROADCAST + action).equals(intent.getAction())) {
                result.add(intent.getStringExtra(EXTRA + extra));
            }
        }
        return result;
    }

    /** Starts the service with a DOWNLOAD of url and runs the downloader that it starts. */
    private ServiceController<AudioCacheService> downloaded() throws Exception {
        // Flags 0 and start id 1; the DOWNLOAD command starts the downloader worker, which the
        // next line then runs.
        ServiceController<AudioCacheService> controller = created(download(url)).startCommand(0, 1);
        runNextStartedService();
        return controller;
    }

    @Test
    public void downloadFetchesIntoTheCacheAndAskedAgainFindsItThere() throws Exception {
        // The service is expected to send this PendingIntent when the autoplay download finishes,
        // so its action appears as the first broadcast the app records.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        ServiceController<AudioCacheService> controller = created(
                download(url).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay)).create().startCommand(0, 1);
        AudioCacheService service = controller.get();
        // The service runs in the foreground while a download is pending and leaves it once
        // nothing is left to do.
        assertFalse(shadowOf(service).isForegroundStopped());
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> progress = new ArrayList<>();
        // Takes a snapshot of the download notification each time the downloader reports progress,
        // so the notification's progress can be checked afterwards.
        BroadcastReceiver progressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(shadowOf(notificationManager).getNotification(R.id.audio_download_notification));
            }
        };
        IntentFilter progressFilter = new IntentFilter("com.velvavo.like.FileDownloader.broadcast.PROGRESS");
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(progressReceiver, progressFilter);

        runNextStartedService();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(progressReceiver);

        File file = new File(service.getItemPath(url));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        // The item moves through QUEUED and DOWNLOADING to DOWNLOADED, each change broadcast as a
        // STATUS_CHANGE.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), received("STATUS_CHANGE", "STATUS"));
        assertEquals(Arrays.asList(file.getPath()), received("DOWNLOADED", "TO_PATH"));
        // AUDIO is 100000 bytes, larger than the downloader's buffer, so progress is reported
        // twice and the last report shows all 100000 bytes.
        assertEquals(2, progress.size());
        assertEquals(AUDIO.length, progress.get(1).extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(service.isItemCached(url));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second DOWNLOAD of the same URI starts no downloader, answers ALREADY_IN_CACHE with
        // the same path, and only moves the item to READY.
        broadcasts.clear();
        controller.withIntent(download(url)).startCommand(0, 2);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(Arrays.asList(file.getPath()), received("ALREADY_IN_CACHE", "TO_PATH"));
        assertEquals(Arrays.asList("READY"), received("STATUS_CHANGE", "STATUS"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(bind(controller).download("", false, false, null));
    }

    @Test
    public void aFailedDownloadIsReportedWithTheDownloadersMessage() throws Exception {
        // Opening and then closing a server socket leaves a loopback port with nothing listening,
        // so a connection to it fails with ConnectException.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        // Each case pairs a URI with text that the ERROR broadcast's message must contain: the 404
        // status, the HTML content type, or the failed connection.
        String[][] cases = {
            {url.replace("track", "missing"), "HTTP 404"},
            {url.replace("track", "page"), "text/html"},
            {"http://127.0.0.1:" + closed.getLocalPort() + "/track.mp3", "ConnectException"},
        };
        // One service handles all three cases; clearing broadcasts before each case keeps the
        // errors of earlier cases out of the count.
        ServiceController<AudioCacheService> controller = created(null);
        for (String[] failure : cases) {
            broadcasts.clear();
            AudioCacheService service = controller.withIntent(download(failure[0])).startCommand(0, 1).get();
            runNextStartedService();
            List<String> errors = received("ERROR", "FILE");
            assertEquals(1, errors.size());
            // The message is also passed as the assertion text, so a failure shows what the
            // downloader actually reported.
            assertTrue(errors.get(0), errors.get(0).contains(failure[1]));
            assertEquals(CacheItem.Status.ERROR, service.getItem(failure[0]).status);
            assertFalse(service.isItemCached(failure[0]));
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        ServiceController<AudioCacheService> controller = downloaded();
        File file = new File(controller.get().getItemPath(url));
        assertTrue(file.exists());

        // Idling the main looper delivers the result of the deletion, which runs inline because of
        // the executor set in setUp.
        controller.withIntent(action("DELETE").putExtra(EXTRA + "FROM_URI", url)).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(file.exists());
        assertEquals(Arrays.asList(url), received("DELETED", "FROM_URI"));
        assertFalse(controller.get().isItemCached(url));

        // A delete still running when the service is destroyed finishes without it.
        String other = url.replace("track", "other");
        // Any path other than page.mp3 or missing.mp3 gets the audio body, so this second URI
        // downloads like the first.
        controller.withIntent(download(other)).startCommand(0, 3);
        runNextStartedService();
        File otherFile = new File(controller.get().getItemPath(other));
        // deleteItem returns true once it has started deleting an item the cache holds.
        assertTrue(bind(controller).deleteItem(other));
        // The service is destroyed before the looper idles, yet the file is still removed and its
        // DELETED arrives after the first one.
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(otherFile.exists());
        assertEquals(Arrays.asList(url, other), received("DELETED", "FROM_URI"));
    }

    @Test
    public void aSavedCacheIsLoadedBackByANewServiceAndAMissingOneIsAnError() throws Exception {
        ServiceController<AudioCacheService> first = created(null);
        // Switching to a cache file that does not exist yet starts a loader, which reports an
        // ERROR whose FILE extra is empty.
        bind(first).switchCache("songs.cache", false);
        runNextStartedService();
        assertEquals(Arrays.asList(""), received("ERROR", "FILE"));

        first.withIntent(download(url)).startCommand(0, 1);
        runNextStartedService();
        // The size is set by hand after the download, so the reload can be shown to carry it
        // through the saved file.
        bind(first).setItemSize(url, 1234);
        first.withIntent(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "songs.cache")).startCommand(0, 2);
        runNextStartedService();
        assertEquals(Arrays.asList("songs.cache"), received("SAVED", "FILENAME"));
        String path = first.get().getItemPath(url);
        first.destroy();
        // Clearing the queue of started services leaves the second service's loader as the next
        // one run.
        shadowOf(app).clearStartedServices();

        // As after a restart: the registry no longer holds the cache.
        AudioCacheService.putCacheMap("songs.cache", null);
        ServiceController<AudioCacheService> second = created(null);
        AudioCacheService service = bind(second);
        service.switchCache("songs.cache", false);
        runNextStartedService();
        assertEquals(Arrays.asList("songs.cache"), received("LOADED", "FILENAME"));
        assertEquals(path, service.getItemPath(url));
        assertTrue(service.isItemCached(url));
        assertEquals(1234, service.getItem(url).size);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);

        // LOAD_CACHE without a FILENAME reloads the cache already open, so a second LOADED naming
        // songs.cache arrives.
        second.withIntent(action("LOAD_CACHE")).startCommand(0, 1);
        runNextStartedService();
        assertEquals(Arrays.asList("songs.cache", "songs.cache"), received("LOADED", "FILENAME"));

        // A load of a file other than the open cache leaves the open one, and that file can be loaded again.
        Files.copy(app.getFileStreamPath("songs.cache").toPath(), app.getFileStreamPath("other.cache").toPath());
        Intent other = action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other.cache");
        // This load runs but sends no LOADED, since the count stays at 2; the same command sent
        // again starts another loader for other.cache.
        second.withIntent(other).startCommand(0, 2);
        runNextStartedService();
        second.withIntent(other).startCommand(0, 3);
        assertEquals("other.cache", shadowOf(app).getNextStartedService().getStringExtra(EXTRA + "FILENAME"));
        assertEquals(2, received("LOADED", "FILENAME").size());
    }

    @Test
    public void aDownloadForAnotherCacheIsRecordedInThatCachesFile() throws Exception {
        ServiceController<AudioCacheService> controller = created(null);
        AudioCacheService service = bind(controller);
        // The download is queued in first.cache, then the open cache switches to second.cache
        // before any worker runs, so three workers wait in the order the following lines run them.
        service.switchCache("first.cache", false);
        service.downloadItem(url);
        service.switchCache("second.cache", false);
        runNextStartedService(); // the loader of first.cache
        runNextStartedService(); // the downloader, whose DOWNLOADED names first.cache
        runNextStartedService(); // the loader of second.cache
        // The downloader finished for a cache that is no longer open, so no DOWNLOADED is sent
        // yet; instead an updater is started to record the item in that cache's file.
        assertTrue(received("DOWNLOADED", "FROM_URI").isEmpty());

        runNextStartedService(); // the updater
        assertEquals(Arrays.asList(url), received("DOWNLOADED", "FROM_URI"));
        // Reading first.cache straight from disk shows that the updater wrote the item there,
        // while the open second cache holds no record of it.
        AudioCacheMap first = AudioCacheMap.read(app.getFileStreamPath("first.cache"));
        assertTrue(first.isCached(url));
        assertTrue(new File(first.getPath(url)).exists());
        assertFalse(service.hasItem(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void itemsAreSetAndReadThroughTheBoundService() {
        AudioCacheService service = bind(created(null));
        String item = "http://example.invalid/music/song.mp3";
        // The size given here is 10, and the next call overwrites it with 20.
        service.setItemStatusWithSize(item, 10, CacheItem.Status.QUEUED);
        service.setItemSize(item, 20);
        service.setItemFlag(item, true);
        service.setItemStatus(item, CacheItem.Status.CANCELLED);
        // Only the two status changes broadcast STATUS_CHANGE; changing the size or the flag sends
        // nothing, as the check at the end shows.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(service.hasItem(item));
        CacheItem cacheItem = service.getItem(item);
        assertEquals(20, cacheItem.size);
        assertTrue(cacheItem.downloaded);
        assertEquals(CacheItem.Status.CANCELLED, cacheItem.status);
        // Flagged but with no path, so not cached.
        assertFalse(service.isItemCached(item));
        assertEquals("", service.getItemPath(item));
        // The download path joins the cache directory and the last segment of the URI, here
        // song.mp3.
        assertEquals(new File(service.getCacheDirectory(), "song.mp3").getPath(), service.getItemDownloadPath(item));
        assertEquals(Arrays.asList("QUEUED", "CANCELLED"), received("STATUS_CHANGE", "STATUS"));

        // An unknown URI still yields an item from getItem, with an empty path and the downloaded
        // flag unset, rather than null.
        assertFalse(service.hasItem("http://example.invalid/other.mp3"));
        assertEquals("", service.getItem("http://example.invalid/other.mp3").path);
        assertFalse(service.getItem("http://example.invalid/other.mp3").downloaded);
    }

    @Test
    public void oneItemPastTheSizeEvictsTheLeastRecentlyUsedAndDeletesItsFile() throws Exception {
        // The downloaded track is the least recently used entry; adding the default size less one
        // more entries fills the cache exactly, so the file survives.
        AudioCacheService service = bind(downloaded());
        File file = new File(service.getItemPath(url));
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize() - 1; i++) {
            service.setItemStatus("http://example.invalid/" + i, CacheItem.Status.READY);
        }
        assertTrue(file.exists());

        // One more entry takes the cache one past its size, which evicts the track, deletes its
        // file and broadcasts DELETED once the looper idles.
        service.setItemStatus("http://example.invalid/last", CacheItem.Status.READY);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(service.hasItem(url));
        assertEquals(Arrays.asList(url), received("DELETED", "FROM_URI"));
    }
}
