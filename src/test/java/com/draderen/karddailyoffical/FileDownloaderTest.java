/*
 * Drives FileDownloader against a local HTTP server on a free loopback port and checks the local
 * broadcasts it sends. serve() answers three paths: a small HTML page, a 5 MiB audio body built
 * from one repeated chunk, and 404 for anything else. It also counts requests and records the
 * Accept header. Most tests call onHandleIntent directly on the test thread and then idle the main
 * looper so the LocalBroadcastManager receiver fills received. The cancel test instead runs the
 * download on the service's worker thread and holds the server mid-body with two latches, so a
 * CANCEL can arrive while bytes are still flowing.
 */
package com.draderen.karddailyoffical;

import static com.draderen.karddailyoffical.FileDownloader.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    // The progress threshold is 2 MiB, so 5 MiB gives PROGRESS at 2 and 4 MiB and at the end.
    private static final int SIZE = 5 * 1024 * 1024;
    /**
     * The 64 KiB chunk is filled with (byte) i, so its values wrap every 256 bytes (i = 256 stores
     * 0) and any shifted or dropped chunk shows up in the content check.
     */
    private static final byte[] CHUNK = new byte[64 * 1024];

    static {
        for (int i = 0; i < CHUNK.length; i++) CHUNK[i] = (byte) i;
    }

    /**
     * Written only by the receiver on the main looper, so it changes only while a test idles that
     * looper.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Counts every request the server handles; a count lower than the number of intents proves
     * some intents never reached the network.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Written on the server's thread and read on the test thread, hence volatile; it holds only
     * the last request's header.
     */
    private volatile String accept;
    // Set by the cancel test: the server pauses after 2 MiB and a chunk until the gate opens.
    private volatile CountDownLatch paused;
    /**
     * Both latches stay null in the other tests, and serve() checks gate for null before it
     * pauses.
     */
    private volatile CountDownLatch gate;
    private Context app;
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port; url() reads the real port back from the
        // server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList(ACTION_DOWNLOADING, ACTION_PROGRESS, ACTION_DOWNLOADED, ACTION_ERROR, ACTION_CANCELLED))
            filter.addAction(action);
        // A filter matches only if it lists every category the intent carries, so DEFAULT is added
        // in case the broadcasts carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        accept = exchange.getRequestHeaders().getFirst("Accept");
        final String path = exchange.getRequestURI().getPath();
        if (path.equals("/page.html")) {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // A length of 0 makes the server send a chunked body, so the client gets no
            // Content-Length for the page.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html></html>".getBytes("UTF-8"));
        } else if (path.equals("/track.mp3")) {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The fixed length lets the downloader know the total, which the test expects back as
            // EXTRA_TOTAL_BYTES.
            exchange.sendResponseHeaders(200, SIZE);
            final OutputStream out = exchange.getResponseBody();
            for (int sent = 0; sent < SIZE; sent += CHUNK.length) {
                // 2 MiB is 32 chunks, so the pause happens after 33 chunks (2,162,688 bytes) have
                // been written. That is past the first PROGRESS point, but the body is still far
                // from complete.
                if (sent == 2 * 1024 * 1024 + CHUNK.length && gate != null) {
                    // Flushing first lets the client actually receive those bytes before the test
                    // is told the server has paused.
                    out.flush();
                    paused.countDown();
                    try {
                        // The wait is capped at 10 seconds, so a test that never opens the gate
                        // cannot hang the server thread forever.
                        gate.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                out.write(CHUNK);
            }
        } else {
            // -1 sends no body at all with the 404.
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static Intent request(String url, File file) {
        return new Intent().putExtra(EXTRA_FROM_URI, url).putExtra(EXTRA_TO_PATH, file.getPath());
    }

    private static Intent cancel(String url, long timestamp) {
        return new Intent(ACTION_CANCEL).putExtra(EXTRA_FROM_URI, url).putExtra(EXTRA_TIMESTAMP, timestamp);
    }

    private void handle(Intent intent) {
        // Calling onHandleIntent directly runs the whole download on the test thread, so all of
        // its broadcasts are queued by the time it returns.
        Robolectric.buildIntentService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        // The broadcasts are delivered on the main looper, so nothing reaches received until it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> actions() {
        final List<String> actions = new ArrayList<>();
        for (Intent intent : received) actions.add(intent.getAction());
        return actions;
    }

    @Test
    public void downloadsTheFileWithProgressBroadcasts() throws Exception {
        final File file = new File(app.getFilesDir(), "track.mp3");
        handle(request(url("/track.mp3"), file).putExtra(EXTRA_ACCEPT_HEADER, "audio/*"));

        // The four broadcasts between DOWNLOADING and DOWNLOADED are the three PROGRESS
        // broadcasts, and index 3 is the last of them.
        assertEquals(Arrays.asList(ACTION_DOWNLOADING, ACTION_PROGRESS, ACTION_PROGRESS, ACTION_PROGRESS,
                ACTION_DOWNLOADED), actions());
        assertEquals("audio/*", accept);
        assertEquals(SIZE, received.get(3).getLongExtra(EXTRA_PROGRESS_BYTES, 0));
        assertEquals(SIZE, received.get(3).getLongExtra(EXTRA_TOTAL_BYTES, 0));
        assertEquals(file.getAbsolutePath(), received.get(4).getStringExtra(EXTRA_TO_PATH));
        // 5 MiB divided by 64 KiB is exactly 80 chunks, so the loop compares every byte of the
        // file with no partial tail.
        final byte[] bytes = Files.readAllBytes(file.toPath());
        assertEquals(SIZE, bytes.length);
        for (int i = 0; i < SIZE; i += CHUNK.length)
            assertArrayEquals(CHUNK, Arrays.copyOfRange(bytes, i, i + CHUNK.length));
    }

    @Test
    public void errorsForUnacceptableTypeMissingUrlAndMissingParameters() {
        final File page = new File(app.getFilesDir(), "page.html");
        // The page is served as text/html, which this intent lists as unacceptable. The test
        // expects DOWNLOADING then ERROR, and no file left behind.
        handle(request(url("/page.html"), page).putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES,
                new ArrayList<>(Collections.singletonList("text/html"))));
        handle(request(url("/missing.mp3"), new File(app.getFilesDir(), "missing.mp3")));
        // This intent has no EXTRA_TO_PATH, so the test expects a bare ERROR with no DOWNLOADING
        // before it.
        handle(new Intent().putExtra(EXTRA_FROM_URI, url("/track.mp3")));

        assertEquals(Arrays.asList(ACTION_DOWNLOADING, ACTION_ERROR, ACTION_DOWNLOADING, ACTION_ERROR, ACTION_ERROR),
                actions());
        assertFalse(page.exists());
        assertTrue(received.get(3).getStringExtra(EXTRA_ERROR_MESSAGE).contains("404"));
        assertEquals(app.getString(R.string.error_invalid_parameters), received.get(4).getStringExtra(EXTRA_ERROR_MESSAGE));
        // Only the first two intents hit the server, which shows the one with missing parameters
        // fails before any request is made.
        assertEquals(2, requests.get());
    }

    @Test
    public void cancelIntentStopsTheRunningDownload() throws Exception {
        paused = new CountDownLatch(1);
        gate = new CountDownLatch(1);
        final String url = url("/track.mp3");
        final File file = new File(app.getFilesDir(), "cancelled.mp3");
        final FileDownloader service = Robolectric.buildIntentService(FileDownloader.class).create().get();
        // As Android runs it: onStartCommand queues the download on the service's worker thread.
        service.onStartCommand(request(url, file).putExtra(EXTRA_TIMESTAMP, 1000L), 0, 1);
        // From here on the server is held after 33 chunks and the file is still incomplete.
        assertTrue(paused.await(10, TimeUnit.SECONDS));
        // Stamp 2000 is later than the request's 1000, so this CANCEL applies to the running
        // download.
        service.onStartCommand(cancel(url, 2000L), 0, 2);
        // Opening the gate lets the server resume, so the worker reads more data and can notice
        // the cancel.
        gate.countDown();
        // One CANCELLED comes from the CANCEL intent, the other from the worker when it stops.
        for (int i = 0; i < 1000 && Collections.frequency(actions(), ACTION_CANCELLED) < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(2, Collections.frequency(actions(), ACTION_CANCELLED));
        assertFalse(actions().contains(ACTION_DOWNLOADED));
        // A shorter file shows the worker stopped before it wrote the whole body.
        assertTrue(file.length() < SIZE);
    }

    @Test
    public void keepsAnExistingFileAndIgnoresAStaleCancel() throws Exception {
        final File file = new File(app.getFilesDir(), "kept.mp3");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        final String url = url("/track.mp3");
        final FileDownloader service = Robolectric.buildIntentService(FileDownloader.class).create().get();
        // A CANCEL stamped before the request (999 < 1000) is stale; one stamped at it cancels.
        // Each CANCEL intent also reaches onHandleIntent on the worker thread, where its missing
        // path gives an ERROR at some point: not checked here.
        service.onHandleIntent(request(url, file).putExtra(EXTRA_OVERWRITE, false).putExtra(EXTRA_TIMESTAMP, 1000L));
        service.onStartCommand(cancel(url, 999L), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, Collections.frequency(actions(), ACTION_DOWNLOADED));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(file.toPath()));
        // No request at all proves the kept file was never downloaded again.
        assertEquals(0, requests.get());
        assertFalse(actions().contains(ACTION_CANCELLED));

        // The download has already finished, yet the test expects a CANCEL with the request's own
        // stamp to broadcast CANCELLED.
        service.onStartCommand(cancel(url, 1000L), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Collections.frequency(actions(), ACTION_CANCELLED));
    }
}
