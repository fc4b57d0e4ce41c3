/*
 * Keeps a map of audio cache entries for the active cache file and drives separate worker services
 * that load, save, download and update those entries, reacting to the local broadcasts they send
 * back. Maps are also kept in a static registry keyed by cache file name, which startSaver and
 * setCurrentFile fill before starting the saver or loader. Status changes stamp lastChangeTime and
 * a SAVED reply stamps lastSaveTime; comparing the two decides whether a save is due. Each
 * download the service starts raises activeCount and holds a foreground notification. The
 * receivers lower the count as replies arrive and, at zero, save if needed and drop the
 * notification.
 */
package com.draderen.karddailyoffical;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheManager over the active map. onBind returns a ServiceBinder built around
 * this instance, and onStartCommand accepts several of the same operations as intent actions. With
 * cacheMap null, which is the case after onDestroy, the item methods do nothing or return an empty
 * item, false or "".
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Static, so it outlives any one service instance within the process; registerCacheMap creates
     * it lazily. ConcurrentHashMap accepts no null keys or values, which is why a null map removes
     * the entry instead of being stored.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the cache file whose save is in flight, so startSaver refuses a second save of the
     * same name. The saver receiver resets it to "" when the matching reply arrives. It is null
     * until onCreate sets it to "".
     */
    private String savingFile;
    /**
     * Same role as savingFile for loads started by startLoader. requestLoad does not touch it, so
     * its merge loads are not tracked here.
     */
    private String loadingFile;
    /**
     * Name of the active cache file. It is "" until the first changeCurrentFile, and it is the
     * fallback name for SAVE_CACHE and LOAD_CACHE intents that have no FILENAME extra.
     */
    private String currentFile = "";
    /**
     * Load to start after the current save ends. A saver reply for savingFile starts it when
     * non-empty and then clears it; startLoader and a plain LOADED reply for the same name clear
     * it too.
     */
    private String pendingFile = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * hasChanges compares these two. lastChangeTime moves on every status change and on loads;
     * lastSaveTime moves only on a SAVED reply for savingFile. Example: a change at 5000 ms after
     * a save at 4000 ms makes a save due.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads started by queueDownload whose end has not yet been processed. The foreground
     * notification is held while it is above zero, and the receivers clamp it back to 0 instead of
     * letting it go negative.
     */
    private int activeCount;
    /**
     * Keys with a download in progress. It is null whenever empty, because every removal path sets
     * it to null after removing the last key, and isQueued treats null as empty.
     */
    private Set<String> queuedUrls;

    /**
     * Assigned in onCreate. Every broadcast the service sends or listens for goes through it, so
     * they stay inside this process.
     */
    LocalBroadcastManager broadcastManager;
    private AudioCacheManager.StatusListener listener;
    /**
     * Passed to each map so its delete outcomes surface as DELETED or ERROR broadcasts; the
     * failure message includes the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {

        @Override
        public final void onDeleted(String key, String path, boolean success) {
            if(success) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastError(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }

        }
    };
    /**
     * The map can take mapListener here because that field is initialised above. statusListener is
     * declared below and would still be null at this point, so onCreate attaches it instead.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(this.mapListener);
    /**
     * Each change stamps lastChangeTime, which keeps hasChanges true until the next SAVED reply.
     * It then sends STATUS_CHANGE with the status's enum name and the key, and last forwards to
     * the optional listener.
     */
    private AudioCacheManager.StatusListener statusListener = new AudioCacheManager.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.draderen.karddailyoffical.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.draderen.karddailyoffical.extra.STATUS", status.name());
            intent.putExtra("com.draderen.karddailyoffical.extra.FILE", key);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            if(AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(key, status);
            }

        }
    };

    /**
     * Null or empty names are ignored. Passing a null map unregisters the name, since the
     * ConcurrentHashMap cannot hold null. Registering again under the same name replaces the
     * earlier map.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if(filename != null && filename.length() > 0) {
            if(cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if(cacheMaps != null) {
                if(map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }

        }
    }

    /**
     * Returns null for a null or empty name, before the first registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        return filename != null && filename.length() > 0 && cacheMaps != null?cacheMaps.get(filename):null;
    }

    /**
     * Switches the active cache file. The name must not be null, because its length is read first,
     * and asking for the current name does nothing. Example with current "a" and a call with "b":
     * the map is registered under "a" and a save of "a" starts. Then setCurrentFile("b", false)
     * either adopts the map already registered under "b" or registers a fresh one and starts
     * loading "b".
     */
    public void changeCurrentFile(String filename) {
        if(filename.length() > 0) {
            if(this.cacheMap != null) {
                if(filename.equals(this.currentFile)) {
                    return;
                }

                // With no current file yet, the entries gathered so far belong to no file, so
                // merge carries them into the new one.
                if(this.currentFile == null || this.currentFile.length() <= 0) {
                    this.setCurrentFile(filename, true);
                    return;
                }

                // Registering before saving keeps the outgoing map reachable by its old name after
                // cacheMap is replaced.
                registerCacheMap(this.currentFile, this.cacheMap);
                this.saveFile(this.currentFile);
            }

            this.setCurrentFile(filename, false);
        }
    }

    /**
     * With nothing registered under the name, the current map (with merge) or an empty map is
     * registered and a load is started; the LOADED reply calls back here with merge set. A
     * registered map may have been built without listeners, so both are rebound before it becomes
     * active.
     */
    private void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);
        if(map == null) {
            // Without merge, the outgoing map stays under its old name and a fresh map is created,
            // so the new file does not inherit the old file's entries.
            if(!merge || this.cacheMap == null) {
                this.cacheMap = new AudioCacheMap(this.mapListener);
            }
            this.cacheMap.statusListener = this.statusListener;
            registerCacheMap(filename, this.cacheMap);
            this.startLoader(filename);
        } else {
            map.deleteListener = this.mapListener;
            map.statusListener = this.statusListener;
            // Merge is skipped when the registered map already is the current one, because it
            // would otherwise be merged with itself.
            if(merge && this.cacheMap != null && map != this.cacheMap) {
                map.merge(this.cacheMap);
            }
            this.cacheMap = map;
        }

        this.currentFile = filename;
    }

    /**
     * Loads another cache file in merge-and-delete mode, and the reply lands in the merge branch
     * of AudioCacheLoaderReceiver. The name must not be null. The current file and any name
     * earlier marked not found are skipped. This path bypasses startLoader, so loadingFile is left
     * alone and each repeated call starts the loader again.
     */
    public void requestLoad(String filename) {
        if(filename.length() > 0) {
            boolean notFound = false;
            if(filename.length() > 0) {
                // Uses the same preferences file and key prefix as markNotFound.
                SharedPreferences	mPrefs = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (mPrefs != null) {
                    // An unmarked name reads as false and is loaded.
                    notFound = mPrefs.getBoolean("notfound_" + filename, false);
                }
            }

            if(!notFound && !filename.equals(this.currentFile)) {
                Intent srv = new Intent(this, AudioCacheLoader.class);
                srv.putExtra("com.draderen.karddailyoffical.extra.FILENAME", filename);
                srv.putExtra("com.draderen.karddailyoffical.extra.MERGE_AND_DELETE", true);
                startService(srv);
            }

        }
    }

    /**
     * Saves the current map under currentFile only when a status change or load is newer than the
     * last confirmed save.
     */
    private void saveIfChanged() {
        if(this.hasChanges()) {
            this.startSaver(this.currentFile, this.cacheMap);
        }

    }

    /**
     * Saves without checking for changes. startSaver still drops the request when the name is
     * empty, the map is null, or a save of the same name is in flight.
     */
    private void saveFile(String filename) {
        this.startSaver(filename, this.cacheMap);
    }

    /**
     * Persists a per-name flag in the same preferences file that requestLoad reads, so later runs
     * skip that name. apply writes asynchronously. Nothing in this class clears the flag.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }

            }
        }
    }

    /**
     * Registers the map under the name before starting the saver, so getCacheMap returns it while
     * the save runs. The saver is started through ContextCompat.startForegroundService, and on API
     * 26 and later that service must call startForeground soon after it starts.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if(filename != null && filename.length() > 0 && map != null && !filename.equals(this.savingFile)) {
            Intent srv = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, map);
            srv.putExtra("com.draderen.karddailyoffical.extra.FILENAME", filename);
            this.savingFile = filename;
            ContextCompat.startForegroundService(this, srv);
        }
    }

    /**
     * Uses the same single-flight guard as startSaver, keyed on loadingFile. A pending load for
     * this name counts as served once the loader is started.
     */
    void startLoader(String filename) {
        if(filename != null && filename.length() > 0 && !filename.equals(this.loadingFile)) {
            Intent srv = new Intent(this, AudioCacheLoader.class);
            srv.putExtra("com.draderen.karddailyoffical.extra.FILENAME", filename);
            this.loadingFile = filename;
            startService(srv);
            if(filename.equals(this.pendingFile)) {
                this.pendingFile = "";
            }

        }
    }

    /**
     * These setters change the active map only; with no map they do nothing.
     */
    public void setItemStatus(String filename, CacheItem.Status status) {
        if(this.cacheMap != null) {
            this.cacheMap.setStatus(filename, status);
        }

    }

    public void setItemProgress(String filename, int progress) {
        if(this.cacheMap != null) {
            this.cacheMap.setProgress(filename, progress);
        }

    }

    public void setItemFlag(String filename, boolean downloaded) {
        if(this.cacheMap != null) {
            this.cacheMap.setDownloaded(filename, downloaded);
        }

    }

    /**
     * With no map, CacheItem.empty is returned instead.
     */
    public CacheItem getCacheItem(String filename) {
        return this.cacheMap != null?this.cacheMap.getItem(filename):CacheItem.empty();
    }

    public boolean hasItem(String filename) {
        return this.cacheMap != null?this.cacheMap.contains(filename):false;
    }

    public boolean isItemCached(String filename) {
        return this.cacheMap != null?this.cacheMap.isCached(filename):false;
    }

    public String getItemPath(String filename) {
        return this.cacheMap != null?this.cacheMap.getPath(filename):"";
    }

    /**
     * Returns true when a deletion was started or nothing needed deleting, not when the file is
     * confirmed gone. It returns false without a map, a key, network or a cached entry. A cached
     * entry whose path is null or empty also returns true with nothing changed. The real outcome
     * is reported later through the task callback.
     */
    public boolean deleteItem(String filename) {
        if(this.cacheMap != null && filename != null && filename.length() > 0 && NetworkUtil.isAvailable() && this.cacheMap.isCached(filename)) {
            String path = this.cacheMap.getPath(filename);
            if(path != null && path.length() > 0) {
                // A file that is already missing only resets the entry to not downloaded and
                // READY; no DELETED broadcast is sent for it.
                if(!new File(path).exists()) {
                    this.cacheMap.setDownloaded(filename, false);
                    this.cacheMap.setStatus(filename, CacheItem.Status.READY);
                    return true;
                }

                // On success the entry goes back to READY and DELETED is sent with the key and
                // path. On failure, ERROR carries the path inside its message.
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onComplete(boolean deleted) {
                        if(deleted) {
                            AudioCacheService.this.cacheMap.setDownloaded(filename, false);
                            AudioCacheService.this.cacheMap.setStatus(filename, CacheItem.Status.READY);
                            AudioCacheService.this.broadcastDeleted(filename, path);
                        } else {
                            AudioCacheService.this.broadcastError(filename, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }

                    }
                });
                task.execute(path);
            }

            return true;
        } else {
            return false;
        }
    }

    public boolean requestDownload(String filename) {
        return queueDownload(filename, false, false, null);
    }

    /**
     * Returns true when the key was already queued, is already cached with its file present, or a
     * download was started. Returns false for an empty key, no map or no network. The count and
     * the foreground notification are taken only when a download is started.
     */
    public boolean queueDownload(String filename, boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent) {
        // A key that is already queued returns true at once, so a second request never starts a
        // second download or raises activeCount twice.
        if(this.isQueued(filename)) {
            return true;
        } else {
            // The shared builder's text is reset to empty before the foreground notification is
            // built, which clears a file name left by an earlier progress update.
            Notification note = this.getNotificationBuilder().setContentText("").build();
            if(this.cacheMap != null && filename != null && filename.length() > 0) {
                String path;
                // Unless overwrite is set, a cached entry whose file still exists is marked READY
                // and reported with ALREADY_IN_CACHE. If the file has vanished, control falls
                // through to a fresh download.
                if(!overwrite && this.cacheMap.isCached(filename)) {
                    path = this.cacheMap.getPath(filename);
                    if((new File(path)).exists()) {
                        this.cacheMap.setStatus(filename, CacheItem.Status.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.draderen.karddailyoffical.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory("android.intent.category.DEFAULT");
                        intent.putExtra("com.draderen.karddailyoffical.extra.FROM_URI", filename);
                        intent.putExtra("com.draderen.karddailyoffical.extra.TO_PATH", path);
                        this.broadcastManager.sendBroadcast(intent);
                        return true;
                    }
                }

                if(NetworkUtil.isAvailable()) {
                    // Raised before startForeground. The receivers lower it again when a reply for
                    // a queued key arrives.
                    ++this.activeCount;
                    // Calling startForeground again while already in the foreground replaces the
                    // notification under the same id.
                    startForeground(R.id.audio_download_notification, note);
                    this.cacheMap.setStatus(filename, CacheItem.Status.QUEUED);
                    // The result of mkdirs is ignored; it returns false when the directory already
                    // exists.
                    File directory = new File(this.cacheMap.getDirectory());
                    directory.mkdirs();
                    // The generated name is stored on the entry first, and the destination is then
                    // read back through getPath, so TO_PATH is whatever the map resolves for the
                    // key.
                    path = this.cacheMap.generateFilename(filename);
                    this.cacheMap.setFilename(filename, path);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.draderen.karddailyoffical.extra.FROM_URI", filename);
                    downloadIntent.putExtra("com.draderen.karddailyoffical.extra.TO_PATH", this.cacheMap.getPath(filename));
                    downloadIntent.putExtra("com.draderen.karddailyoffical.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.draderen.karddailyoffical.extra.AUTOPLAY", autoplay);
                    // Tags the download with the cache file that is active now.
                    // FileDownloaderReceiver compares this tag with currentFile when replies
                    // arrive, to tell whether the file was switched in between.
                    downloadIntent.putExtra("com.draderen.karddailyoffical.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                    downloadIntent.putExtra("com.draderen.karddailyoffical.extra.TIMESTAMP", System.currentTimeMillis());
                    if(autoPlayIntent != null) {
                        downloadIntent.putExtra("com.draderen.karddailyoffical.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }

                    downloadIntent.putExtra("com.draderen.karddailyoffical.extra.OVERWRITE", false);
                    // text/html is the only type passed as unacceptable, and the Accept header
                    // above asks for audio.
                    ArrayList<String> mimeTypes = new ArrayList<>();
                    mimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.draderen.karddailyoffical.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                    startService(downloadIntent);
                    // Marked only after the downloader is started, so isQueued guards every later
                    // request for this key.
                    this.markQueued(filename);
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Only a QUEUED or DOWNLOADING entry gets a CANCEL request. Status, queue and count are
     * adjusted later, when the downloader's CANCELLED broadcast arrives, not here.
     */
    public void cancelDownload(String filename) {
        if(this.cacheMap != null && filename != null && filename.length() > 0) {
            CacheItem.Status status = this.cacheMap.getStatus(filename);
            if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.draderen.karddailyoffical.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.draderen.karddailyoffical.extra.FROM_URI", filename);
                intent.putExtra("com.draderen.karddailyoffical.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.draderen.karddailyoffical.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                startService(intent);
            }

        }
    }

    /**
     * The comparison is strict, so equal timestamps, including both still 0 at start, count as no
     * changes.
     */
    private boolean hasChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Built once on the "audio_cache" channel created in onCreate and then reused, so
     * queueDownload and the progress updates edit the same notification.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(this.notificationBuilder == null) {
            this.notificationBuilder = (new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache"))
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * Carries an empty FILE extra and no ERROR_MESSAGE, so receivers get no key for the failure.
     */
    void broadcastEmptyError() {
        Intent intent = new Intent();
        intent.setAction("com.draderen.karddailyoffical.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.draderen.karddailyoffical.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * This helper and those below send local broadcasts with the DEFAULT category. LOADED and
     * CANCELLED carry only the cache file name.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.draderen.karddailyoffical.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.draderen.karddailyoffical.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.draderen.karddailyoffical.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.draderen.karddailyoffical.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * DOWNLOADED and DELETED reuse the downloader's FROM_URI and TO_PATH extra names for the key
     * and the path.
     */
    void broadcastDownloaded(String filename, String path) {
        Intent intent = new Intent();
        intent.setAction("com.draderen.karddailyoffical.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.draderen.karddailyoffical.extra.FROM_URI", filename);
        intent.putExtra("com.draderen.karddailyoffical.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String filename, String path) {
        Intent intent = new Intent();
        intent.setAction("com.draderen.karddailyoffical.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.draderen.karddailyoffical.extra.FROM_URI", filename);
        intent.putExtra("com.draderen.karddailyoffical.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastError(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.draderen.karddailyoffical.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.draderen.karddailyoffical.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.draderen.karddailyoffical.extra.FILE", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * A new binder is made for every bind.
     */
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up the shared contexts, the notification channel and the four reply receivers. The null
     * guards keep each receiver to a single registration.
     */
    public void onCreate() {
        super.onCreate();
        // The application context is stored instead of the service, so these statics do not keep a
        // destroyed service alive.
        NetworkUtil.context = AudioCacheMap.context = this.getApplicationContext();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // "notification" is the value of Context.NOTIFICATION_SERVICE.
        this.notificationManager = (NotificationManager)this.getSystemService("notification");
        // Notification channels exist from API 26 on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance makes the channel silent. The settings below also hide it from the
            // lock screen and the badge and turn off lights and vibration.
            NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY instance, so the listener below is never
        // attached to that shared object.
        if(this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.mapListener);
        }

        this.cacheMap.statusListener = this.statusListener;
        if(this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.draderen.karddailyoffical.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.draderen.karddailyoffical.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.draderen.karddailyoffical.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.draderen.karddailyoffical.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.draderen.karddailyoffical.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if(this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }

        if(this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.draderen.karddailyoffical.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.draderen.karddailyoffical.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.draderen.karddailyoffical.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if(this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, filter);
                // Reset here so the first save is not compared against a stale name.
                this.savingFile = "";
            }
        }

        if(this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.draderen.karddailyoffical.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.draderen.karddailyoffical.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.draderen.karddailyoffical.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.draderen.karddailyoffical.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if(this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
                // Same reset for loads.
                this.loadingFile = "";
            }
        }

        if(this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.draderen.karddailyoffical.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.draderen.karddailyoffical.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.draderen.karddailyoffical.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if(this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }

    }

    /**
     * Returning true asks the system to call onRebind when a client binds again later.
     */
    public boolean onUnbind(Intent intent) {

        return true;
    }

    /**
     * Receivers are removed first, so later replies no longer reach this instance. A final save
     * then starts if changes are pending, and the saver still reaches the map through the
     * registry. The map is detached from this instance but stays registered, so a later instance's
     * setCurrentFile can find and adopt it by name.
     */
    public void onDestroy() {
        if(this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if(this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }

        if(this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }

        if(this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        this.saveIfChanged();
        if(this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }

        this.cacheMap = null;
        super.onDestroy();
    }

    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action. START only keeps the service started. SAVE_CACHE and LOAD_CACHE
     * default the name to currentFile, and SET_ITEM is accepted and ignored. DOWNLOAD and DELETE
     * take the key from FROM_URI. Unknown actions do nothing.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if(!action.equals("com.draderen.karddailyoffical.AudioCache.action.START")) {
            String params;
            if(action.equals("com.draderen.karddailyoffical.AudioCache.action.SAVE_CACHE")) {
                params = intent.getStringExtra("com.draderen.karddailyoffical.extra.FILENAME");
                if((params == null || params.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                    params = this.currentFile;
                }

                // Without ONLY_IF_CHANGED the save is unconditional. If the name is still empty,
                // startSaver drops it.
                boolean onlyIfChanged = intent.getBooleanExtra("com.draderen.karddailyoffical.extra.ONLY_IF_CHANGED", false);
                if(!onlyIfChanged || this.hasChanges()) {
                    this.saveFile(params);
                }
            } else if(action.equals("com.draderen.karddailyoffical.AudioCache.action.LOAD_CACHE")) {
                params = intent.getStringExtra("com.draderen.karddailyoffical.extra.FILENAME");
                if((params == null || params.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                    params = this.currentFile;
                }

                this.startLoader(params);
            } else if(!action.equals("com.draderen.karddailyoffical.AudioCache.action.SET_ITEM")) {
                if(action.equals("com.draderen.karddailyoffical.AudioCache.action.DOWNLOAD")) {
                    params = intent.getStringExtra("com.draderen.karddailyoffical.extra.FROM_URI");
                    boolean force = intent.getBooleanExtra("com.draderen.karddailyoffical.extra.OVERWRITE", false);
                    boolean autoplay = intent.getBooleanExtra("com.draderen.karddailyoffical.extra.AUTOPLAY", false);
                    // A missing AUTOPLAY_INTENT gives null, which queueDownload then does not
                    // forward.
                    PendingIntent autoPlayIntent = intent.getParcelableExtra("com.draderen.karddailyoffical.extra.AUTOPLAY_INTENT");
                    // The boolean result is dropped here, so a download refused for lack of
                    // network leaves no trace for the sender.
                    this.queueDownload(params, force, autoplay, autoPlayIntent);
                } else if(action.equals("com.draderen.karddailyoffical.AudioCache.action.DELETE")) {
                    params = intent.getStringExtra("com.draderen.karddailyoffical.extra.FROM_URI");
                    this.deleteItem(params);
                }
            }
        }

        // After the process is killed, the system does not restart the service with a null intent.
        // This matters because the code above reads the action without a null check.
        return START_NOT_STICKY;
    }

    /**
     * Created on first use; a key added twice is stored once.
     */
    private void markQueued(String filename) {
        if(this.queuedUrls == null) {
            this.queuedUrls = new ArraySet<>();
        }

        this.queuedUrls.add(filename);
    }

    boolean isQueued(String filename) {
        return this.queuedUrls != null && filename != null && this.queuedUrls.contains(filename);
    }

    /**
     * Handles replies from the updater, which FileDownloaderReceiver starts for downloads tagged
     * with a cache file other than the current one; these replies name the entry in KEY. SAVED
     * fires the autoplay intent and sends DOWNLOADED in both branches. All three actions release a
     * queue slot only for a key that is still queued.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String key;
            String path;
            boolean autoplay;
            PendingIntent autoPlayIntent;
            String action = intent.getAction();
            if("com.draderen.karddailyoffical.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.draderen.karddailyoffical.extra.KEY");
                if(key != null && key.length() > 0) {
                    path = intent.getStringExtra("com.draderen.karddailyoffical.extra.PATH");
                    autoplay = intent.getBooleanExtra("com.draderen.karddailyoffical.extra.AUTOPLAY", false);
                    if(autoplay) {
                        autoPlayIntent = intent.getParcelableExtra("com.draderen.karddailyoffical.extra.AUTOPLAY_INTENT");
                        if(autoPlayIntent != null) {
                            try {
                                // A cancelled PendingIntent only means the autoplay target is
                                // gone; the save result is still processed.
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // The key is still queued here when FileDownloaderReceiver skipped its own
                    // bookkeeping because the current map lacked the key. In that case the slot is
                    // released here instead.
                    if(AudioCacheService.this.isQueued(key)) {
                        if(AudioCacheService.this.queuedUrls != null) {
                            AudioCacheService.this.queuedUrls.remove(key);
                            if(AudioCacheService.this.queuedUrls.isEmpty()) {
                                AudioCacheService.this.queuedUrls = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(key, path);
                        --AudioCacheService.this.activeCount;
                        // Clamped to 0 so unmatched replies cannot push it negative. The last
                        // release saves pending changes and removes the notification together with
                        // the foreground state.
                        if(AudioCacheService.this.activeCount <= 0) {
                            AudioCacheService.this.activeCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else if("com.draderen.karddailyoffical.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error replies from the updater only release the slot; no AudioCache
                // broadcast is sent for them.
                key = intent.getStringExtra("com.draderen.karddailyoffical.extra.KEY");
                if(key != null && key.length() > 0 && AudioCacheService.this.isQueued(key)) {
                    if(AudioCacheService.this.queuedUrls != null) {
                        AudioCacheService.this.queuedUrls.remove(key);
                        if(AudioCacheService.this.queuedUrls.isEmpty()) {
                            AudioCacheService.this.queuedUrls = null;
                        }
                    }

                    --AudioCacheService.this.activeCount;
                    if(AudioCacheService.this.activeCount <= 0) {
                        AudioCacheService.this.activeCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if("com.draderen.karddailyoffical.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.draderen.karddailyoffical.extra.KEY");
                if(key != null && key.length() > 0 && AudioCacheService.this.isQueued(key)) {
                    if(AudioCacheService.this.queuedUrls != null) {
                        AudioCacheService.this.queuedUrls.remove(key);
                        if(AudioCacheService.this.queuedUrls.isEmpty()) {
                            AudioCacheService.this.queuedUrls = null;
                        }
                    }

                    --AudioCacheService.this.activeCount;
                    if(AudioCacheService.this.activeCount <= 0) {
                        AudioCacheService.this.activeCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }

        }
    }

    /**
     * Handles downloader broadcasts. A reply changes the current map when its AUDIO_CACHE_FILENAME
     * tag equals currentFile or when the current map already holds the key; otherwise that part is
     * skipped. A DOWNLOADED reply for another cache file is still forwarded to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String key;
            String path;
            String extra;
            String action = intent.getAction();
            String cacheFile = intent.getStringExtra("com.draderen.karddailyoffical.extra.AUDIO_CACHE_FILENAME");
            // true when the download belongs to the currently active cache file
            boolean forCurrentFile = cacheFile != null && cacheFile.equals(AudioCacheService.this.currentFile);
            if("com.draderen.karddailyoffical.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                key = intent.getStringExtra("com.draderen.karddailyoffical.extra.FROM_URI");
                // Also marks the key queued, so a later queueDownload for it returns early.
                // activeCount is not raised here.
                if(key != null && key.length() > 0 && (forCurrentFile || AudioCacheService.this.cacheMap.contains(key))) {
                    path = intent.getStringExtra("com.draderen.karddailyoffical.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                    AudioCacheService.this.markQueued(key);
                    Intent downloading = new Intent();
                    downloading.setAction("com.draderen.karddailyoffical.AudioCache.broadcast.DOWNLOADING");
                    downloading.addCategory("android.intent.category.DEFAULT");
                    downloading.putExtra("com.draderen.karddailyoffical.extra.FROM_URI", key);
                    downloading.putExtra("com.draderen.karddailyoffical.extra.TO_PATH", path);
                    AudioCacheService.this.broadcastManager.sendBroadcast(downloading);
                }
            }

            boolean autoplay;
            PendingIntent autoPlayIntent;
            // This check follows the DOWNLOADING check without else, but the actions differ, so at
            // most one of the two branches runs.
            if("com.draderen.karddailyoffical.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                key = intent.getStringExtra("com.draderen.karddailyoffical.extra.FROM_URI");
                if(key != null && key.length() > 0) {
                    if(forCurrentFile || AudioCacheService.this.cacheMap.contains(key)) {
                        path = intent.getStringExtra("com.draderen.karddailyoffical.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setDownloaded(key, true);
                        AudioCacheService.this.cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        autoplay = intent.getBooleanExtra("com.draderen.karddailyoffical.extra.AUTOPLAY", false);
                        if(autoplay) {
                            autoPlayIntent = intent.getParcelableExtra("com.draderen.karddailyoffical.extra.AUTOPLAY_INTENT");
                            if(autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before the removal below, because the removal would otherwise make
                        // isQueued false.
                        boolean wasQueued = forCurrentFile || AudioCacheService.this.isQueued(key);
                        if(AudioCacheService.this.queuedUrls != null) {
                            AudioCacheService.this.queuedUrls.remove(key);
                            if(AudioCacheService.this.queuedUrls.isEmpty()) {
                                AudioCacheService.this.queuedUrls = null;
                            }
                        }

                        // Broadcast before the count is lowered, so DOWNLOADED goes out before any
                        // final save starts.
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        if(wasQueued) {
                            --AudioCacheService.this.activeCount;
                            if(AudioCacheService.this.activeCount <= 0) {
                                AudioCacheService.this.activeCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // downloads for another cache file are written into that file by the updater
                    if(!forCurrentFile) {
                        // Example: a download queued while "a" was current finishes after a switch
                        // to "b". The tag "a" differs from currentFile, so the updater is started
                        // for "a". If the map for "b" also holds the key, the block above has
                        // already updated it as well.
                        path = intent.getStringExtra("com.draderen.karddailyoffical.extra.TO_PATH");
                        if(cacheFile != null && !cacheFile.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.draderen.karddailyoffical.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null) {
                                // Copies every extra of the downloader reply, AUTOPLAY and
                                // AUTOPLAY_INTENT included, before the three explicit extras are
                                // set.
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("com.draderen.karddailyoffical.extra.AUDIO_CACHE_FILENAME", cacheFile);
                            updaterIntent.putExtra("com.draderen.karddailyoffical.extra.KEY", key);
                            updaterIntent.putExtra("com.draderen.karddailyoffical.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if("com.draderen.karddailyoffical.FileDownloader.broadcast.PROGRESS".equals(action)) {
                key = intent.getStringExtra("com.draderen.karddailyoffical.extra.FROM_URI");
                if(key != null && key.length() > 0 && (forCurrentFile || AudioCacheService.this.cacheMap.contains(key))) {
                    // Missing byte counts read as 0.
                    long progressBytes = intent.getLongExtra("com.draderen.karddailyoffical.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.draderen.karddailyoffical.extra.TOTAL_BYTES", 0L);
                    extra = intent.getStringExtra("com.draderen.karddailyoffical.extra.TO_PATH");
                    String fileName = "";
                    if(extra != null) {
                        fileName = extra;
                        // Shows only the last path segment, so "/x/y/track.mp3" becomes
                        // "track.mp3". A path with no separator is shown whole.
                        int separator = extra.lastIndexOf('/');
                        if(separator < 0) {
                            separator = extra.lastIndexOf('\\');
                        }

                        if(separator >= 0) {
                            fileName = extra.substring(separator + 1);
                        }
                    }

                    // Byte counts are cast to int, so sizes past Integer.MAX_VALUE wrap.
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress((int)totalBytes, (int)progressBytes, false).build();
                    // Uses the same id as the startForeground call, so the foreground notification
                    // is updated in place.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if("com.draderen.karddailyoffical.FileDownloader.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.draderen.karddailyoffical.extra.FROM_URI");
                if(key != null && key.length() > 0 && (forCurrentFile || AudioCacheService.this.cacheMap.contains(key))) {
                    // Cancel and error both release the slot when the tag matches or the key is
                    // queued; cancel sends no AudioCache broadcast of its own.
                    AudioCacheService.this.cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                    if(forCurrentFile || AudioCacheService.this.isQueued(key)) {
                        if(AudioCacheService.this.queuedUrls != null) {
                            AudioCacheService.this.queuedUrls.remove(key);
                            if(AudioCacheService.this.queuedUrls.isEmpty()) {
                                AudioCacheService.this.queuedUrls = null;
                            }
                        }

                        --AudioCacheService.this.activeCount;
                        if(AudioCacheService.this.activeCount <= 0) {
                            AudioCacheService.this.activeCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if("com.draderen.karddailyoffical.FileDownloader.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.draderen.karddailyoffical.extra.FROM_URI");
                if(key != null && key.length() > 0 && (forCurrentFile || AudioCacheService.this.cacheMap.contains(key))) {
                    // Status is set before the broadcast, so STATUS_CHANGE goes out ahead of
                    // ERROR.
                    AudioCacheService.this.cacheMap.setStatus(key, CacheItem.Status.ERROR);
                    extra = intent.getStringExtra("com.draderen.karddailyoffical.extra.ERROR_MESSAGE");
                    if(extra != null && extra.length() > 0) {
                        Intent error = new Intent();
                        error.setAction("com.draderen.karddailyoffical.AudioCache.broadcast.ERROR");
                        error.addCategory("android.intent.category.DEFAULT");
                        // The key goes into the FILE extra and the downloader's message into
                        // ERROR_MESSAGE. An empty message falls back to broadcastEmptyError.
                        error.putExtra("com.draderen.karddailyoffical.extra.FILE", key);
                        error.putExtra("com.draderen.karddailyoffical.extra.ERROR_MESSAGE", extra);
                        AudioCacheService.this.broadcastManager.sendBroadcast(error);
                    } else {
                        AudioCacheService.this.broadcastEmptyError();
                    }

                    if(forCurrentFile || AudioCacheService.this.isQueued(key)) {
                        if(AudioCacheService.this.queuedUrls != null) {
                            AudioCacheService.this.queuedUrls.remove(key);
                            if(AudioCacheService.this.queuedUrls.isEmpty()) {
                                AudioCacheService.this.queuedUrls = null;
                            }
                        }

                        --AudioCacheService.this.activeCount;
                        if(AudioCacheService.this.activeCount <= 0) {
                            AudioCacheService.this.activeCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles loader replies for two kinds of load: plain loads from startLoader, and
     * merge-and-delete loads from requestLoad, which MERGE_AND_DELETE marks.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.draderen.karddailyoffical.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.draderen.karddailyoffical.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.draderen.karddailyoffical.extra.MERGE_AND_DELETE", false);
                    if(mergeAndDelete) {
                        // merge the loaded map into the current cache, then delete the loaded file
                        boolean merged = false;
                        // The current file is never merged into itself. With no map registered for
                        // the name, nothing happens and no LOADED is sent.
                        if(filename != null && filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFile)) {
                            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                            if(map != null) {
                                if(map != null) {
                                    map.deleteListener = AudioCacheService.this.mapListener;
                                    map.statusListener = AudioCacheService.this.statusListener;
                                    // merge is called on the loaded map with the current one. The
                                    // loaded map then becomes current and is registered under
                                    // currentFile.
                                    if(map != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                        map.merge(AudioCacheService.this.cacheMap);
                                    }

                                    AudioCacheService.this.cacheMap = map;
                                    AudioCacheService.registerCacheMap(AudioCacheService.this.currentFile, AudioCacheService.this.cacheMap);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The source file is deleted in the background
                                // and the outcome is ignored.
                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if(file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean deleted) {
                                        }
                                    });
                                    task.execute(path);
                                }

                                // Marked not found and dropped from the registry, so requestLoad
                                // does not pull this file in again.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if(filename != null && filename.length() > 0 && AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(filename);
                                }

                                merged = true;
                            }
                        }

                        if(merged) {
                            // Stamped so the merged map counts as unsaved and the next
                            // saveIfChanged writes it.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else if(filename.equals(AudioCacheService.this.currentFile)) {
                        AudioCacheService.this.setCurrentFile(filename, true);
                        if(filename.equals(AudioCacheService.this.pendingFile)) {
                            AudioCacheService.this.pendingFile = "";
                        }

                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            } else if("com.draderen.karddailyoffical.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.draderen.karddailyoffical.extra.FILENAME");
                // Only the tracked load produces CANCELLED; replies for other names are ignored.
                if(filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFile = "";
                }
            } else if("com.draderen.karddailyoffical.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.draderen.karddailyoffical.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.draderen.karddailyoffical.extra.MERGE_AND_DELETE", false);
                // A merge-and-delete file that cannot be found is flagged so requestLoad stops
                // asking for it. A missing plain load reports an empty error and frees the load
                // slot.
                if(mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if(filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastEmptyError();
                    AudioCacheService.this.loadingFile = "";
                }
            } else if("com.draderen.karddailyoffical.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.draderen.karddailyoffical.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.draderen.karddailyoffical.extra.MERGE_AND_DELETE", false);
                // Merge-and-delete errors are ignored and not flagged, so requestLoad may try that
                // file again.
                if(!mergeAndDelete && filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastEmptyError();
                    AudioCacheService.this.loadingFile = "";
                }
            }

        }
    }

    /**
     * Acts only on replies for savingFile. SAVED stamps lastSaveTime, so hasChanges stays false
     * until the next status change. Every outcome clears savingFile and then starts any pending
     * load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.draderen.karddailyoffical.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.draderen.karddailyoffical.extra.FILENAME");
                if(filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    Intent saved = new Intent();
                    saved.setAction("com.draderen.karddailyoffical.AudioCache.broadcast.SAVED");
                    saved.addCategory("android.intent.category.DEFAULT");
                    saved.putExtra("com.draderen.karddailyoffical.extra.FILENAME", filename);
                    AudioCacheService.this.broadcastManager.sendBroadcast(saved);
                    AudioCacheService.this.savingFile = "";
                    // The pending load starts only after the save slot is released.
                    if(AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            } else if("com.draderen.karddailyoffical.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.draderen.karddailyoffical.extra.FILENAME");
                if(filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFile = "";
                    if(AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            } else if("com.draderen.karddailyoffical.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.draderen.karddailyoffical.extra.FILENAME");
                if(filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastEmptyError();
                    AudioCacheService.this.savingFile = "";
                    if(AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            }

        }
    }
}
