/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. A LOAD reads a stored playlist, checks its
 * age and makes it the process-wide current playlist. An EXPAND builds a fuller playlist from four
 * string-array resources around the current one and can then save it, while a SAVE writes the
 * current playlist to a file. Each step records a PlaylistStatus both in a volatile field and in
 * shared preferences, so other components can poll it through the static readers. A CANCEL intent
 * is caught in onStartCommand on the main thread, where it flags the running loader or expander
 * and stops the service.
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

public class Audio472459_PlaylistManager extends IntentService {
  /**
   * Extras read by onHandleIntent; the filename also travels in the loaded, saved, not-loaded and
   * error broadcasts.
   */
  final static String FILENAME_EXTRA = "com.example.karddailyoffical.PlaylistManager.extra.FILENAME";
  final static String FILES_RESID_EXTRA =
      "com.example.karddailyoffical.PlaylistManager.extra.FILES_RES_ID";
  final static String TITLES_RESID_EXTRA =
      "com.example.karddailyoffical.PlaylistManager.extra.TITLES_RES_ID";
  final static String DESCRIPTIONS_RESID_EXTRA =
      "com.example.karddailyoffical.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  final static String TRACK_TYPES_RESID_EXTRA =
      "com.example.karddailyoffical.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  final static String SAVE_AFTER_EXPANDING_EXTRA =
      "com.example.karddailyoffical.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Maximum playlist age for LOAD: when absent it is one day (86400000), and zero or less accepts
   * a playlist of any age.
   */
  final static String MAX_AGE_MILLISECS_EXTRA =
      "com.example.karddailyoffical.PlaylistManager.extra.MAX_AGE_MILLISECS";

  private final static String ACTION_PREFIX =
      "com.example.karddailyoffical.Audio472459.PlaylistManager.";

  final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  /**
   * Every broadcast goes through LocalBroadcastManager, so only receivers in this app process get
   * it, and each carries CATEGORY_DEFAULT.
   */
  final static String BROADCAST_PLAYLIST_LOADED =
      ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  final static String BROADCAST_PLAYLIST_NOT_LOADED =
      ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  final static String BROADCAST_PLAYLIST_EXPANDED =
      ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  final static String BROADCAST_PLAYLIST_SAVED =
      ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private final static String BROADCAST_ERROR =
      ACTION_PREFIX + "broadcast.ERROR";

  /**
   * Preferences file holding the last status under the STATUS key, written by setStatus and read
   * by readStatus.
   */
  final static String SHARED_PREFS_NAME =
      "com.example.karddailyoffical.Audio472459.PlaylistManager";
  private final static String STATUS = "STATUS";

  private final static String PLAYLIST_ID_EXTRA =
      "com.example.karddailyoffical.PlaylistManager.extra.PLAYLIST_ID";

  private final static String STATUS_EXTRA =
      "com.example.karddailyoffical.PlaylistManager.extra.STATUS";
  /**
   * Volatile because onHandleIntent runs on the worker thread while onStartCommand and onDestroy
   * read it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * The current loader or expander is kept here so the main thread can cancel it; each new load or
   * save replaces the loader.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Shared by every instance in the process: LOAD and EXPAND replace it, while EXPAND and SAVE
   * read it.
   */
  private static Playlist currentPlaylist = null;

  private LocalBroadcastManager broadcaster;

