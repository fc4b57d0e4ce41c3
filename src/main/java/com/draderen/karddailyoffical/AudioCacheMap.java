package com.draderen.karddailyoffical;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cached downloads of one cache file, keyed by URL. Saved in the app's private files as plain
 * text, one entry a line: key, status, progress, downloaded flag and file name, tab-separated.
 * Safe for use from the main thread and the loader, saver and updater threads.
 */
public class AudioCacheMap {

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** The application context; AudioCacheService sets it in onCreate. */
    static Context context;

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    public AudioCacheManager.StatusListener statusListener;
    public DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** The folder that downloads go to, inside the app's private files. */
    public String getDirectory() {
        return new File(context.getFilesDir(), "audio").getAbsolutePath();
    }

    /** A new, unique file name for the key's download, with the URL's extension if it has one. */
    public String generateFilename(String key) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        return UUID.randomUUID() + (extension.length() > 0 ? "." + extension : "");
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setFilename(String key, String filename) {
        item(key).filename = filename;
    }

    /** The download's path, or "" when the key has no file name. */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null && item.filename.length() > 0 ? new File(getDirectory(), item.filename).getAbsolutePath() : "";
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        AudioCacheManager.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    /** Adds the other map's entries; an entry of the other map replaces one under the same key. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(entries);
        }
    }

    /** Reads the named file of the app's private files; FileNotFoundException when it is missing. */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\t", -1);
                if (fields.length != 5) {
                    throw new IOException("Bad cache entry in " + filename + ": " + line);
                }
                CacheItem item = map.item(fields[0]);
                try {
                    item.status = CacheItem.Status.valueOf(fields[1]);
                    item.progress = Integer.parseInt(fields[2]);
                } catch (IllegalArgumentException e) {
                    throw new IOException("Bad cache entry in " + filename + ": " + line, e);
                }
                item.downloaded = Boolean.parseBoolean(fields[3]);
                item.filename = fields[4];
            }
        } finally {
            reader.close();
        }
        return map;
    }

    /** Writes the entries to the named file of the app's private files. */
    public synchronized void save(Context context, String filename) throws IOException {
        Writer writer = new BufferedWriter(new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8"));
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.status.name() + "\t" + item.progress + "\t"
                        + item.downloaded + "\t" + item.filename + "\n");
            }
        } finally {
            writer.close();
        }
    }
}
