package com.draderen.karddailyoffical;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME, registers the map under that name with
 * AudioCacheService and broadcasts LOADED; FILE_NOT_FOUND, CANCELLED or ERROR otherwise. The reply
 * carries the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public static final String ACTION_LOADED = "com.draderen.karddailyoffical.AudioCacheLoader.broadcast.LOADED";
    public static final String ACTION_FILE_NOT_FOUND = "com.draderen.karddailyoffical.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String ACTION_CANCELLED = "com.draderen.karddailyoffical.AudioCacheLoader.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.draderen.karddailyoffical.AudioCacheLoader.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.draderen.karddailyoffical.extra.FILENAME";

    /** Set when the service is stopped while a load is running; the load is then not registered. */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, filename);
            if (cancelled) {
                action = ACTION_CANCELLED;
            } else {
                AudioCacheService.registerCacheMap(filename, map);
                action = ACTION_LOADED;
            }
        } catch (FileNotFoundException e) {
            action = ACTION_FILE_NOT_FOUND;
        } catch (IOException e) {
            action = ACTION_ERROR;
        }
        Intent reply = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
