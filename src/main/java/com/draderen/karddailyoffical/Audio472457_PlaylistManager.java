/*
 * Runs playlist load, expand and save jobs as an IntentService: onHandleIntent handles each LOAD,
 * EXPAND or SAVE intent in turn on a worker thread, while onStartCommand catches CANCEL earlier,
 * on the main thread, and flags the running loader or expander. Each step's outcome goes through
 * setStatus into shared preferences, where other components poll it with readStatus and the is...
 * helpers. Results go out as local broadcasts carrying the filename, playlist id or status name. A
 * loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE read,
 * so a LOAD or setCurrentPlaylist must come before them.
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

public class Audio472457_PlaylistManager extends IntentService
{
  /**
   * Volatile because the main thread writes these in onStartCommand and onDestroy while the worker
   * thread reads them during a job.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  
  private LocalBroadcastManager localBroadcaster;
  
  /**
   * Static so the playlist outlives each service instance, which stops itself once its queue is
   * empty; LOAD and EXPAND replace it with their results.
   */
  private static Playlist currentPlaylist;
  
  /**
   * In-memory copy of the last status written to preferences; broadcastError and
   * PLAYLIST_NOT_LOADED send its name, and onDestroy checks it so a running save is not cancelled.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio472457_PlaylistManager()
  {
    super("Audio472457_PlaylistManager");
  }

  /**
   * Sets a max age of 0, which turns the age check in loadPlaylist off, so a saved playlist of any
   * age is accepted; an intent without this extra gets the 24-hour default instead.
   */
  static Intent buildLoadIntent(Context paramContext, String filename)
  {
    Intent localIntent = new Intent("com.example.karddailyoffical.Audio472457.PlaylistManager.action.LOAD", null, paramContext, Audio472457_PlaylistManager.class);
    localIntent.putExtra("com.example.karddailyoffical.PlaylistManager.extra.FILENAME", filename);
    localIntent.putExtra("com.example.karddailyoffical.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  /**
   * Returns null when the saved playlist is stale, missing, unreadable, cancelled or failed. A
   * cancel leaves the status at LOADING; a failure sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader localLoader = this.loader;
    Playlist localPlaylist = null;
    if (localLoader != null)
      try
      {
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // Example: with the default of 86,400,000 ms and a timestamp 25 hours before now, age is
          // 90,000,000, so the check below gives STALE; a timestamp later than now gives a
          // negative age and is stale too, while a max age of 0 skips the check.
          long age = now - this.loader.timestamp;
          // a saved playlist older than the allowed age is not used
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          localPlaylist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before the caller stores currentPlaylist and broadcasts
          // PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        else if (this.loader.hasFailed())
        {
          // A cancelled load falls through with a null result; onHandleIntent checks the cancel
          // flags afterwards and reports CANCELLED_LOADING.
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        // A missing file is kept apart from other read errors, so receivers of PLAYLIST_NOT_LOADED
        // see NOT_FOUND in its status extra.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    return localPlaylist;
  }

  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    // Uses the same preferences file and STATUS key that setStatus writes, so any context can see
    // the service's progress, even after the service has stopped.
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.example.karddailyoffical.Audio472457.PlaylistManager", Context.MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      String str = localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      if (localSharedPreferences.contains("STATUS")) {
        // valueOf throws IllegalArgumentException if the stored text is not an enum constant name;
        // setStatus writes only name() values.
        return PlaylistStatus.valueOf(str);
      }
    }
    return PlaylistStatus.UNKNOWN;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  public static String getActionPrefix()
  {
    return "com.example.karddailyoffical.Audio472457.PlaylistManager.";
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  /**
   * A null playlist, a null or empty filename, or an IOException from save ends in ERROR_SAVING
   * and an ERROR broadcast; success ends in SAVED and PLAYLIST_SAVED with the filename.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
      try
      {
        setStatus(PlaylistStatus.SAVING);
        // The loader field now wraps this playlist, so onDestroy sees the save's loader; with
        // status SAVING it leaves it running.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
          return;
        }
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.example.karddailyoffical.Audio472457.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.example.karddailyoffical.PlaylistManager.extra.FILENAME", filename);
        this.localBroadcaster.sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit writes synchronously on the calling thread, so the new status is already in preferences
   * when any broadcast that follows it is sent.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.example.karddailyoffical.Audio472457.PlaylistManager", Context.MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }

  /**
   * Call only after setStatus, because the STATUS extra is taken from the status field; filename
   * and id extras are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.example.karddailyoffical.Audio472457.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.example.karddailyoffical.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      localIntent.putExtra("com.example.karddailyoffical.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      localIntent.putExtra("com.example.karddailyoffical.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.localBroadcaster.sendBroadcast(localIntent);
  }
  
  public void onCreate()
  {
    super.onCreate();
    // Set before any job runs; every broadcast in this class goes through this instance.
    this.localBroadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  public void onDestroy()
  {
    // A load that is still running or pending is marked CANCELLED so the cancel checks in
    // loadPlaylist and onHandleIntent see it.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending()))) {
      this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.example.karddailyoffical.Audio472457.PlaylistManager.action.LOAD".equals(action)) {
        // LOADING is set before the filename is checked, so isLoadingOrExpanding is true for the
        // whole job.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.example.karddailyoffical.PlaylistManager.extra.FILENAME");
        // The default is 24 hours: 1000 * 60 * 60 * 24 = 86,400,000 ms.
        long maxAgeMillis = intent.getLongExtra("com.example.karddailyoffical.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
        if ((filename != null) && (!"".equals(filename))) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Three cancel signals count here: the service flag, the loader state set by
          // onStartCommand or onDestroy, and the expander flag.
          if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          } else {
            if (playlist != null) {
              if (playlist != null)
              {
                Intent localIntent1 = new Intent();
                localIntent1.setAction("com.example.karddailyoffical.Audio472457.PlaylistManager.broadcast.PLAYLIST_LOADED");
                localIntent1.addCategory("android.intent.category.DEFAULT");
                // currentPlaylist is set before the broadcast, so receivers calling
                // getCurrentPlaylist get the new playlist.
                currentPlaylist = playlist;
                localIntent1.putExtra("com.example.karddailyoffical.PlaylistManager.extra.FILENAME", filename);
                localIntent1.putExtra("com.example.karddailyoffical.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                localBroadcaster.sendBroadcast(localIntent1);
              }
              return;
            } else {
              Intent localIntent1 = new Intent();
              localIntent1.setAction("com.example.karddailyoffical.Audio472457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              localIntent1.addCategory("android.intent.category.DEFAULT");
              // The status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
              // ERROR_LOADING.
              localIntent1.putExtra("com.example.karddailyoffical.PlaylistManager.extra.STATUS", status.name());
              localIntent1.putExtra("com.example.karddailyoffical.PlaylistManager.extra.FILENAME", filename);
              localBroadcaster.sendBroadcast(localIntent1);
              return;
            }
          }
        } else {
          // Reached for a null or empty filename; the status is set and broadcast without any load
          // attempt.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if ("com.example.karddailyoffical.Audio472457.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND works on the playlist stored by LOAD or setCurrentPlaylist; without one it
        // reports ERROR_EXPANDING with neither filename nor id.
        Playlist localPlaylist1 = currentPlaylist;
        if (localPlaylist1 != null) {
          String playlistId = localPlaylist1.id;
          // The four resource ids default to 0, and each must name a string-array resource because
          // all of them go to getStringArray below.
          int filesResId = intent.getIntExtra("com.example.karddailyoffical.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.example.karddailyoffical.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.example.karddailyoffical.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.example.karddailyoffical.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.example.karddailyoffical.PlaylistManager.extra.FILENAME");
          // A null filename passes this test; if the flag is set, savePlaylist then reports
          // ERROR_SAVING.
          boolean save = (!"".equals(filename)) && (intent.getBooleanExtra("com.example.karddailyoffical.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          Playlist playlist = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylist1.id);
          } else if (localPlaylist1 != null) {
            Resources resources = getResources();
            if (resources != null) {
              expander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.title);

              if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                expander.description = localPlaylist1.description;
                expander.category = localPlaylist1.category;
                expander.author = localPlaylist1.author;
                expander.artwork = localPlaylist1.artwork;

                // The arrays are passed in the order files, titles, descriptions, track types; the
                // built playlist becomes current only if no cancel is seen below.
                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
              }

            }
          }
          // Checked after expand returns, so a cancel that arrives during expansion discards the
          // result.
          if ((this.expander != null) && (this.expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // Receives the expanded playlist; currentPlaylist is switched to it just below.
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null) {
              Intent localIntent2 = new Intent();
              localIntent2.setAction("com.example.karddailyoffical.Audio472457.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent2.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = playlist;
              localIntent2.putExtra("com.example.karddailyoffical.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              localBroadcaster.sendBroadcast(localIntent2);
            }
            // Saving comes after the EXPANDED broadcast, so receivers are told before the status
            // moves on to SAVING and then SAVED or ERROR_SAVING.
            if (save) {
              savePlaylist(playlist, filename);
            }
          } else if (!cancelled) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.example.karddailyoffical.Audio472457.PlaylistManager.action.SAVE".equals(action)) {
        // With no current playlist, savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.example.karddailyoffical.PlaylistManager.extra.FILENAME"));
      }
      else {
        "com.example.karddailyoffical.Audio472457.PlaylistManager.action.CANCEL".equals(action);
      }
    }
  }

  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread as soon as the intent arrives, ahead of the queue, so a cancel can
    // reach the job the worker thread is running.
    if ((intent != null) && ("com.example.karddailyoffical.Audio472457.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
