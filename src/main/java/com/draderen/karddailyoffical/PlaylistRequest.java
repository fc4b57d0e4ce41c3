package com.draderen.karddailyoffical;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fetches an .m3u or .pls playlist off the main thread and hands its stream URLs to a
 * ResultCallback on the main thread: a .pls gives its FileN= lines, an .m3u its lines that are
 * not comments. A failed request calls onError, then onResult(null); a cancelled one calls only
 * onError, with code -2.
 */
class PlaylistRequest extends AsyncTask<Void, Void, PlaylistResult> {

    interface ResultCallback {
        void onResult(PlaylistResult result);

        void onError(String message, int code);
    }

    static final int ERROR_NOT_FETCHED = -1;
    static final int ERROR_CANCELLED = -2;
    static final int ERROR_NO_ENTRY = -3;

    private final String url;
    private final ResultCallback callback;
    private String errorMessage;
    private int errorCode;

    PlaylistRequest(String url, ResultCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    @Override
    protected PlaylistResult doInBackground(Void... params) {
        final List<String> urls = new ArrayList<String>();
        try {
            final URL playlistUrl = new URL(url);
            final boolean pls = playlistUrl.getPath().toLowerCase(Locale.US).endsWith(".pls");
            final BufferedReader reader = new BufferedReader(new InputStreamReader(playlistUrl.openStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (pls ? line.matches("(?i)File\\d+=.+") : line.length() > 0 && !line.startsWith("#")) {
                        urls.add(pls ? line.substring(line.indexOf('=') + 1).trim() : line);
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            errorMessage = "Unable to fetch " + url + ": " + e;
            errorCode = ERROR_NOT_FETCHED;
            return null;
        }
        if (urls.isEmpty()) {
            errorMessage = "No stream entry in " + url;
            errorCode = ERROR_NO_ENTRY;
            return null;
        }
        return new PlaylistResult(urls);
    }

    @Override
    protected void onPostExecute(PlaylistResult result) {
        if (result == null) {
            callback.onError(errorMessage, errorCode);
        }
        callback.onResult(result);
    }

    @Override
    protected void onCancelled(PlaylistResult result) {
        callback.onError("Cancelled: " + url, ERROR_CANCELLED);
    }
}
