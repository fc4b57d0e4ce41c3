/*
 * Drives AudioCacheService through Robolectric, with a local HTTP server whose every path returns
 * the same fake audio bytes. Paths starting with /slow block until released, which lets a test
 * cancel a download mid-transfer. A local broadcast receiver records every cache broadcast as its
 * action name plus status. Services started by the code under test are taken from the shadow
 * application's queue and run on the test thread, so each test can check broadcasts, files and
 * manager state after each step. The tests cover download, delete, the no-network case, cancel,
 * save and load across service instances, merging two cache files, and a download finishing after
 * the current file changed.
 */
package com.draderen.karddailyoffical;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ComponentController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the cache's intent names; each action is CACHE plus "broadcast." or "action." plus
     * a name.
     */
    private static final String CACHE = "com.draderen.karddailyoffical.AudioCache.";
    private static final String EXTRA = "com.draderen.karddailyoffical.extra.";
    /**
     * Served as every download body and compared byte for byte with the cached file.
     */
    private static final byte[] AUDIO = "ID3 not really an mp3".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One entry per broadcast in arrival order, written as the action name, then ":" and the
     * STATUS extra when present.
     */
    private final List<String> received = new ArrayList<>();
    /**
     * Every service a test creates, so tearDown can destroy them all.
     */
    private final List<ComponentController<?, ?>> services = new ArrayList<>();
    /**
     * slowEntered opens when the server receives a /slow request; slowRelease lets that request
     * send its answer.
     */
    private final CountDownLatch slowEntered = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port; url reads the chosen port back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().startsWith("/slow")) {
                slowEntered.countDown();
                try {
                    // Bounded wait, so a test that never releases holds the server thread for at
                    // most ten seconds.
                    slowRelease.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A fixed length lets the client read the whole body and see a normal end of stream.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "ERROR", "LOADED", "SAVED", "CANCELLED"}) {
            // One action per broadcast name, e.g. CACHE + "broadcast.DELETED".
            filter.addAction(CACHE + "broadcast." + action);
        }
        // A filter matches only when it lists every category the intent carries, so broadcasts
        // that add the default category still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Skips the prefix plus the ten characters of "broadcast.": a STATUS_CHANGE with
                // STATUS QUEUED is recorded as "STATUS_CHANGE:QUEUED".
                received.add(intent.getAction().substring(CACHE.length() + 10) + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Released first, so a handler still held on /slow returns at once instead of waiting out
        // its ten seconds.
        slowRelease.countDown();
        for (ComponentController<?, ?> controller : services) {
            controller.destroy();
        }
        server.stop(0);
    }

    private AudioCacheService startCache() {
        // Only create is run; the tests call onStartCommand and onBind themselves.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    private static AudioCacheManager bind(AudioCacheService service) {
        // onBind hands back a ServiceBinder whose service is the manager the tests drive.
        return ((ServiceBinder<AudioCacheManager>) service.onBind(new Intent())).getService();
    }

    private void send(AudioCacheService service, String action, String extra, String value) {
        // Passes flags 0 and start id 1; the extra key is EXTRA plus the given name, e.g. EXTRA +
        // "FROM_URI".
        service.onStartCommand(new Intent(CACHE + "action." + action).putExtra(EXTRA + extra, value), 0, 1);
    }

    /** The last intent started for the class since the previous call; the others are dropped. */
    private Intent lastStarted(Class<?> cls) {
        Intent found = null;
        // Drains the whole started-service queue, so intents of other classes are lost too; null
        // means nothing of cls was started since the last drain.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(cls.getName())) {
                found = i;
            }
        }
        return found;
    }

    /** Runs the intent on the test thread, as the service's worker would. */
    private <T extends IntentService> T run(Class<T> cls, Intent intent) {
        IntentServiceController<T> controller = Robolectric.buildIntentService(cls, intent).create();
        services.add(controller);
        // handleIntent calls onHandleIntent on the test thread, so the work has finished when it
        // returns; idle then delivers what it posted to the main looper.
        controller.handleIntent();
        idle();
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work that ends on another thread. */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, idling between checks so main-thread
        // callbacks can run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        // Fails the test if the condition never held in time.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void downloadCachesTheFileOnceAndDeleteRemovesIt() throws Exception {
        AudioCacheService service = startCache();
        AudioCacheManager manager = bind(service);
        // The service records the URL and starts FileDownloader; no download happens until the
        // test runs that intent.
        send(service, "DOWNLOAD", "FROM_URI", url);
        run(FileDownloader.class, lastStarted(FileDownloader.class));
        // QUEUED comes at request time; the downloader then reports DOWNLOADING and DOWNLOADED,
        // each status change ahead of its own broadcast.
        assertEquals(Arrays.asList("STATUS_CHANGE:QUEUED", "STATUS_CHANGE:DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE:DOWNLOADED", "DOWNLOADED"), received);
        File file = new File(manager.getItemPath(url));
        assertEquals(service.cacheMap.getDirectory(), file.getParent());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(manager.isItemCached(url));

        received.clear();
        send(service, "DOWNLOAD", "FROM_URI", url);
        idle();
        // A second request for a cached URL starts no download.
        assertNull(lastStarted(FileDownloader.class));
        assertTrue(received.contains("ALREADY_IN_CACHE"));

        send(service, "DELETE", "FROM_URI", url);
        // Deletion finishes off the test thread, so the test polls for the DELETED broadcast.
        idleUntil(() -> received.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(manager.isItemCached(url));
    }

    @Test
    public void withoutNetworkNothingIsQueued() {
        // Clears the shadow's active network, so NetworkUtil.isAvailable returns false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AudioCacheService service = startCache();
        send(service, "DOWNLOAD", "FROM_URI", url);
        idle();
        assertNull(lastStarted(FileDownloader.class));
        // Without a network the URL is not even recorded, no broadcast is sent and the service
        // never goes to the foreground.
        assertFalse(bind(service).hasItem(url));
        assertTrue(received.isEmpty());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void cancelDownloadStopsARunningDownload() throws Exception {
        AudioCacheManager manager = bind(startCache());
        // The /slow path makes the server block until slowRelease, which keeps the download
        // running.
        String slowUrl = url.replace("track", "slow");
        manager.requestDownload(slowUrl);
        // Started as Android starts it: the download runs on the downloader's own worker thread.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        downloader.onStartCommand(lastStarted(FileDownloader.class), 0, 1);
        // Waits until the server holds the request, so the cancel lands during the transfer.
        assertTrue(slowEntered.await(5, TimeUnit.SECONDS));

        manager.cancelDownload(slowUrl);
        // The downloader stops itself on a cancel; its worker then drops the queued cancel intent.
        downloader.onStartCommand(lastStarted(FileDownloader.class), 0, 2);
        downloader.onDestroy();
        idle();
        assertTrue(received.contains("STATUS_CHANGE:CANCELLED"));
        // The CANCELLED status is recorded at once, before the blocked worker returns.
        assertEquals(CacheItem.Status.CANCELLED, manager.getCacheItem(slowUrl).status);
        assertFalse(manager.isItemCached(slowUrl));
        // The worker ends its download with a second CANCELLED.
        slowRelease.countDown();
        // lastIndexOf greater than indexOf means at least two CANCELLED changes were recorded.
        idleUntil(() -> received.lastIndexOf("STATUS_CHANGE:CANCELLED") > received.indexOf("STATUS_CHANGE:CANCELLED"));
    }

    @Test
    public void savedCacheLoadsIntoANewServiceInstance() {
        AudioCacheService first = startCache();
        AudioCacheManager manager = bind(first);
        // Flag, progress 42, DOWNLOADED and a filename are each set so that each must survive the
        // saved file.
        manager.setItemFlag(url, true);
        manager.setItemProgress(url, 42);
        manager.setItemStatus(url, CacheItem.Status.DOWNLOADED);
        first.cacheMap.setFilename(url, "track.mp3");
        send(first, "SAVE_CACHE", "FILENAME", "saved.cache");
        AudioCacheSaver saver = run(AudioCacheSaver.class, lastStarted(AudioCacheSaver.class));
        // The saver posts a foreground notification while it works.
        assertNotNull(shadowOf(saver).getLastForegroundNotification());
        assertTrue(received.contains("SAVED"));

        // A new process: nothing registered, the file on disk.
        AudioCacheService.registerCacheMap("saved.cache", null);
        AudioCacheService second = startCache();
        send(second, "LOAD_CACHE", "FILENAME", "saved.cache");
        // Taken before changeCurrentFile, since that call can start services of its own and the
        // drain in lastStarted would drop this intent.
        Intent load = lastStarted(AudioCacheLoader.class);
        AudioCacheManager loaded = bind(second);
        loaded.changeCurrentFile("saved.cache");
        run(AudioCacheLoader.class, load);
        assertTrue(received.contains("LOADED"));
        CacheItem item = loaded.getCacheItem(url);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(42, item.progress);
        assertTrue(loaded.isItemCached(url));
        // The stored filename resolves to the same path in both instances.
        assertEquals(manager.getItemPath(url), loaded.getItemPath(url));
    }

    @Test
    public void requestLoadMergesAnotherFileIntoTheCurrentOne() throws Exception {
        String other = url.replace("track", "other");
        String gathered = url.replace("track", "gathered");
        AudioCacheManager manager = bind(startCache());
        // Entries gathered before the first switch stay with the new file.
        manager.setItemFlag(gathered, true);
        manager.changeCurrentFile("first.cache");
        assertTrue(manager.hasItem(gathered));
        manager.setItemFlag(url, true);
        manager.changeCurrentFile("second.cache");
        // Switching away from first.cache starts a saver; running it writes first.cache to disk.
        run(AudioCacheSaver.class, lastStarted(AudioCacheSaver.class));
        manager.setItemFlag(other, true);
        // url belongs to first.cache only, so it is absent under second.cache.
        assertFalse(manager.hasItem(url));

        received.clear();
        manager.requestLoad("first.cache");
        run(AudioCacheLoader.class, lastStarted(AudioCacheLoader.class));
        assertTrue(received.contains("LOADED"));
        // After the merge, the current map holds entries from both files.
        assertTrue(manager.isItemCached(url) && manager.isItemCached(other));
        assertTrue(AudioCacheService.getCacheMap("second.cache").isCached(url));
        // The merged file's map is unregistered, and its file is deleted later off the test
        // thread.
        assertNull(AudioCacheService.getCacheMap("first.cache"));
        idleUntil(() -> !app.getFileStreamPath("first.cache").exists());
        // A merged file is not asked for again.
        manager.requestLoad("first.cache");
        // No loader is started for a file that was already merged.
        assertNull(lastStarted(AudioCacheLoader.class));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
        AudioCacheManager manager = bind(startCache());
        manager.changeCurrentFile("tagged.cache");
        // The request is tagged with tagged.cache, the file current at request time.
        manager.requestDownload(url);
        Intent download = lastStarted(FileDownloader.class);
        manager.changeCurrentFile("other.cache");
        // Run after the switch to other.cache, the downloader hands its result to
        // AudioCacheUpdater with the tagged filename, and the current map is left without the URL.
        run(FileDownloader.class, download);
        Intent update = lastStarted(AudioCacheUpdater.class);
        assertEquals("tagged.cache", update.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));

        AudioCacheUpdater updater = run(AudioCacheUpdater.class, update);
        assertNotNull(shadowOf(updater).getLastForegroundNotification());
        assertTrue(received.contains("DOWNLOADED"));
        assertFalse(manager.hasItem(url));
        // The download is recorded both in the registered map and in the file on disk.
        assertTrue(AudioCacheService.getCacheMap("tagged.cache").isCached(url));
        assertTrue(AudioCacheMap.load(app, "tagged.cache").isCached(url));
    }
}
