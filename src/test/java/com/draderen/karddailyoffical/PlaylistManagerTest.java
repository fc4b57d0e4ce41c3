/*
 * Holds one M record per manager class, naming the static methods that differ between them, and
 * runs the same scenarios on each by calling those statics through M.call. run() hands one intent
 * straight to a fresh or reused service's onHandleIntent. It then idles the main looper and
 * returns the names of the broadcasts sent, so received.get(0) always means that run's first
 * broadcast. Managers keep their current playlist in statics, and AudioService holds the loaded
 * and expanded playlists statically as well; tearDown resets all of these so each test starts with
 * none.
 */
package com.draderen.karddailyoffical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The six playlist managers, driven by the intents the app sends; each manager's own static names
 * are called through reflection.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /** A manager: its screen id, the namespace of its strings and the names of its statics. */
    static final class M {
        /**
         * The service class whose static methods call() searches.
         */
        final Class<? extends IntentService> cls;
        /**
         * id and ns build the action, extra and file names. The other six hold the method names
         * each manager uses for the same role.
         */
        final String id, ns, load, set, get, status, loading, saving;

        M(Class<? extends IntentService> cls, String id, String ns, String load, String set, String get,
                String status, String loading, String saving) {
            this.cls = cls;
            this.id = id;
            this.ns = ns;
            this.load = load;
            this.set = set;
            this.get = get;
            this.status = status;
            this.loading = loading;
            this.saving = saving;
        }

        /**
         * Matches by name only and takes the first declared method found, so the arguments given
         * must fit that method. The null receiver means the method must be static.
         */
        Object call(String name, Object... args) throws Exception {
            for (Method method : cls.getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    method.setAccessible(true);
                    return method.invoke(null, args);
                }
            }
            // Thrown when a name in MANAGERS does not exist on the class, so a wrong table entry
            // fails loudly.
            throw new NoSuchMethodException(name);
        }

        String prefix() {
            // For id "472452" and ns "example" this gives
            // "com.example.karddailyoffical.Audio472452.PlaylistManager.", and actions and
            // broadcasts are appended to it.
            return "com." + ns + ".karddailyoffical.Audio" + id + ".PlaylistManager.";
        }

        String extra(String name) {
            // Extra keys leave out the id, so managers that share a namespace also share extra
            // names.
            return "com." + ns + ".karddailyoffical.PlaylistManager.extra." + name;
        }

        String file() {
            // Each manager gets its own file name, for example "audio472452.playlist", so its
            // saved playlist does not clash with another manager's.
            return "audio" + id + ".playlist";
        }
    }

    /**
     * Column order follows the constructor: class, id, ns, load-intent builder, setter, getter,
     * status reader, loading helper, saving helper.
     */
    static final M[] MANAGERS = {
            new M(Audio471013_PlaylistManager.class, "471013", "sampledev", "createLoadIntent",
                    "setCurrentPlaylist", "getCurrentPlaylist", "readStatus",
                    "isLoadingOrExpanding", "isSavingOrExpanding"),
            new M(Audio472452_PlaylistManager.class, "472452", "example", "createLoadIntent",
                    "setLoadedPlaylist", "getLoadedPlaylist", "getStatus", "isLoading", "isSaving"),
            new M(Audio472455_PlaylistManager.class, "472455", "example", "createLoadIntent",
                    "setCurrentPlaylist", "getCurrentPlaylist", "readStatus", "isLoading", "isSaving"),
            new M(Audio472457_PlaylistManager.class, "472457", "example", "buildLoadIntent",
                    "setCurrentPlaylist", "getCurrentPlaylist", "readStatus",
                    "isLoadingOrExpanding", "isSavingOrExpanding"),
            new M(Audio472459_PlaylistManager.class, "472459", "example", "createLoadIntent",
                    "setCurrentPlaylist", "getCurrentPlaylist", "readStatus", "isLoading", "isSaving"),
            new M(Audio472461_PlaylistManager.class, "472461", "example", "buildLoadIntent",
                    "setCurrentPlaylist", "getCurrentPlaylist", "readStatus", "isLoading", "isSaving"),
    };

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        // A single filter covers every manager's five broadcast names, 30 actions in all.
        final IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (M m : MANAGERS) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(m.prefix() + "broadcast." + name);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() throws Exception {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (M m : MANAGERS) {
            // The cast makes the varargs hold one null argument. Without it the null would become
            // the array itself, invoke would see zero arguments, and the one-parameter setter
            // would throw.
            m.call(m.set, (Playlist) null);
        }
        AudioService.loadedPlaylist = null;
        AudioService.expandedPlaylist = null;
    }

    @Test
    public void eachManagerLoadsExpandsSavesAndReloadsItsPlaylist() throws Exception {
        for (M m : MANAGERS) {
            final String file = m.file();
            // The screen's first LOAD finds no file.
            assertEquals("[PLAYLIST_NOT_LOADED]", run(m, service(m), (Intent) m.call(m.load, app, file)));
            assertEquals("NOT_FOUND", received.get(0).getStringExtra(m.extra("STATUS")));

            // The screen sets its base playlist and expands it from its arrays, saving the result.
            final Playlist base = base(m);
            // The base playlist must be set before EXPAND, because an EXPAND with no current
            // playlist ends in ERROR.
            m.call(m.set, base);
            assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", run(m, service(m), expand(m, file)));
            assertEquals(base.id, received.get(0).getStringExtra(m.extra("PLAYLIST_ID")));
            assertEquals(file, received.get(1).getStringExtra(m.extra("FILENAME")));
            final Playlist expanded = (Playlist) m.call(m.get);
            // The id is passed as the message so a failure names the manager. The expected text is
            // built from the resource arrays in the same line format that tracks() uses.
            assertEquals(m.id, arrays(m), tracks(expanded));
            assertEquals(base.id + "|" + base.title + "|" + base.description,
                    expanded.id + "|" + expanded.title + "|" + expanded.description);
            assertSame(expanded, AudioService.expandedPlaylist);
            assertEquals(PlaylistStatus.SAVED, m.call(m.status, app));

            // The next start loads the saved file: the same tracks and metadata.
            m.call(m.set, (Playlist) null);
            assertEquals("[PLAYLIST_LOADED]", run(m, service(m), (Intent) m.call(m.load, app, file)));
            assertEquals(base.id, received.get(0).getStringExtra(m.extra("PLAYLIST_ID")));
            final Playlist loaded = (Playlist) m.call(m.get);
            // Covers all eight metadata fields as well as the tracks, so anything the file round
            // trip loses shows up here.
            assertEquals(describe(expanded), describe(loaded));
            assertSame(loaded, AudioService.loadedPlaylist);
            assertEquals(PlaylistStatus.FRESH, m.call(m.status, app));
        }
    }

    @Test
    public void staleMissingPlaylistCancelAndStatusHelpers() throws Exception {
        for (M m : MANAGERS) {
            // Each manager reads its own preferences, so before any run in this test the status is
            // UNKNOWN.
            assertEquals(PlaylistStatus.UNKNOWN, m.call(m.status, app));

            // SAVE with no playlist, and EXPAND with none, are errors.
            assertEquals("[ERROR]", run(m, service(m), withFile(action(m, "SAVE"), m)));
            assertEquals("ERROR_SAVING", received.get(0).getStringExtra(m.extra("STATUS")));
            assertEquals("[ERROR]", run(m, service(m), expand(m, m.file())));
            assertEquals("ERROR_EXPANDING", received.get(0).getStringExtra(m.extra("STATUS")));

            // A saved playlist older than the max age is STALE.
            m.call(m.set, base(m));
            assertEquals("[PLAYLIST_SAVED]", run(m, service(m), withFile(action(m, "SAVE"), m)));
            // Waiting 5 ms makes the saved file at least that old, well past the 1 ms max age set
            // below.
            Thread.sleep(5);
            final Intent load = (Intent) m.call(m.load, app, m.file());
            load.putExtra(m.extra("MAX_AGE_MILLISECS"), 1L);
            assertEquals("[PLAYLIST_NOT_LOADED]", run(m, service(m), load));
            assertEquals("STALE", received.get(0).getStringExtra(m.extra("STATUS")));

            // After CANCEL the service's LOAD and EXPAND end cancelled.
            final IntentService cancelled = service(m);
            // The same service instance handles both runs that follow, so whatever state this
            // CANCEL leaves on it applies to each.
            cancelled.onStartCommand(action(m, "CANCEL"), 0, 1);
            assertEquals("[ERROR]", run(m, cancelled, (Intent) m.call(m.load, app, m.file())));
            assertEquals("CANCELLED_LOADING", received.get(0).getStringExtra(m.extra("STATUS")));
            assertEquals("[ERROR]", run(m, cancelled, expand(m, m.file())));
            assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(m.extra("STATUS")));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.call(m.status, app));

            // A file that is not a playlist ends the load in ERROR_LOADING.
            final OutputStream bad = app.openFileOutput(m.file(), Context.MODE_PRIVATE);
            bad.write("not json".getBytes("UTF-8"));
            bad.close();
            assertEquals("[PLAYLIST_NOT_LOADED]", run(m, service(m), (Intent) m.call(m.load, app, m.file())));
            assertEquals("ERROR_LOADING", received.get(0).getStringExtra(m.extra("STATUS")));
            assertEquals(PlaylistStatus.ERROR_LOADING, m.call(m.status, app));

            // EXPANDING counts as loading and as saving.
            storeStatus(m, PlaylistStatus.EXPANDING);
            assertEquals("true true true", helpers(m));
            storeStatus(m, PlaylistStatus.LOADING);
            assertEquals("false true false", helpers(m));
            storeStatus(m, PlaylistStatus.SAVING);
            assertEquals("false false true", helpers(m));
        }
        // Another component reads the stored status through the public prefs-name getter.
        assertEquals("SAVING", app.getSharedPreferences(Audio472455_PlaylistManager.getPrefsName(),
                Context.MODE_PRIVATE).getString("STATUS", null));
    }

    @Test
    public void cancelAndFailureRulesOfTheModel() throws Exception {
        // A cancel made while pending (as the managers' onDestroy does) stays once the work starts.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        // Cancelling before expand() is called must still stop the work, so build() returns null.
        expander.cancel();
        expander.expand(new String[] {"f"}, new String[] {"t"}, new String[] {"d"}, new String[] {"audio"});
        assertTrue(expander.isCancelled());
        assertNull(expander.build());

        final OutputStream out = app.openFileOutput("any.playlist", Context.MODE_PRIVATE);
        // The file itself is a valid, minimal playlist, so the null result can only come from the
        // CANCELLED state set below.
        out.write("{\"timestamp\":1,\"tracks\":[]}".getBytes("UTF-8"));
        out.close();
        final Playlist.PlaylistLoader cancelledLoader = new Playlist.PlaylistLoader();
        cancelledLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        cancelledLoader.load(app, "any.playlist");
        assertTrue(cancelledLoader.isCancelled());
        assertNull(cancelledLoader.getPlaylist(app));

        // A file that is not a playlist leaves the loader failed without throwing.
        final OutputStream bad = app.openFileOutput("bad.playlist", Context.MODE_PRIVATE);
        bad.write("not json".getBytes("UTF-8"));
        bad.close();
        final Playlist.PlaylistLoader failed = new Playlist.PlaylistLoader();
        failed.load(app, "bad.playlist");
        assertTrue(failed.hasFailed());
        assertFalse(failed.isCancelled());
    }

    private IntentService service(M m) {
        // The service is created without an intent, since run() hands each intent to
        // onHandleIntent directly.
        return Robolectric.buildIntentService(m.cls, null).create().get();
    }

    /** Hands the intent to the service's worker method and returns the broadcasts it sent. */
    private String run(M m, IntentService service, Intent intent) throws Exception {
        received.clear();
        // The method is looked up on IntentService itself, so one lookup works for every manager.
        // invoke still dispatches to the subclass's override.
        final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        // The local broadcasts are delivered only when the main looper runs, so received is filled
        // here.
        shadowOf(Looper.getMainLooper()).idle();
        final List<String> names = new ArrayList<String>();
        for (Intent broadcast : received) {
            // Stripping the prefix and "broadcast." leaves names like PLAYLIST_SAVED, and
            // toString() then gives the form "[PLAYLIST_EXPANDED, PLAYLIST_SAVED]".
            names.add(broadcast.getAction().substring((m.prefix() + "broadcast.").length()));
        }
        return names.toString();
    }

    private Intent action(M m, String name) {
        // An explicit intent for the manager's class, with an action such as the prefix plus
        // "action.SAVE" and no data.
        return new Intent(m.prefix() + "action." + name, null, app, m.cls);
    }

    private Intent withFile(Intent intent, M m) {
        return intent.putExtra(m.extra("FILENAME"), m.file());
    }

    /** EXPAND as a screen sends it: its four arrays, its file name and SAVE_AFTER_EXPANDING. */
    private Intent expand(M m, String file) {
        final Intent intent = withFile(action(m, "EXPAND"), m);
        for (String part : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // Lowercasing gives resource names such as "audio472452_files", whose array ids go in
            // FILES_RES_ID and the other three extras.
            intent.putExtra(m.extra(part + "_RES_ID"), array(m, part.toLowerCase()));
        }
        return intent.putExtra(m.extra("SAVE_AFTER_EXPANDING"), true);
    }

    private int array(M m, String part) {
        // getIdentifier returns 0 when no such array exists in the app's resources.
        return app.getResources().getIdentifier("audio" + m.id + "_" + part, "array", app.getPackageName());
    }

    private static Playlist base(M m) {
        // A playlist is built from an expander's metadata alone, with no expand() call, to serve
        // as the base that EXPAND fills.
        final Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander("audio" + m.id, "Audio " + m.id);
        expander.description = "Playlist of " + m.id;
        return expander.build();
    }

    private String arrays(M m) {
        final Resources res = app.getResources();
        final String[] files = res.getStringArray(array(m, "files"));
        final String[] titles = res.getStringArray(array(m, "titles"));
        final String[] descriptions = res.getStringArray(array(m, "descriptions"));
        final String[] types = res.getStringArray(array(m, "track_types"));
        final StringBuilder text = new StringBuilder();
        for (int i = 0; i < files.length; i++) {
            // Lines are title|description|file|type, matching tracks() with the file compared
            // against each item's location. Every array is assumed to be at least as long as
            // files.
            text.append('\n').append(titles[i]).append('|').append(descriptions[i]).append('|')
                    .append(files[i]).append('|').append(types[i]);
        }
        return text.toString();
    }

    private static String tracks(Playlist playlist) {
        final StringBuilder text = new StringBuilder();
        for (AudioItem item : playlist.tracks) {
            text.append('\n').append(item.title).append('|').append(item.description).append('|')
                    .append(item.location).append('|').append(item.type);
        }
        return text.toString();
    }

    private static String describe(Playlist p) {
        return Arrays.asList(p.id, p.title, p.description, p.author, p.category, p.artwork, p.version,
                p.language) + tracks(p);
    }

    private void storeStatus(M m, PlaylistStatus status) {
        // Dropping the prefix's trailing dot gives the preferences name, for example
        // "com.example.karddailyoffical.Audio472455.PlaylistManager".
        final String prefs = m.prefix().substring(0, m.prefix().length() - 1);
        // commit() writes synchronously, so the helpers read the new value straight away.
        app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit()
                .putString("STATUS", status.name()).commit();
    }

    private String helpers(M m) throws Exception {
        // Returns isExpanding, the loading helper and the saving helper in that order, for example
        // "false true false".
        return m.call("isExpanding", app) + " " + m.call(m.loading, app) + " " + m.call(m.saving, app);
    }
}
