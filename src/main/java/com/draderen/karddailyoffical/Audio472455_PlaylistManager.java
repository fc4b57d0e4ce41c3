/*
 * Runs playlist requests one at a time on an IntentService worker thread: it loads a stored
 * playlist with an age check, expands the current playlist from string-array resources, and saves
 * playlists. The static current playlist links these steps, because expand reads it and load and
 * expand replace it. Every status change goes to a volatile field and to SharedPreferences, so the
 * static query helpers can read it from any context. Results go out as local broadcasts. A cancel
 * intent is handled in onStartCommand on the main thread while the worker may still be busy.
 */
package com.draderen.karddailyoffical;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.draderen.karddailyoffical.Playlist.PlaylistExpander;
import com.draderen.karddailyoffical.Playlist.PlaylistLoader;
import com.draderen.karddailyoffical.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472455_PlaylistManager extends IntentService {

	/**
	 * Name of the preferences file whose "STATUS" key setStatus writes and readStatus reads.
	 */
	static final String PREFS_NAME = "com.example.karddailyoffical.Audio472455.PlaylistManager";

	/**
	 * Set only by a cancel intent on the main thread and read on the worker thread, hence
	 * volatile; nothing here sets it back to false.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives each service instance; ACTION_EXPAND and ACTION_SAVE operate on
	 * whatever was stored last.
	 */
	static private Playlist currentPlaylist;

	/**
	 * Last value given to setStatus; broadcastError and the not-loaded broadcast report it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Kept in a field so onStartCommand and onDestroy can mark an active load cancelled from
	 * another thread.
	 */
	private volatile PlaylistLoader loader;
	
	private volatile PlaylistExpander expander;
	
    private LocalBroadcastManager localBroadcastManager;

	public Audio472455_PlaylistManager() {
		super("Audio472455_PlaylistManager");
	}
	
	/**
	 * A max age of 0 switches off the staleness check in loadPlaylist, which tests only positive
	 * limits. The one-day default applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context fromContext,
			String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, fromContext,
				Audio472455_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist from the specified file. Returns null if loading fails
	 * or is cancelled, or if maxlifetimeMillisecs is positive and the stored
	 * playlist is older than that.
	 */
	private Playlist loadPlaylist(
			String filename, long maxlifetimeMillisecs) {

		Playlist result = null;

		loader = new PlaylistLoader();

		if (loader != null) {

			try {

				// Taken before the load, so time spent reading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				// A cancelled load that did not fail sets no status here, leaving LOADING;
				// onHandleIntent then detects the cancellation itself.
				if (!loader.isCancelled() && !loader.hasFailed()) {

					long lifetime = now - loader.timestamp;

					// Example: max 500 ms and a timestamp 1000 ms before now gives lifetime 1000,
					// so STALE. A timestamp in the future gives a negative lifetime, which is also
					// treated as stale.
					if (maxlifetimeMillisecs > 0
							&& (lifetime < 0 || lifetime > maxlifetimeMillisecs)) {

						setStatus(PlaylistStatus.STALE);

					} else {

						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService hears of the playlist before onHandleIntent stores it and
						// sends the loaded broadcast.
						AudioService.onPlaylistLoaded(result);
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

		return result;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			// A stored string that is not a PlaylistStatus constant name makes Enum.valueOf throw
			// IllegalArgumentException.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * The same string passed to getSharedPreferences.
	 */
	public static String getPrefsName() {
		return PREFS_NAME;
	}

	static void setCurrentPlaylist(Playlist tracklist) {
		Audio472455_PlaylistManager.currentPlaylist = tracklist;
	}

	/**
	 * A null playlist or a null or empty filename writes nothing and ends in ERROR_SAVING plus an
	 * error broadcast. Success requires save to return without throwing.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replacing the loader field while status is SAVING keeps onDestroy from marking this
			// save cancelled.
			loader = new PlaylistLoader(playlist);

			if (loader != null) {

				try {

					loader.save(this, filename);

					success = true;

					setStatus(PlaylistStatus.SAVED);

					// Successfully saved: broadcast response

					Intent localIntent = new Intent();

					localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_FILENAME, filename);

					localBroadcastManager.sendBroadcast(localIntent);

				} catch (IOException e) {

					e.printStackTrace();

				}

			}
		}

		// Reached for rejected input or an IOException from save; the error broadcast then carries
		// ERROR_SAVING.
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);

		}
	}

	private void setStatus(PlaylistStatus newStatus) {

		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null)  {

			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null) {

				prefsEditor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the stored status is updated before the next
				// step runs.
				prefsEditor.commit();

			}
		}
	}

    /**
     * Reads the status field at send time, so callers set the error status first.
     */
    private void broadcastError(String filename, String playlist_id)   {

        Intent localIntent = new Intent();

        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)   {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null)   {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }

        localBroadcastManager.sendBroadcast(localIntent);
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {

		PlaylistStatus status = readStatus(contextWrapper);

		// EXPANDING counts as loading as well.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {

		PlaylistStatus status = readStatus(contextWrapper);

		// EXPANDING also counts as saving, because an expand may be followed by a save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

    @Override
    public void onCreate() {
        super.onCreate();

        // Get the LocalBroadcastManager instance
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
	public void onDestroy() {
		// A loader in the middle of a save is left running; an active expander is cancelled
		// whatever the status.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = LoadState.CANCELLED;
		}

		// If the call to the expander is in progress, stop it

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				// Set before the filename is validated, so an invalid request moves from LOADING
				// straight to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				long maxlifetime = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_PLAYLIST_MAX_LIFETIME_MILLISECS);

				if (filename == null || "".equals(filename)) {

					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);

				} else {

					Playlist newPlaylist = loadPlaylist(filename,
							maxlifetime);
	
					// Checked after loadPlaylist returns, so a cancel that arrives mid-load wins
					// over a playlist that loaded successfully.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
	
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
						
					} else if (newPlaylist != null) {
	
	                    if (newPlaylist != null) {

	                        Intent localIntent = new Intent();

	                        // Identify the broadcast response

	                        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);

	                        // This is a standard broadcast so set the category to "Default"
	                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

	                        // Stored before the broadcast, so receivers that call
	                        // getCurrentPlaylist see the new playlist.
	                        setCurrentPlaylist(newPlaylist);

	                        localIntent.putExtra(EXTRA_FILENAME, filename);
	                        localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

	                        // Broadcast the Intent by sending message
	                        localBroadcastManager.sendBroadcast(localIntent);
	                    }
					} else {

                        // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                        Intent localIntent = new Intent();

                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);

                        localBroadcastManager.sendBroadcast(localIntent);

					}
				}
				
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Resources applicationResources;

				// Expands the playlist left by an earlier load or expand; if none exists, nothing
				// else happens.
				Playlist basePlaylist = currentPlaylist;

				if (basePlaylist == null) {

					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);

				} else {

					String base_playlist_id = basePlaylist.id;

					Playlist expandedPlaylist = null;

					// Resource ids default to 0 when the extra is missing; that id is passed
					// unchanged to getStringArray.
					int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean save = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {

	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);

					} else if (basePlaylist != null
							&& (applicationResources = getResources()) != null) {

						// The expander takes its id and title from the base playlist, and the
						// lines below copy the remaining metadata.
						expander = new PlaylistExpander(basePlaylist.id, basePlaylist.title);

						if (expander  != null) {

							String[] files = applicationResources.getStringArray(files_res_id);

							String[] titles = applicationResources.getStringArray(titles_res_id);

							String[] descriptions = applicationResources.getStringArray(descriptions_res_id);

							String[] trackTypes = applicationResources.getStringArray(track_types_res_id);

							expander.description = basePlaylist.description;
							expander.category = basePlaylist.category;
							expander.author = basePlaylist.author;
							expander.language = basePlaylist.language;

							// The four arrays are handed over as read, in the order files, titles,
							// descriptions, track types.
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
									.build();
						}

					}

					// A cancel that arrives during expansion is seen here through the expander,
					// even if the flag check above passed.
					if (expander != null && expander.isCancelled()) {

	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

	                    broadcastError(null, base_playlist_id);

					} else if (expandedPlaylist != null) {

						// Order: status, AudioService, current playlist, broadcast, then the
						// optional save, which can change status to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);

						// Receives the expanded playlist, not the base one.
						AudioService.onPlaylistExpanded(expandedPlaylist);

	                    if (expandedPlaylist != null) {


	                        Intent localIntent = new Intent();

	                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

	                        setCurrentPlaylist(expandedPlaylist);

	                        localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

	                        localBroadcastManager.sendBroadcast(localIntent);

	                    }
	                    if (save)  {
							savePlaylist(expandedPlaylist, filename);
						}
	                } else if (!cancelled) {

	                    setStatus(PlaylistStatus.ERROR_EXPANDING);

	                    broadcastError(null, base_playlist_id);

	                }
				}
			} else if (ACTION_SAVE.equals(action)) {

				// savePlaylist sets SAVING again on valid input; an invalid request goes straight
				// to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {

				// Cancellation is handled in onStartCommand

			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a running load or
	 * expand at once. The queued cancel intent is later ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {

				cancelled = true;

				if (loader != null) {
					loader.state = LoadState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Stops the service after the current request; onDestroy then cancels any loader
				// or expander still marked active.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

    public static final String EXTRA_STATUS = "com.example.karddailyoffical.PlaylistManager.extra.STATUS";

    static final String EXTRA_FILENAME = "com.example.karddailyoffical.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_PLAYLIST_ID = "com.example.karddailyoffical.PlaylistManager.extra.PLAYLIST_ID";

    static final String EXTRA_FILES_RES_ID = "com.example.karddailyoffical.PlaylistManager.extra.FILES_RES_ID";

	static final String EXTRA_TITLES_RES_ID = "com.example.karddailyoffical.PlaylistManager.extra.TITLES_RES_ID";

	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.karddailyoffical.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.karddailyoffical.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.karddailyoffical.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.karddailyoffical.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms (one day). This fits in int arithmetic before widening
     * to long.
     */
    private static final long DEFAULT_PLAYLIST_MAX_LIFETIME_MILLISECS = 24*60*60*1000;

    private static final String ACTION_LOAD = "com.example.karddailyoffical.Audio472455.PlaylistManager.action.LOAD";

    static final String ACTION_EXPAND = "com.example.karddailyoffical.Audio472455.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE = "com.example.karddailyoffical.Audio472455.PlaylistManager.action.SAVE";

    public static final String ACTION_CANCEL = "com.example.karddailyoffical.Audio472455.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.karddailyoffical.Audio472455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.example.karddailyoffical.Audio472455.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED = "com.example.karddailyoffical.Audio472455.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.karddailyoffical.Audio472455.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_ERROR = "com.example.karddailyoffical.Audio472455.PlaylistManager.broadcast.ERROR";
}