  /**
   * commit() writes synchronously, so a readStatus call made right afterwards sees the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs =
        getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(STATUS, status.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(String playlistFilename, String playlistId) {
    Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Receivers tell failures apart by this status name, for example ERROR_SAVING or
    // CANCELLED_LOADING.
    errorIntent.putExtra(STATUS_EXTRA, status.name());
    if (playlistFilename != null) {
      errorIntent.putExtra(FILENAME_EXTRA, playlistFilename);
    }
    if (playlistId != null) {
      errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
    }
    broadcaster.sendBroadcast(errorIntent);
  }

  /**
   * Returns null when the file is not found, is stale, fails to read or is cancelled; the status
   * records which. The age is measured from before load(). With a max age of 86400000 (one day), a
   * file stamped 25 hours ago has an age of 90000000 and is STALE. A timestamp in the future gives
   * a negative age and is also rejected.
   */
  private Playlist loadPlaylist(
      String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    // Stored in the field before load() so that onStartCommand or onDestroy can cancel it
    // mid-load.
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        long currentTimeMillis = System.currentTimeMillis();
        loader.load(this, filename);
        // A cancelled load returns null and leaves the status at LOADING as the caller set it;
        // onHandleIntent then reports the cancellation.
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long age = currentTimeMillis - loader.timestamp;
          // A non-positive max age accepts a playlist of any age.
          if (maxAgeMillisecs <= 0 ||
              (age >= 0 && age <= maxAgeMillisecs)) {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent stores the playlist as current and
            // broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist or a null or empty filename skips saving and falls through to ERROR_SAVING
    // plus an error broadcast.
    if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent savedIntent = new Intent();
          savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra(FILENAME_EXTRA, filename);
          broadcaster.sendBroadcast(savedIntent);
          // Returning here keeps the error tail below for the failure paths only.
          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Works from any ContextWrapper, so activities can poll the worker's progress; with no stored
   * status it returns UNKNOWN.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(
        SHARED_PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(STATUS)) {
        result = PlaylistStatus.valueOf(
            prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return result;
  }

  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus current = readStatus(contextWrapper);
    return (current == PlaylistStatus.LOADING
        || current == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts here just as it does in isLoading, so both checks are true during an expand.
   */
  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus current = readStatus(contextWrapper);
    return (current == PlaylistStatus.SAVING
        || current == PlaylistStatus.EXPANDING);
  }

  public Audio472459_PlaylistManager() {
    super("Audio472459_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A running save is left alone; otherwise a pending or running load is marked cancelled, while
    // an expander is cancelled whatever the status.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if (loader.isRunning() || loader.isPending()) {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
      }
    }
    if (expander != null) {
      if (expander.isRunning() || expander.isPending()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Set only when a load finishes uncancelled with no playlist; the broadcast itself goes out
    // after the action branches.
    boolean playlistNotLoadedBroadcast = false;
    String playlistFilename = null;

    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        playlistFilename = intent.getStringExtra(FILENAME_EXTRA);
        // Without the extra, a playlist older than one day counts as stale; createLoadIntent
        // passes 0 so that any age is accepted.
        long maxAgeMillisecs = intent.getLongExtra(
            MAX_AGE_MILLISECS_EXTRA,
            86400000L);
        if (playlistFilename == null || "".equals(playlistFilename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistFilename, null);
        } else {
          Playlist playlist =
              loadPlaylist(playlistFilename, maxAgeMillisecs);

          // The service-wide flag from a CANCEL intent is checked first, then the loader's and the
          // expander's own cancel states.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(playlistFilename, null);
          } else {
            if (loader == null || !loader.isCancelled()) {
              if (expander == null || !expander.isCancelled()) {
                if (playlist == null) {
                  // Null here means NOT_FOUND, STALE or ERROR_LOADING; a stale file, for example,
                  // yields a not-loaded broadcast whose status extra is STALE.
                  playlistNotLoadedBroadcast = true;
                } else {
                  if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist becomes current before the broadcast, so receivers that call
                    // getCurrentPlaylist see it.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(FILENAME_EXTRA, playlistFilename);
                    loadedIntent.putExtra(
                        PLAYLIST_ID_EXTRA, playlist.id);
                    broadcaster.sendBroadcast(loadedIntent);
                  }
                }
              } else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFilename, null);
              }
            } else {
              setStatus(PlaylistStatus.CANCELLED_LOADING);
              broadcastError(playlistFilename, null);
            }
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        // Expansion needs a current playlist from an earlier LOAD or setCurrentPlaylist;
        // playlistFilename is still null here, so the error carries no filename.
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(playlistFilename, null);
        } else {
          final String playlistId = playlist.id;
          final Playlist sourcePlaylist = playlist;
          int filesResId = intent.getIntExtra(FILES_RESID_EXTRA, 0);
          int titlesResId = intent.getIntExtra(TITLES_RESID_EXTRA, 0);
          int descriptionsResId =
              intent.getIntExtra(DESCRIPTIONS_RESID_EXTRA, 0);
          int trackTypesResId =
              intent.getIntExtra(TRACK_TYPES_RESID_EXTRA, 0);
          playlistFilename = intent.getStringExtra(FILENAME_EXTRA);
          // A null filename passes this test; savePlaylist then rejects it and reports
          // ERROR_SAVING.
          boolean saveAfterExpanding =
              intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false) &&
              !"".equals(playlistFilename);

          // Clearing playlist makes the later branches skip the success path and, through the
          // !cancelled test, the ERROR_EXPANDING report.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError((String) null, playlist.id);
            playlist = null;
          } else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // Stored in the field so that a cancel can reach it while expand runs.
              expander = new Playlist.PlaylistExpander(
                  playlist.id, playlist.title);
              if (expander != null) {
                // The four arrays come from the resource ids in the extras and are passed to
                // expand in this order.
                String[] files =
                    resources.getStringArray(filesResId);
                String[] titles =
                    resources.getStringArray(titlesResId);
                String[] descriptions =
                    resources.getStringArray(descriptionsResId);
                String[] trackTypes =
                    resources.getStringArray(trackTypesResId);
                // Metadata the arrays don't carry is copied from the source playlist.
                expander.description = playlist.description;
                expander.category = playlist.category;
                expander.author = playlist.author;
                expander.artwork = playlist.artwork;
                playlist =
                    expander.expand(
                        files, titles, descriptions, trackTypes).build();
              } else {
                playlist = null;
              }
            } else {
              playlist = null;
            }
          }

          // Cancellation is checked after build(), because a cancel may arrive during expand;
          // it wins over a finished result.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError((String) null, playlistId);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the expanded playlist, which also becomes currentPlaylist.
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null) {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              expandedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
              broadcaster.sendBroadcast(expandedIntent);
            }
            // The save runs after the expanded broadcast, so the status moves from EXPANDED to
            // SAVING, then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(playlist, playlistFilename);
            }
          } else if (!cancelled) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError((String) null, playlistId);
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        // A null currentPlaylist or a missing filename ends as ERROR_SAVING with an error
        // broadcast.
        setStatus(PlaylistStatus.SAVING);
        playlistFilename = intent.getStringExtra(FILENAME_EXTRA);
        savePlaylist(currentPlaylist, playlistFilename);
      } else if (ACTION_CANCEL.equals(action)) {
        // handled in onStartCommand
      }

      if (playlistNotLoadedBroadcast) {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status left by loadPlaylist, so receivers know why nothing loaded.
        notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
        notLoadedIntent.putExtra(FILENAME_EXTRA, playlistFilename);
        broadcaster.sendBroadcast(notLoadedIntent);
      }
    }
  }

  /**
   * Set only by a CANCEL intent and never cleared in this class, so it affects every later LOAD or
   * EXPAND that this instance handles.
   */
  private volatile boolean cancelled = false;

  @Override
  public int onStartCommand(Intent intent,
      int flags, int startId) {

    if (intent != null) {
      final String action = intent.getAction();
      // onStartCommand runs on the main thread before super queues the intent, so a cancel reaches
      // work already running on the worker thread instead of waiting behind it; the queued CANCEL
      // then does nothing in onHandleIntent.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * A max age of 0 turns off the freshness check, so a playlist of any age loads.
   */
  static Intent createLoadIntent(Context context, String filename) {
    final Intent loadIntent = new Intent(Audio472459_PlaylistManager.ACTION_LOAD, null,
        context, Audio472459_PlaylistManager.class);
    loadIntent.putExtra(Audio472459_PlaylistManager.FILENAME_EXTRA, filename);
    loadIntent.putExtra(Audio472459_PlaylistManager.MAX_AGE_MILLISECS_EXTRA, 0L);
    return loadIntent;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

}
