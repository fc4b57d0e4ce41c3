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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio472452_PlaylistManager extends IntentService {

	/**
	 * Returns an Intent that can be passed to the IntentService to start a
	 * playlist load using the specified filename as the location of the playlist
	 * file.
	 *
	 * @param ctxt
	 *            Context of this application
	 * @param filename
	 *            Where to load the playlist from
	 *
	 * @return An Intent that the IntentService can be started with
	 */
	static Intent createLoadIntent(Context ctxt, String filename) {
		// The action must equal ACTION_LOAD, which spells out the same prefix by hand. Change both
		// together or onHandleIntent will not recognise the request.
		Intent intent = new Intent(getActionPrefix() + "action.LOAD",
								   null, ctxt, Audio472452_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 switches the age check off in loadPlaylist, so intents built here never
		// end as STALE. The one-day default in onHandleIntent applies only when this extra is
		// missing.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the current {@link PlaylistStatus}. This will be
	 * {@link PlaylistStatus#UNKNOWN} if it has never been set.
	 *
	 * @param context
	 *            The ContextWrapper that the shared preferences will be
	 *            retrieved from.
	 *
	 * @return The current PlaylistStatus
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences name is the action prefix without its trailing dot. setStatus builds the
		// same name, and the two must stay in step for status written by the service to be read
		// here.
		SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
				// constant. Renaming a constant therefore breaks reading a status stored under the
				// old name.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Default constructor
	 */
	public Audio472452_PlaylistManager() {
		super(Audio472452_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Returns the current playlist that has been either loaded from a file or
	 * expanded from a previously loaded playlist.
	 *
	 * @return The current playlist. {@code null} if no playlist has been loaded.
	 */
	static Playlist getLoadedPlaylist() {
		return Audio472452_PlaylistManager.loadedPlaylist;
	}

	/**
	 * Sets the current playlist.
	 *
	 * @param playlist
	 *            The new current playlist
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		Audio472452_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * Returns an indication of whether an expansion task is currently in
	 * progress.
	 *
	 * @param ctxt
	 *            Context of this application used to access the
	 *            {@link SharedPreferences} of this service
	 *
	 * @return {@code true} if there is a current expansion task; {@code false}
	 * otherwise.
	 */
	static boolean isExpanding(ContextWrapper ctxt) {
		return (getStatus(ctxt) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns an indication of whether a load task is currently in
	 * progress.
	 *
	 * @param ctxt
	 *            Context of this application used to access the
	 *            {@link SharedPreferences} of this service
	 *
	 * @return {@code true} if there is a current load or expansion task;
	 * {@code false} otherwise.
	 */
	static boolean isLoading(ContextWrapper ctxt) {
		PlaylistStatus status = getStatus(ctxt);
		// EXPANDING counts as loading as well, so callers waiting for a load also wait out an
		// expansion.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns an indication of whether a save task is currently in progress.
	 * Given that an expand operation may trigger a save operation once
	 * expansion is complete, this method will also return {@code true} if an
	 * expand operation is currently in progress.
	 *
	 * @param ctxt
	 *            Context of this application used to access the
	 *            {@link SharedPreferences} of this service
	 *
	 * @return {@code true} if there is a current save or expansion task;
	 * {@code false} otherwise.
	 */
	static boolean isSaving(ContextWrapper ctxt) {
		PlaylistStatus status = getStatus(ctxt);
		// EXPANDING counts as saving because an expansion can end by calling savePlaylist.
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Loads the playlist file with the specified file name.
	 * <p>
	 * If loaded successfully and not older than the maximum age, this method
	 * will create a {@link Playlist} object and will call
	 * {@link AudioService#onPlaylistLoaded(Playlist)}.
	 * </p>
	 *
	 * @param filename
	 *            Filename of the playlist to load
	 * @param maxAgeMillis
	 *            Maximum age of the playlist file; not checked if not positive
	 *
	 * @return A Playlist object representing what was loaded from the playlist
	 * file, or {@code null} if nothing was loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		// Create a Playlist loader and tell it to start loading the playlist file
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured from the start of the load.
				// Example: a file stamped 1,000 with nowMillis 86,401,001 is 86,400,001 ms old,
				// which makes it STALE under the one-day limit.
				long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// If it finished loading successfully (i.e. was not cancelled),
				// get the Playlist object and pass this new Playlist to the
				// AudioService so it can prepare itself
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = nowMillis - loader.timestamp;
					// A negative age, where the timestamp is later than now, also counts as stale.
					// If the loader was cancelled, no status is set here and null is returned, so
					// the status stays LOADING; a failure sets ERROR_LOADING below.
					if ((maxAgeMillis > 0) && ((age < 0) || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						// FRESH is stored before AudioService is told, so a status read made
						// during that call already sees it.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so this catch must stay ahead of the
				// IOException one; the reverse order does not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Sets the current {@link PlaylistStatus}.
	 *
	 * @param status
	 *            The new PlaylistStatus
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError and the not-loaded broadcast put
		// status.name() in their extras. commit() returns only after the write is done.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns the action prefix used to identify this Playlist Manager in
	 * Intents and Broadcast Events.
	 *
	 * @return The action prefix
	 */
	public static String getActionPrefix() {
		// This must end with '.'. The preferences name is built by dropping the last character,
		// and action names are appended directly.
		return "com.example.karddailyoffical.Audio472452.PlaylistManager.";
	}

	/**
	 * Attempts to expand the current playlist using the passed resource
	 * IDs to identify the arrays of values required for the expansion.
	 *
	 * @param currentPlaylist
	 *            The current playlist to be expanded
	 * @param filesResId
	 *            Resource ID of the array containing the file names
	 * @param titlesResId
	 *            Resource ID of the array containing the titles
	 * @param descriptionsResId
	 *            Resource ID of the array containing the descriptions
	 * @param trackTypesResId
	 *            Resource ID of the array containing the track types
	 *
	 * @return A Playlist object representing the expanded playlist
	 */
	private Playlist expandPlaylist(Playlist currentPlaylist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		Playlist playlist = null;

		if (currentPlaylist != null) {
			Resources res = getResources();
			if (res != null) {
				// The expander is kept in a field so onStartCommand and onDestroy can cancel it
				// from the main thread while it runs.
				expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
				// getStringArray throws Resources.NotFoundException for an id without a string
				// array. That includes the default 0 that onHandleIntent uses when an extra is
				// missing.
				if (expander != null) {
					// Get the String arrays holding the audio files, titles,
					// descriptions and track types
					String[] filesArray = res.getStringArray(filesResId);
					String[] titlesArray = res.getStringArray(titlesResId);
					String[] descriptionsArray = res.getStringArray(descriptionsResId);
					String[] trackTypesArray = res.getStringArray(trackTypesResId);
					// Copy the properties of the current playlist to the expander
					expander.title = currentPlaylist.title;
					expander.version = currentPlaylist.version;
					expander.description = currentPlaylist.description;
					expander.author = currentPlaylist.author;
					// Now expand the current playlist using the retrieved arrays then get the
					// resulting expanded playlist
					playlist =
						expander
							.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray)
							.build();
				}
			}
		}

		return playlist;
	}

	/**
	 * Called by the system when the service is first created. Do not call this method
	 * directly.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this field, so it must be set before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called by the system to notify a Service that it is no longer being used. This is the last call that
	 * the Service will receive. Do not call this method directly.
	 */
	@Override
	public void onDestroy() {
		// While saving, loader holds the playlist being written, because savePlaylist reassigns
		// it, so it is not cancelled here. The expander is cancelled regardless.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) &&
				(loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if ((expander != null) &&
			(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Called when this IntentService is started. Do not call this method directly.
	 *
	 * @param intent
	 *            The Intent defining what action we should perform (e.g. LOAD,
	 *            EXPAND, etc.) plus the parameters for the task (e.g. filename,
	 *            etc.).
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so a missing or empty filename
				// moves it straight to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				// The service has been asked to load a playlist so retrieve the
				// filename and maximum age (one day by default) from the intent
				// then go ahead and load it
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default (24 × 60 × 60 × 1000 = 86,400,000 ms) applies only when the
				// extra is absent.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel from onStartCommand can arrive while loadPlaylist runs, so all
					// three flags are checked after it returns.
					if (!cancelled &&
						((loader == null) || !loader.isCancelled()) &&
						((expander == null) || !expander.isCancelled())) {
						if (playlist != null) {
							// If playlist has been returned then broadcast an event
							// declaring that a new playlist has been loaded
							if (playlist != null) {
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before broadcasting so receivers calling
								// getLoadedPlaylist get the new one.
								loadedPlaylist = playlist;
								playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
								playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(playlistLoadedIntent);
							}
						} else {
							// Tell the main activity that the playlist could not be
							// loaded.
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This carries the status loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING when the loader was cancelled.
							playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(playlistNotLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The service has been asked to expand the currently loaded playlist.
				// Retrieve the parameters required for that from the intent, then
				// expand the playlist and optionally save the result
				Playlist currentPlaylist = loadedPlaylist;
				String playlistId;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// True means save after expanding. It is true only when filename is not empty
					// and SAVE_AFTER_EXPANDING is true. A null filename still reads the extra, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

					Playlist expandedPlaylist = null;
					if (!cancelled) {
						expandedPlaylist = expandPlaylist(currentPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					}

					// A cancelled expander wins over any result, so a cancelled run broadcasts
					// CANCELLED_EXPANDING rather than EXPANDED.
					if (((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Tell the AudioService about the expanded playlist
						AudioService.onPlaylistExpanded(expandedPlaylist);
						// Broadcast a 'Playlist Expanded' event in order to
						// signal that expansion has finished
						if (expandedPlaylist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one before broadcasting,
							// so receivers see it through getLoadedPlaylist.
							loadedPlaylist = expandedPlaylist;
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(playlistExpandedIntent);
						}
						if (saveAfterExpanding) {
							// Saving runs after the EXPANDED broadcast, so listeners get
							// PLAYLIST_EXPANDED first and PLAYLIST_SAVED or an error afterwards.
							savePlaylist(expandedPlaylist, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or replaces it with ERROR_SAVING when there is
				// no loaded playlist or no filename.
				setStatus(PlaylistStatus.SAVING);
				// We've been asked to save the current playlist file
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Ignore this as the current load/expand/save task will be stopped by onStartCommand
			}
		}
	}

	/**
	 * Broadcasts an error status event
	 *
	 * @param fileName
	 *            Name of the playlist file (if loading from a file)
	 * @param playlistId
	 *            ID of the playlist (if expanding a loaded playlist)
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent errorEventIntent = new Intent();
		errorEventIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		errorEventIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reads the current status field, so callers set the status before calling here.
		errorEventIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			errorEventIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			errorEventIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorEventIntent);
	}

	/*
	 * Called by the system every time a client explicitly starts the service by calling startService (Intent), providing
	 * the arguments it supplied and a unique integer token representing the start request. Do not call this method directly.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The cancel Intent is handled here rather than in onHandleIntent so that
		// the current task can be stopped while it is still running.
		if (intent != null) {
			// onStartCommand runs on the main thread while onHandleIntent works through its queue
			// on a worker thread. Handling cancel here makes it take effect at once instead of
			// waiting its turn.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// The flag is never reset on this instance, so any LOAD or EXPAND it still handles
				// ends as cancelled.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() stops the service, and onDestroy then cancels anything still pending
				// or running.
				stopSelf();
			}
		}

		// The cancel intent is still queued and reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Contains the process of saving a playlist. This could be run directly by this service
	 * or after an expansion if saving after expanding has been requested.
	 *
	 * @param playlist
	 *            The Playlist object to be saved to file
	 * @param filename
	 *            Target filename for the saved playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Make sure we have a valid Playlist object and filename before attempting to save them,
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			// A null playlist, a null filename and an empty filename are all rejected before the
			// loader is touched.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// This reuses the loader field, which is why onDestroy leaves it alone while the status is
		// SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		// Save the new playlist to the local file system and inform everyone about it
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent playlistSavedIntent = new Intent();
			playlistSavedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(playlistSavedIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Each action must equal getActionPrefix() + "action." + its name; createLoadIntent builds
	 * LOAD that way.
	 */
	private static final String ACTION_LOAD = "com.example.karddailyoffical.Audio472452.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.example.karddailyoffical.Audio472452.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.example.karddailyoffical.Audio472452.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.example.karddailyoffical.Audio472452.PlaylistManager.action.CANCEL";

	/**
	 * Extras use their own namespace, not getActionPrefix(), so senders must use these exact keys.
	 */
	static final String EXTRA_FILENAME = "com.example.karddailyoffical.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.karddailyoffical.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.example.karddailyoffical.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.example.karddailyoffical.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.karddailyoffical.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.karddailyoffical.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.karddailyoffical.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.example.karddailyoffical.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.example.karddailyoffical.PlaylistManager.extra.PLAYLIST_ID";

	// The playlist currently built from loading a playlist file or expanding
	// a loaded playlist
	private static Playlist loadedPlaylist = null;

	/**
	 * These are volatile because onStartCommand and onDestroy use them on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * This starts as UNKNOWN and reflects only this instance's last setStatus. getStatus reads the
	 * shared preferences instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
}
