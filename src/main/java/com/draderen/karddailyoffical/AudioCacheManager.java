/*
 * Declares the operations a bound client uses on the audio cache: choosing and loading the current
 * cache file, and reading or changing one entry's status, progress and flag. It also covers
 * deleting, downloading or queueing a URL's file, and checking whether it is cached.
 * StatusListener receives each entry's key with its new status.
 */
package com.draderen.karddailyoffical;

import android.app.PendingIntent;

/**
 * The API that AudioCacheService hands to its bound clients through a ServiceBinder.
 */
public interface AudioCacheManager {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void changeCurrentFile(String filename);

    void requestLoad(String filename);

    void setItemStatus(String filename, CacheItem.Status status);

    void setItemProgress(String filename, int progress);

    void setItemFlag(String filename, boolean isFlag);

    CacheItem getCacheItem(String filename);

    boolean hasItem(String filename);

    boolean isItemCached(String filename);

    String getItemPath(String filename);

    boolean deleteItem(String filename);

    boolean requestDownload(String filename);

    boolean queueDownload(String filename, boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent);

    void cancelDownload(String filename);
}
