/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast that carries the path, the playlist id or the
 * status. The last loaded or expanded playlist lives in a static field, so EXPAND and SAVE work on
 * whatever LOAD, an earlier EXPAND or setCurrentPlaylist left there. Every status change is also
 * written to SharedPreferences, which lets the static readStatus helpers answer from any context
 * without a service instance. A CANCEL intent is handled in onStartCommand on the main thread,
 * where it sets volatile flags that the worker checks after loading or expanding.
 */
package com.draderen.karddailyoffical;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio471013_PlaylistManager extends IntentService {

    /**
     * IntentService uses this name for its worker thread.
     */
    private static final String TAG = Audio471013_PlaylistManager.class.getSimpleName();
    /**
     * Holds a single key, PREF_STATUS, which stores a PlaylistStatus name.
     */
    private static final String PREFERENCES_NAME = "com.sampledev.karddailyoffical.Audio471013.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Intents handled here use this prefix plus LOAD, EXPAND, SAVE or CANCEL, while the broadcast
     * actions below use a ".broadcast." prefix.
     */
    private static final String ACTION_PREFIX = "com.sampledev.karddailyoffical.Audio471013.PlaylistManager.action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    static final String ACTION_PLAYLIST_LOADED = "com.sampledev.karddailyoffical.Audio471013.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = "com.sampledev.karddailyoffical.Audio471013.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.sampledev.karddailyoffical.Audio471013.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.sampledev.karddailyoffical.Audio471013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = "com.sampledev.karddailyoffical.Audio471013.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_PLAYLIST_ID = "com.sampledev.karddailyoffical.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILE_PATH = "com.sampledev.karddailyoffical.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.sampledev.karddailyoffical.PlaylistManager.extra.STATUS";
    /**
     * Read as a long for ACTION_LOAD; a value of zero or less turns off the age check in
     * loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.sampledev.karddailyoffical.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * These four resource ids name string arrays that ACTION_EXPAND hands to the expander, and
     * each one defaults to 0 when absent.
     */
    static final String EXTRA_FILES_RES_ID = "com.sampledev.karddailyoffical.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.sampledev.karddailyoffical.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampledev.karddailyoffical.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampledev.karddailyoffical.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampledev.karddailyoffical.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread so
     * that work in progress can be cancelled, which is why these fields are volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set to true by a CANCEL intent; this class never sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast
     * report it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;
    /**
     * Being static, it outlives each service instance. LOAD and EXPAND replace it, EXPAND and SAVE
     * read it, and a null value makes EXPAND or SAVE end in an error status.
     */
    private static Playlist currentPlaylist;

    /**
     * A max age of 0 makes loadPlaylist accept any stored timestamp, so this intent never yields
     * STALE; an intent without the extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String path) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio471013_PlaylistManager.class);

        intent.putExtra(EXTRA_FILE_PATH, path);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the stored
     * timestamp is recent enough, in which case it sets FRESH and notifies AudioService. Otherwise
     * it returns null and leaves the status as STALE, NOT_FOUND or ERROR_LOADING, or unchanged
     * after a cancellation.
     */
    private Playlist loadPlaylist(String path, long maxAgeMillis) {
        boolean isValidPlaylist = false;
        Playlist playlist = null;

        // Stored in the field before loading starts so that a CANCEL or onDestroy on the main
        // thread can mark this same loader as cancelled.
        this.playlistLoader = new Playlist.PlaylistLoader();

        if (this.playlistLoader != null) {
            try {
                long now;
                long ageMillis;

                // The time is taken before load, so the age is measured from the start of the
                // load.
                now = System.currentTimeMillis();
                this.playlistLoader.load(this, path);

                // Cancellation returns null and leaves the status as the caller set it; a failure
                // sets ERROR_LOADING.
                if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.hasFailed())) {
                    ageMillis = now - this.playlistLoader.timestamp;
                    // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
                    // ageMillis is 90000000 and exceeds the limit, giving STALE. A timestamp later
                    // than now gives a negative age, which is also STALE unless maxAgeMillis is 0
                    // or less.
                    isValidPlaylist = (maxAgeMillis <= 0L) || ((ageMillis >= 0L) && (ageMillis <= maxAgeMillis));

                    if (isValidPlaylist) {
                        // get the playlist
                        playlist = this.playlistLoader.getPlaylist(this);

                        // set the status
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh playlist reaches AudioService; a stale one is neither
                        // returned nor passed on.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else {
                    if (this.playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    playlist = null;
                }

            } catch (FileNotFoundException fne) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // for a missing file to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } else {
            playlist = null;
        }

        return playlist;
    }

    /**
     * Retrieve the current status of this manager from SharedPreferences.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Starts at UNKNOWN, so a missing preference file or key reads as UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sp = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (null != sp) {
            if (sp.contains(PREF_STATUS)) {
                // The stored string is a name written by setStatus, which valueOf maps back to the
                // enum.
                status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getActionPrefix() {
        // This string is a prefix of both the action names and the broadcast names, so a receiver
        // can match either kind by testing it.
        return "com.sampledev.karddailyoffical.Audio471013.PlaylistManager.";
    }

    /**
     * Lets other code set the playlist that EXPAND and SAVE work on without running a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio471013_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty path, or an IOException from the loader all end in
     * ERROR_SAVING plus an error broadcast carrying the path. Success ends in SAVED and a
     * PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String path) {
        boolean isSaved = false;
        boolean error = false;

        if (playlist != null) {
            if ((path != null) && (!"".equals(path))) {
                setStatus(PlaylistStatus.SAVING);
                // Replacing the loader field with a saving loader means onDestroy, which skips
                // loader cancellation while the status is SAVING, leaves this save running.
                this.playlistLoader = new Playlist.PlaylistLoader(playlist);

                if (this.playlistLoader != null) {
                    try {
                        this.playlistLoader.save(this, path);

                        isSaved = true;
                        error = false;

                    } catch (IOException e) {
                        error = true;
                        e.printStackTrace();
                    }
                } else {
                    return;
                }

                if (isSaved) {

                    // set the status
                    setStatus(PlaylistStatus.SAVED);

                    // send an Intent for udpate
                    final Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILE_PATH, path);

                    broadcastManager.sendBroadcast(intent);
                } else {
                    error = true;

                }
            } else {
                error = true;
            }
        } else {
            error = true;
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(path, null);

        }
    }

    /**
     * The field is updated first because broadcastError reads it. commit() writes synchronously,
     * so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        final SharedPreferences sp = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Callers must set the status before calling this, because the extra reports this.status. The
     * path and id extras are added only when non-null, so receivers must allow either to be
     * absent.
     */
    private void broadcastError(String path, String playlistId) {
        final android.content.Intent intent = new android.content.Intent();

        intent.setAction(ACTION_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (path != null) {
            intent.putExtra(EXTRA_FILE_PATH, path);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    public Audio471013_PlaylistManager() {
        super(TAG);
    }

    /**
     * Read by receivers of PLAYLIST_LOADED or PLAYLIST_EXPANDED, which is why those branches
     * assign the field before broadcasting.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Check if the manager is expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These checks read the persisted status rather than a running instance, so they report
        // the last status written even after the service has stopped.
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because a service has its Context only from onCreate on; every broadcast in
        // this class goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is the one doing the save, so it is left running;
        // a pending or running expander is cancelled in every case.
        if (this.status != PlaylistStatus.SAVING) {
            if ((this.playlistLoader != null) && ((this.playlistLoader.isPending()) || (this.playlistLoader.isRunning()))) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning()))) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // ACTION_LOAD
            if (ACTION_LOAD.equals(action)) {

                // set the status
                setStatus(PlaylistStatus.LOADING);

                // load the playlist
                final String path = intent.getStringExtra(EXTRA_FILE_PATH);
                // 86400000 ms is one day (24 × 60 × 60 × 1000) and applies only when the intent
                // lacks the extra; createLoadIntent always sets 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty path fails before any loader is created and reports
                // ERROR_LOADING with that path in the broadcast.
                if ((path == null) || ("".equals(path))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(path, null);
                    return;
                }

                // Cancellation is checked after loading returns, through the flag or either
                // worker's cancelled state, and it overrides whatever status loadPlaylist set.
                Playlist playlist = loadPlaylist(path, maxAgeMillisecs);

                // if loading was cancelled, report it
                if ((cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))) {

                    // set the status
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    // send an Intent for udpate
                    broadcastError(path, null);
                } else {
                    if (null == playlist) {

                        // send an Intent for udpate
                        final android.content.Intent bintent = new android.content.Intent();
                        bintent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        bintent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                        // Here status is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        bintent.putExtra(EXTRA_STATUS, status.name());
                        bintent.putExtra(EXTRA_FILE_PATH, path);

                        broadcastManager.sendBroadcast(bintent);
                    } else {
                        // send an Intent for udpate
                        if (null != playlist) {
                            final Intent bintent = new Intent();
                            bintent.setAction(ACTION_PLAYLIST_LOADED);
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Assigned before sending so that a receiver calling
                            // getCurrentPlaylist sees this playlist.
                            Audio471013_PlaylistManager.currentPlaylist = playlist;
                            bintent.putExtra(EXTRA_FILE_PATH, path);
                            bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(bintent);
                        }
                    }
                }
            } else {
                // ACTION_EXPAND
                if (ACTION_EXPAND.equals(action)) {

                    // set the status
                    setStatus(PlaylistStatus.EXPANDING);

                    // get the current playlist
                    final Playlist theCurrentPlaylist = Audio471013_PlaylistManager.currentPlaylist;

                    if (null != theCurrentPlaylist) {
                        // The id is captured before expansion so that error broadcasts can name
                        // the playlist even when no expanded one is built.
                        final String playlistId = theCurrentPlaylist.id;
                        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        final String path = intent.getStringExtra(EXTRA_FILE_PATH);
                        // A null path passes this check; if saving then runs, savePlaylist rejects
                        // the null path with ERROR_SAVING.
                        final boolean saveAfterExpanding = (!"".equals(path))
                                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        Playlist playlist = null;

                        // A CANCEL received before this point skips expansion entirely, and the
                        // later !cancelled test keeps a second error broadcast from being sent.
                        if (this.cancelled) {
                            // set the status
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                            // send an Intent for udpate
                            broadcastError(null, theCurrentPlaylist.id);
                        } else if (theCurrentPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // Held in the field so that CANCEL or onDestroy can cancel it
                                // while expand runs on this thread.
                                this.playlistExpander = new Playlist.PlaylistExpander(theCurrentPlaylist.id, theCurrentPlaylist.title);

                                if (this.playlistExpander != null) {
                                    // load the arrays containing the information about the files
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // update attributes
                                    final Playlist.PlaylistExpander expander = this.playlistExpander;
                                    expander.description = theCurrentPlaylist.description;
                                    expander.category = theCurrentPlaylist.category;
                                    expander.author = theCurrentPlaylist.author;
                                    expander.artwork = theCurrentPlaylist.artwork;

                                    // expand the playlist
                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }

                        // A cancel during expansion ends the request here, so neither EXPANDED nor
                        // a save happens.
                        if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
                            // set the status
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                            // send an Intent for udpate
                            broadcastError(null, playlistId);

                            return;
                        }

                        if (playlist != null) {
                            // set the status
                            setStatus(PlaylistStatus.EXPANDED);

                            // update the storage
                            AudioService.onPlaylistExpanded(playlist);

                            // send an Intent for update
                            if (playlist != null) {
                                final Intent myIntent = new Intent();
                                myIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio471013_PlaylistManager.currentPlaylist = playlist;
                                myIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(myIntent);
                            }
                            // Saving runs after the EXPANDED broadcast, so the persisted status
                            // moves on to SAVING and ends as SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, path);
                            }
                        } else if (!this.cancelled) {
                            // set the status
                            setStatus(PlaylistStatus.ERROR_EXPANDING);

                            // send an Intent for udpate
                            broadcastError(null, playlistId);
                        }
                    } else {
                        // the playlist hasn't been loaded
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Neither a path nor an id is added, since there is no playlist to name.
                        broadcastError(null, null);
                    }
                } else {

                    // ACTION_SAVE
                    if (ACTION_SAVE.equals(action)) {

                        // set the status
                        setStatus(PlaylistStatus.SAVING);

                        // get the parameters
                        final Playlist thePlaylist = Audio471013_PlaylistManager.currentPlaylist;
                        // SAVE writes whatever currentPlaylist holds; if it is null, savePlaylist
                        // reports ERROR_SAVING.
                        final String path = intent.getStringExtra(EXTRA_FILE_PATH);

                        savePlaylist(thePlaylist, path);

                    } else {
                        // ACTION_CANCEL is handled in onStartCommand
                        if (ACTION_CANCEL.equals(action)) {
                        }
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Runs on the main thread for each start, before the intent is queued, so CANCEL takes
        // effect while a LOAD or EXPAND is still running on the worker.
        if ((intent != null) &&
                (ACTION_CANCEL.equals(intent.getAction()))) {

            this.cancelled = true;

            // load interrupted
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }

            // stopSelf ends the service, and onDestroy then cancels any pending or running worker
            // again.
            this.stopSelf();
        }

        // Every intent, including CANCEL, is still passed to IntentService, and onHandleIntent
        // does nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

}
