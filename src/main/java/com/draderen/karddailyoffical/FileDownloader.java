/*
 * Runs file downloads one at a time on the IntentService worker thread and reports each stage as a
 * local broadcast: downloading, progress, downloaded, error or cancelled. onHandleIntent reads the
 * request extras, resolves the target file and hands the transfer to HttpDownloader with a
 * DownloadProgressListener that turns its callbacks into progress broadcasts. A cancel intent is
 * checked in onStartCommand on the main thread before being passed to the base class, so it can
 * set the volatile cancelled flags that the worker thread and listener read while a download runs.
 * Every broadcast copies the request intent's extras so receivers can match it to their request.
 */
package com.draderen.karddailyoffical;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {

    /**
     * Action of a start intent asking to stop a download; it may carry EXTRA_FROM_URI and
     * EXTRA_TIMESTAMP to target one request.
     */
    public static final String ACTION_CANCEL = "com.draderen.karddailyoffical.FileDownloader.action.CANCEL";

    /**
     * Actions of the local broadcasts this service sends, each with CATEGORY_DEFAULT.
     */
    public static final String ACTION_DOWNLOADED = "com.draderen.karddailyoffical.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_ERROR = "com.draderen.karddailyoffical.FileDownloader.broadcast.ERROR";
    public static final String ACTION_DOWNLOADING = "com.draderen.karddailyoffical.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_CANCELLED = "com.draderen.karddailyoffical.FileDownloader.broadcast.CANCELLED";
    public static final String ACTION_PROGRESS = "com.draderen.karddailyoffical.FileDownloader.broadcast.PROGRESS";

    /**
     * Keys shared by request intents and broadcasts; broadcasts add the error message, progress
     * and total bytes to the copied request extras.
     */
    public static final String EXTRA_FROM_URI = "com.draderen.karddailyoffical.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.draderen.karddailyoffical.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.draderen.karddailyoffical.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.draderen.karddailyoffical.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.draderen.karddailyoffical.extra.OVERWRITE";
    public static final String EXTRA_ERROR_MESSAGE = "com.draderen.karddailyoffical.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.draderen.karddailyoffical.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.draderen.karddailyoffical.extra.TOTAL_BYTES";
    public static final String EXTRA_TIMESTAMP = "com.draderen.karddailyoffical.extra.TIMESTAMP";

    /**
     * URL and timestamp of the request being handled, written on the worker thread and read by
     * onStartCommand on the main thread, hence volatile.
     */
    private volatile String url;
    private volatile long requestTimestamp;
    /**
     * Set by a cancel or by onDestroy; checked after the download returns to choose between a
     * cancelled and a downloaded broadcast.
     */
    private volatile boolean cancelled;
    /**
     * Listener of the current download, replaced for each request; a cancel sets its own flag so
     * the running transfer sees the stop through onProgress.
     */
    volatile DownloadProgressListener progressListener;

    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up before any intent is handled, since every broadcast method sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If the service is torn down mid-transfer, the running download is marked cancelled so
        // its listener reports the stop.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // A timestamp of 0 means the cancel carries none.
                final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                // A cancel older than the current request is ignored: one stamped 100 arriving
                // while a request stamped 200 runs does nothing; a zero on either side skips the
                // comparison.
                boolean matchesCurrentRequest = true;
                if (timestamp != 0 && requestTimestamp != 0 && timestamp < requestTimestamp) {
                    matchesCurrentRequest = false;
                }
                // A cancel without a URL stops whatever is running; otherwise its URL must be
                // non-empty and equal the current one.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(url) && matchesCurrentRequest)) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    broadcastCancelled(url, intent);
                    stopSelf();
                }
            }
        }
        // Called for every intent, so the base class still queues each one for onHandleIntent,
        // cancel intents included.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stored in fields so onStartCommand can match a later cancel against this request.
        url = intent.getStringExtra(EXTRA_FROM_URI);
        requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // When the extra is absent, an existing file is overwritten.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // Both source URL and target path are required; without them only an error broadcast is
        // sent.
        if (url == null || toPath == null) {
            broadcastError(url, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadFile = downloadFile(url, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // A cancel wins over a result: even a finished file yields a cancelled broadcast if the
        // flag was set meanwhile.
        if (cancelled) {
            broadcastCancelled(url, intent);
        } else {
            // A null file follows an IOException that already sent an error broadcast, so nothing
            // more is sent.
            if (downloadFile != null)
                broadcastDownloaded(url, downloadFile.getAbsolutePath(), intent);
        }
    }

    /**
     * Returns the target file on success or when an existing file is kept, and null after an
     * IOException. A directory path gets a name guessed from the URL, e.g. a URL ending in
     * /a/report.pdf becomes report.pdf inside that directory.
     */
    private File downloadFile(String urlString, String outputFile, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (urlString != null && outputFile != null) {
            File downloadPath = new File(outputFile);
            if (downloadPath.isDirectory()) {
                final String filename = URLUtil.guessFileName(urlString, null, null);
                if (filename == null)
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                downloadPath = new File(downloadPath, filename);
            }
            // With overwrite off, an existing file is returned untouched and no request is made.
            if (overwrite || !downloadPath.exists()) {
                // A full Wi-Fi lock keeps the radio on during the transfer; it is not
                // reference-counted, so one release frees it.
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (wifiLock != null) {
                        wifiLock.setReferenceCounted(false);
                        try {
                            // If acquiring is unsupported, the error is logged and the download
                            // goes ahead without the lock.
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException ignore) {
                            ignore.printStackTrace();
                        }
                    }
                    String filePath = "";
                    try {
                        filePath = downloadPath.getAbsolutePath();
                        broadcastDownloading(urlString, filePath, intent);
                        // A fresh listener per request holds a copy of the intent, so its progress
                        // broadcasts carry this request's extras.
                        progressListener = new DownloadProgressListener(urlString, new Intent(intent));
                        // Blocks until the transfer ends; progressListener receives the size,
                        // progress and threshold callbacks meanwhile.
                        HttpDownloader.download(urlString, downloadPath, acceptHeader,
                                unacceptableMimeTypes,
                                progressListener);
                        return downloadPath;
                    } catch (IOException e) {
                        e.printStackTrace();
                        broadcastError(urlString, e.getMessage(), intent);
                    }
                } finally {
                    // Runs on success, error and early return alike; isHeld guards the case where
                    // acquire failed.
                    if (wifiLock != null && wifiLock.isHeld())
                        wifiLock.release();
                }
            } else {
                return downloadPath;
            }
        }
        return null;
    }

    /**
     * Each broadcast method starts from the request intent's extras, then overwrites the URI and
     * adds its own fields, so the request's keys stay visible to receivers.
     */
    private void broadcastDownloaded(String uri, String path, Intent intent) {
        Intent broadcastIntent = new Intent()
                .setAction(ACTION_DOWNLOADED)
                .addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloading(String uri, String path, Intent intent) {
        Intent broadcastIntent = new Intent()
                .setAction(ACTION_DOWNLOADING)
                .addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The message comes from a string resource or an exception and may be null.
     */
    private void broadcastError(String uri, String errorMessage, Intent intent) {
        Intent broadcastIntent = new Intent()
                .setAction(ACTION_ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries no path, since a cancel can come before the target file is resolved.
     */
    private void broadcastCancelled(String uri, Intent intent) {
        Intent broadcastIntent = new Intent()
                .setAction(ACTION_CANCELLED)
                .addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Bridges HttpDownloader callbacks to progress broadcasts and carries the per-request cancel
     * flag back to the downloader.
     */
    private final class DownloadProgressListener implements HttpDownloader.DownloadCallback {

        private String url;
        private long totalBytes;
        private Intent originalIntent;
        /**
         * Set on the main thread by a cancel or onDestroy and read on the worker thread in
         * onProgress.
         */
        volatile boolean cancelled;

        DownloadProgressListener(String url, Intent originalIntent) {
            this.url = url;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long bytes) {
            totalBytes = bytes;
        }

        @Override
        public final boolean onProgress(long bytes) {
            // After a cancel no more progress broadcasts go out; the returned flag reports the
            // cancel to the caller.
            if (!cancelled)
                broadcastProgress(url, bytes, totalBytes, originalIntent);
            return cancelled;
        }

        @Override
        public final int getUpdateThreshold() {
            // Reporting step is 5% of the total but at least 2 MiB: a 100 MiB file gives 5 MiB
            // steps, a 10 MiB file gives 2 MiB, and an unset total of 0 also gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }
    }

    /**
     * Progress broadcasts also carry the total size, so receivers can derive a percentage.
     */
    private void broadcastProgress(String url, long progressBytes, long totalBytes, Intent intent) {
        Intent broadcastIntent = new Intent()
                .setAction(ACTION_PROGRESS)
                .addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, url);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
