/*
 * Drives each audio screen activity through Robolectric against a local HTTP server that serves
 * .pls and .m3u playlists. Every screen goes through sharedPath. On a first run, LOAD finds
 * nothing and EXPAND builds and saves the playlist; a second start only loads it, and the test
 * then taps an audio track and a stream track. Started services are taken one at a time from the
 * shadow application and run on the test thread. tap waits by polling the main looper until the
 * progress dialog gives way to an AlertDialog. trackInfoBranches covers the .m3u parse, a track
 * with no tags, and the two ways a playlist fetch fails.
 */
package com.draderen.karddailyoffical;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    /**
     * The single URL that stream.pls lists; tapping a pls track should replace the track's
     * location with it.
     */
    private static final String STREAM = "http://localhost/live.mp3";

    private HttpServer server;
    private String base;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only the File1 line yields a URL, so the parsed list is exactly STREAM.
        serve("/stream.pls", "[playlist]\nNumberOfEntries=1\nFile1=" + STREAM + "\nTitle1=Live\n");
        // The two # lines and the blank line are skipped, leaving first.mp3 then second.mp3.
        serve("/stream.m3u", "#EXTM3U\n#EXTINF:-1,Live\n\nhttp://localhost/first.mp3\nhttp://localhost/second.mp3\n");
        // Has no FileN line, so the request ends with ERROR_NO_ENTRY.
        serve("/empty.pls", "[playlist]\nNumberOfEntries=0\nVersion=2\n");
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void audio471013() throws Exception {
        sharedPath(Audio471013.class);
    }

    @Test
    public void audio472452() throws Exception {
        sharedPath(Audio472452.class);
    }

    @Test
    public void audio472455() throws Exception {
        sharedPath(Audio472455.class);
    }

    @Test
    public void audio472457() throws Exception {
        sharedPath(Audio472457.class);
    }

    @Test
    public void audio472459() throws Exception {
        sharedPath(Audio472459.class);
    }

    @Test
    public void audio472461() throws Exception {
        sharedPath(Audio472461.class);
    }

    /**
     * The m3u parse, a track without tags, and the two failures of a playlist track.
     */
    @Test
    public void trackInfoBranches() throws Exception {
        final Audio472461 screen = firstRun(Audio472461.class).get();
        // Index 2 is the third track, titled "Live stream".
        final AudioItem stream = screen.playlist().tracks.get(2);

        // .m3u: the first line that is neither blank nor a comment.
        stream.location = base + "/stream.m3u";
        tap(screen, 2, null);
        // The screen takes the first URL of the m3u list.
        assertEquals("http://localhost/first.mp3", stream.location);

        // No tags registered: dialog 2 holds only the item's own fields.
        final Dialog untagged = tap(screen, 1, null);
        // With no tags, the message is just the title and the location, one per line.
        assertEquals("Track 2\nhttps://example.org/audio/472461/track2.mp3", message(untagged));

        // A playlist that can't be fetched (404) and one with no entry: the toast, no dialog 2.
        for (String path : new String[] {"/missing.pls", "/empty.pls"}) {
            // Reset so the check below sees an error from this tap only.
            screen.lastError = null;
            // Counted before the tap, so the wait ends on a new toast rather than an old one.
            final int toasts = ShadowToast.shownToastCount();
            // No context serves /missing.pls, so the server answers 404 and the fetch throws;
            // /empty.pls is fetched but has no entry.
            stream.location = base + path;
            clickTrack(screen, 2);
            await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ShadowToast.shownToastCount() > toasts;
                }
            });
            assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            // The progress dialog is removed even when the lookup fails.
            assertNull(shadowOf(screen).getDialogById(3));
            assertNotNull(path, screen.lastError);
            // A failed lookup leaves the location untouched.
            assertEquals(base + path, stream.location);
        }
    }

    /**
     * First run expands and saves; a second start loads the saved playlist; an audio track shows its
     * tags and a playlist track its stream.
     */
    private <T extends AudioScreen> void sharedPath(Class<T> screenClass) throws Exception {
        final ActivityController<T> first = firstRun(screenClass);
        assertTitles(first.get());
        // The saved file is named from the lower-cased class name plus .playlist, e.g.
        // audio471013.playlist.
        assertTrue(app.getFileStreamPath(screenClass.getSimpleName().toLowerCase() + ".playlist").exists());
        first.destroy();

        // Cleared so the check below proves the second start filled it again.
        AudioService.loadedPlaylist = null;
        final T screen = Robolectric.buildActivity(screenClass).setup().get();
        // Runs the LOAD, which now finds the file saved on the first run.
        runNextService();
        assertNull("no EXPAND after a load", shadowOf(app).getNextStartedService());
        // The managers hand AudioService only FRESH playlists.
        assertEquals(screen.playlist(), AudioService.loadedPlaylist);
        assertTitles(screen);

        final String audio = screen.playlist().tracks.get(0).location;
        // The shadow retriever returns these tags for this location only.
        ShadowMediaMetadataRetriever.addMetadata(audio, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
        ShadowMediaMetadataRetriever.addMetadata(audio, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
        ShadowMediaMetadataRetriever.addMetadata(audio, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        ShadowMediaMetadataRetriever.addMetadata(audio, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        final Dialog tags = tap(screen, 0, null);
        final String text = message(tags);
        assertTrue(text, text.startsWith("Track 1\nAn Artist\nAn Album\n"));
        // Either the genre or the year is accepted in the rest of the message.
        assertTrue(text, text.contains("Jazz") || text.contains("1999"));

        final AudioItem stream = screen.playlist().tracks.get(2);
        stream.location = base + "/stream.pls";
        // Passes the tags dialog so the wait skips it while it is still showing.
        final Dialog info = tap(screen, 2, tags);
        assertEquals(STREAM, stream.location);
        // The stream's dialog begins with the track title.
        assertTrue(message(info).startsWith("Live stream\n"));
    }

    private <T extends AudioScreen> ActivityController<T> firstRun(Class<T> screenClass) throws Exception {
        final ActivityController<T> controller = Robolectric.buildActivity(screenClass).setup();
        runNextService(); // LOAD: not found
        runNextService(); // EXPAND, then save
        return controller;
    }

    @SuppressWarnings("unchecked")
    private void runNextService() throws Exception {
        // Started services wait in the shadow application's queue; each call takes the next one.
        final Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        final Class<? extends IntentService> service =
                (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
        // handleIntent runs the work on the test thread, and the idle then runs what it posted to
        // the main looper.
        Robolectric.buildIntentService(service, intent).create().handleIntent();
        shadowOf(getMainLooper()).idle();
    }

    private static RecyclerView trackList(AudioScreen screen) {
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.track_list);
        // The RecyclerView only has child views for getChildAt after an exact 480x800 measure and
        // a layout.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static void assertTitles(AudioScreen screen) {
        final RecyclerView list = trackList(screen);
        // Every screen shows three tracks, with these titles in this order.
        assertEquals(3, list.getAdapter().getItemCount());
        final String[] titles = {"Track 1", "Track 2", "Live stream"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i)).getText().toString());
        }
    }

    private static void clickTrack(AudioScreen screen, int position) {
        trackList(screen).getChildAt(position).performClick();
        // The progress dialog, id 3, must appear as soon as a track is clicked.
        assertTrue("dialog 3 first", ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    /** Taps a track and waits for dialog 2 (not the previous one) to replace dialog 3. */
    private static Dialog tap(AudioScreen screen, int position, final Dialog previous) throws Exception {
        clickTrack(screen, position);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                final Dialog latest = ShadowDialog.getLatestDialog();
                // Done when the newest dialog is not the progress dialog, is not the earlier
                // dialog and is showing.
                return !(latest instanceof ProgressDialog) && (latest != previous) && latest.isShowing();
            }
        });
        // Robolectric's removeDialog forgets a dialog without dismissing it.
        assertNull("dialog 3 removed", shadowOf(screen).getDialogById(3));
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        // android.R.id.message is the view holding an AlertDialog's message text.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Runs the main looper until the background work has called back. */
    private static void await(Callable<Boolean> done) throws Exception {
        // Ten seconds in all, idling the main looper every 10 ms.
        final long end = System.currentTimeMillis() + 10000;
        shadowOf(getMainLooper()).idle();
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    private void serve(String path, final String body) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // The length is known up front, so the client reads a complete body.
                final byte[] bytes = body.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, bytes.length);
                final OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
    }
}
