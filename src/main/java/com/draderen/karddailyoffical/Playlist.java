/*
 * Holds a playlist's metadata and tracks, and the two background steps that produce one. A loader
 * reads or writes the playlist as JSON in app-private storage, alongside a save timestamp. An
 * expander builds it from parallel string arrays. Both steps extend Task, whose volatile state
 * lets the main thread watch progress and cancel while a worker runs; advance moves the state
 * forward but never out of CANCELLED. Loads and expansions poll isCancelled between units of work,
 * so a caller checks the state, or build's null, before using the result. toJson and fromJson use
 * the same keys, so a saved file loads back into the same fields.
 */
package com.draderen.karddailyoffical;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks.
 */
class Playlist {
    String id;
    String title;
    String description;
    String author;
    String category;
    String artwork;
    String version;
    String language;
    /**
     * Filled by fromJson or build; toJson writes the entries in list order, so a save followed by
     * a load keeps the track order.
     */
    final List<AudioItem> tracks = new ArrayList<AudioItem>();

    /**
     * The state of a load, save or expansion, set from the worker and cancelled from the main
     * thread.
     */
    static class Task {
        /**
         * Volatile so a cancel written on the main thread is seen by the worker's next isCancelled
         * poll; every task starts PENDING.
         */
        volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        // A cancel made while pending or running stays.
        synchronized void advance(PlaylistLoader.LoadState next) {
            // Once CANCELLED, later RUNNING, DONE or FAILED calls from the worker are ignored, so
            // the caller still sees the cancel; the lock is the task itself, the same one
            // PlaylistExpander.cancel takes.
            if (state != PlaylistLoader.LoadState.CANCELLED) {
                state = next;
            }
        }
    }

    /**
     * Loads a playlist from, or saves one to, a file in the app's private files, as JSON with the
     * time it was saved.
     */
    static class PlaylistLoader extends Task {
        enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Milliseconds since the epoch: set by save to the time of writing, and by a successful
         * load to the saved value.
         */
        long timestamp;
        /**
         * Null for a loader made with the no-argument constructor until a load succeeds.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the file is missing; a file that can't be parsed leaves
         * the loader failed.
         */
        void load(Context context, String filename) throws IOException {
            advance(LoadState.RUNNING);
            // Opened before the try, so an open failure goes straight to the caller and the
            // finally only closes a stream that exists.
            final InputStream in = context.openFileInput(filename);
            try {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                int count;
                // Cancel is polled after each read of up to 8192 bytes; the chunk read when the
                // cancel lands is dropped.
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
                // A cancelled load returns without parsing and leaves playlist, timestamp and the
                // CANCELLED state as they were.
                if (isCancelled()) {
                    return;
                }
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // getLong throws when the key is missing, so a file without a timestamp counts as
                // unparseable and ends FAILED.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                advance(LoadState.DONE);
            } catch (JSONException e) {
                // Parse errors are swallowed here; callers tell them from success by hasFailed,
                // not by an exception.
                advance(LoadState.FAILED);
            } catch (IOException e) {
                advance(LoadState.FAILED);
                throw e;
            } finally {
                in.close();
            }
        }

        void save(Context context, String filename) throws IOException {
            // Assigned directly rather than through advance, so a save starts RUNNING whatever the
            // earlier state was.
            state = LoadState.RUNNING;
            try {
                timestamp = System.currentTimeMillis();
                // The timestamp sits beside the playlist keys in the same top-level object, where
                // load reads it back.
                final JSONObject json = toJson(playlist).put("timestamp", timestamp);
                final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                advance(LoadState.DONE);
            } catch (JSONException e) {
                advance(LoadState.FAILED);
                // Wrapped so that callers of save deal with a single exception type.
                throw new IOException(e);
            } catch (IOException e) {
                advance(LoadState.FAILED);
                throw e;
            }
        }

        /**
         * Returns the playlist given at construction or read by the last successful load; the
         * context is not used.
         */
        Playlist getPlaylist(Context context) {
            return playlist;
        }

        boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            final JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.tracks) {
                // org.json's put drops a key whose value is null, so null fields are simply absent
                // from the saved file.
                tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                        .put("location", item.location).put("type", item.type));
            }
            return new JSONObject().put("id", playlist.id).put("title", playlist.title)
                    .put("description", playlist.description).put("author", playlist.author)
                    .put("category", playlist.category).put("artwork", playlist.artwork)
                    .put("version", playlist.version).put("language", playlist.language)
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            final Playlist playlist = new Playlist();
            // optString with a null fallback turns an absent key back into null, matching how
            // toJson left null fields out.
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.category = json.optString("category", null);
            playlist.artwork = json.optString("artwork", null);
            playlist.version = json.optString("version", null);
            playlist.language = json.optString("language", null);
            // Unlike the metadata, tracks is required: without it fromJson throws, and the load
            // ends FAILED.
            final JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                final JSONObject track = tracks.getJSONObject(i);
                // Same argument order as PlaylistExpander uses: title, description, location,
                // type.
                playlist.tracks.add(new AudioItem(track.optString("title", null),
                        track.optString("description", null), track.optString("location", null),
                        track.optString("type", null)));
            }
            return playlist;
        }
    }

    /**
     * Builds a playlist from its metadata and the string arrays that describe its tracks.
     */
    static class PlaylistExpander extends Task {
        String id;
        String title;
        String description;
        String author;
        String category;
        String artwork;
        String version;
        String language;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * One track per index of the files; stops when cancelled.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            advance(PlaylistLoader.LoadState.RUNNING);
            // The files array sets the count, so each other array needs at least as many entries;
            // with three files, indexes 0 to 2 of every array are read.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(titles[i], descriptions[i], files[i], trackTypes[i]));
            }
            // Has no effect after a cancel, since advance keeps CANCELLED.
            advance(PlaylistLoader.LoadState.DONE);
            return this;
        }

        /**
         * The playlist made so far; null once cancelled.
         */
        Playlist build() {
            // Checked here as well as in expand, so a cancel that lands after expansion finished
            // still yields null.
            if (isCancelled()) {
                return null;
            }
            final Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.version = version;
            playlist.language = language;
            // Copies the item references into a new list, so a later expand on this expander does
            // not change a playlist already built.
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        /**
         * Unconditional and on the same lock as advance, so it wins over any later advance from
         * the worker.
         */
        synchronized void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }
    }
}
