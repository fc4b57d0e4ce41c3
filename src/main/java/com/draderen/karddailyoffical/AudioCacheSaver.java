/*
 * Saves the AudioCacheMap that AudioCacheService has registered under a file name, on the
 * IntentService worker thread, and reports the outcome through LocalBroadcastManager. onCreate
 * promotes the service to the foreground. onDestroy raises the cancelled flag, and onHandleIntent
 * checks that flag before writing, so a request handled after the stop only reports CANCELLED.
 */
package com.draderen.karddailyoffical;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file and broadcasts
 * SAVED; CANCELLED or ERROR (also when no map is registered) otherwise, each with FILENAME.
 * Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public static final String ACTION_SAVED = "com.draderen.karddailyoffical.AudioCacheSaver.broadcast.SAVED";
    public static final String ACTION_CANCELLED = "com.draderen.karddailyoffical.AudioCacheSaver.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.draderen.karddailyoffical.AudioCacheSaver.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.draderen.karddailyoffical.extra.FILENAME";
    private static final int NOTIFICATION_ID = 2;

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel is the one AudioCacheService creates.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The map is looked up before the cancel check. A null map matches neither branch, so the
        // action stays ERROR and nothing is written.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action = ACTION_ERROR;
        // Cancellation is checked only once, before the write; a save that has already begun runs
        // to its end.
        if (cancelled) {
            action = ACTION_CANCELLED;
        } else if (map != null) {
            try {
                map.save(this, filename);
                action = ACTION_SAVED;
            } catch (IOException e) {
                action = ACTION_ERROR;
            }
        }
        // The reply carries only FILENAME, unlike AudioCacheLoader and AudioCacheUpdater, which
        // copy back every extra of the request.
        Intent reply = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
