package com.draderen.karddailyoffical;

/**
 * One entry of an AudioCacheMap: the state of a URL's download and the name of its file.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    public int progress;
    public boolean downloaded;
    public String filename = "";

    /** A fresh entry for a key that is not in the map. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
