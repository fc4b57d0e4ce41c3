/*
 * Marks one URL as downloaded in a cache file and writes that file back, on the IntentService
 * worker thread. onCreate promotes the service to the foreground, and onDestroy raises the
 * cancelled flag. onHandleIntent finds the map, checks the flag, updates the entry, saves, and
 * broadcasts the outcome with the request's own extras.
 */
package com.draderen.karddailyoffical;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file, else a new map) and saves that file. Broadcasts SAVED, CANCELLED
 * or ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public static final String ACTION_SET_DOWNLOADED = "com.draderen.karddailyoffical.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String ACTION_SAVED = "com.draderen.karddailyoffical.AudioCacheUpdater.broadcast.SAVED";
    public static final String ACTION_CANCELLED = "com.draderen.karddailyoffical.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.draderen.karddailyoffical.AudioCacheUpdater.broadcast.ERROR";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.draderen.karddailyoffical.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.draderen.karddailyoffical.extra.KEY";
    public static final String EXTRA_PATH = "com.draderen.karddailyoffical.extra.PATH";
    private static final int NOTIFICATION_ID = 3;

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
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
        // An intent with any other action is dropped without a broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String action;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // The registered map comes first, so its holders see the change. If there is none, the
            // saved file is read, and a missing file starts an empty map. Any other IOException
            // from the load ends in ERROR.
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // The flag is checked after loading but before any change, so a cancelled request
            // leaves both the map and the file untouched.
            if (cancelled) {
                action = ACTION_CANCELLED;
            } else {
                // Only the last path segment is kept. AudioCacheMap.getPath rebuilds the path
                // under getDirectory, so it names the same file only when PATH lies in that
                // folder. For example, ".../audio/x.mp3" is stored as "x.mp3".
                map.setFilename(key, new File(path).getName());
                map.setDownloaded(key, true);
                // The status is set last, so a StatusListener told DOWNLOADED already finds the
                // file name and the flag in place.
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                // If the write fails, the action becomes ERROR, but a registered map keeps the
                // change in memory.
                map.save(this, filename);
                action = ACTION_SAVED;
            }
        } catch (IOException e) {
            action = ACTION_ERROR;
        }
        // putExtras copies every extra of the request, so receivers get KEY, PATH and the autoplay
        // extras back.
        Intent reply = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
