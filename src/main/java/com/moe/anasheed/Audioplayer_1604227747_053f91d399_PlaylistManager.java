package com.moe.anasheed;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves
 * {@link Playlist}s on a separate handler thread and reports the results
 * through local broadcasts.
 */
public class Audioplayer_1604227747_053f91d399_PlaylistManager extends IntentService {
	/**
	 * Actions, broadcasts and extras use different prefixes, so senders and receivers must use
	 * these constants rather than rebuilding the strings.
	 */
	private static final String ACTION_PREFIX =
			"com.moe.anasheed.Audioplayer_1604227747_053f91d399.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";

	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	public static final String EXTRA_PREFIX = "com.moe.anasheed.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String PREFS_NAME =
			"com.moe.anasheed.Audioplayer_1604227747_053f91d399.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * This is static so the current playlist outlives each service instance. Expand and save read
	 * it, and load and expand replace it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	/**
	 * Creates an {@link Intent} that loads a previously saved {@link Playlist}
	 * asynchronously, given a playlist filename. The playlist is accepted
	 * whatever its age.
	 *
	 * @param context this {@link Context}
	 * @param csvFilename The filename from which the playlist is to be loaded.
	 * @return An {@link Intent} that can be used to asynchronously load a
	 * {@link Playlist}.
	 */
	static Intent createLoadIntent(Context context, String csvFilename) {
		Intent load = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1604227747_053f91d399_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, csvFilename);
		// A max age of 0 disables the staleness check in loadPlaylist. Without this extra,
		// onHandleIntent falls back to one day.
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return load;
	}

	/**
	 * Loads a previously saved {@link Playlist} from a file.
	 *
	 * @param playlistFilename The filename of the playlist.
	 * @param maxAgeMillis     The maximum age in milliseconds to allow; if it
	 *                         is not positive, any age is allowed.
	 * @return The loaded {@link Playlist}, or {@code null} if it could not be
	 * loaded or is stale.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The start time is taken before reading, so time spent reading does not count
				// towards the playlist's age.
				final long startMillis = System.currentTimeMillis();
				loader.open(this, playlistFilename);

				// If the loader was cancelled, the status stays LOADING and null is returned.
				// onHandleIntent then reports the result.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// For example, with a max age of 86,400,000 ms and a file written 2 hours
					// before, the age is 7,200,000 and the playlist is fresh. A negative age means
					// a timestamp later than now, and it counts as stale unless the max age is 0
					// or less.
					long ageMillis = startMillis - loader.timestamp;
					if (maxAgeMillis <= 0 ||
							ageMillis >= 0 &&
									ageMillis <= maxAgeMillis) {
						// loaded and not stale
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// stale
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This must come before the IOException catch, since FileNotFoundException is a
				// subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}

		return playlist;
	}

	/**
	 * Saves a {@link Playlist} to a file and broadcasts the result.
	 *
	 * @param playlist       The playlist to be saved
	 * @param targetFilename The filename under which the playlist is saved.
	 */
	private void savePlaylist(Playlist playlist, String targetFilename) {
		// A null playlist, a null filename or an empty filename skips writing and goes straight to
		// ERROR_SAVING.
		boolean canSave = !(playlist == null ||
				targetFilename == null ||
				"".equals(targetFilename));

		if (canSave) {
			setStatus(PlaylistStatus.SAVING);
			// The save replaces the loader field. While the status is SAVING, onDestroy leaves it
			// uncancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}		
			try {
				loader.write(this, targetFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(targetFilename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// broadcastError reads the status field, so the status must be set before the broadcast.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(targetFilename, null);

	}

	/**
	 * Gets the service action prefix, with a dot at the end.
	 *
	 * @return The service action prefix, with a dot at the end.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Reads the last stored status from the shared preferences.
	 *
	 * @param ctw The context whose shared preferences are read.
	 * @return The stored {@link PlaylistStatus}, or
	 * {@link PlaylistStatus#UNKNOWN} if none is stored.
	 */
	static PlaylistStatus loadStatus(ContextWrapper ctw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences p = ctw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (p != null && p.contains(PREF_STATUS)) {
			// valueOf throws if the stored text is not a constant name. putStatus only ever stores
			// s.name().
			status = PlaylistStatus.valueOf(
					p.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;

	}

	/**
	 * Checks whether expansion is currently underway.
	 *
	 * @param ctw The context whose shared preferences are read.
	 * @return {@code true} if expanding, {@code false} if not.
	 */
	static boolean isExpanding(ContextWrapper ctw) {
		return loadStatus(ctw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks whether a playlist is currently being loaded or expanded.
	 *
	 * @param ctw The context whose shared preferences are read.
	 * @return {@code true} if loading or expanding a playlist; {@code false}
	 * otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctw) {
		PlaylistStatus status = loadStatus(ctw);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks whether a {@link com.moe.anasheed.Playlist} is currently being saved
	 * or expanded.
	 *
	 * @param ctw The context whose shared preferences are read.
	 * @return {@code true} if saving or expanding;
	 * {@code false} otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctw) {
		PlaylistStatus status = loadStatus(ctw);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Sets the current {@link com.moe.anasheed.Playlist}.
	 *
	 * @param p The new current {@link com.moe.anasheed.Playlist}.
	 */
	static void setCurrentPlaylist(Playlist p) {
		Audioplayer_1604227747_053f91d399_PlaylistManager.currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the new status of this {@link android.app.IntentService}.
	 *
	 * @param s
	 */
	private void setStatus(PlaylistStatus s) {
		// The field feeds this instance's broadcasts. The preference lets other components query
		// the status through the static methods.
		status = s;
		putStatus(PREF_STATUS, s);
	}

	/**
	 * Save the new status to the shared preferences.
	 *
	 * @param key
	 * @param s
	 */
	private void putStatus(String key, PlaylistStatus s) {
		SharedPreferences p = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor editor = p.edit();
			if (editor != null) {
				editor.putString(key, s.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows it.
				editor.commit();
			}
		}
	}


	/* broadcast methods */


	/**
	 * Broadcasts that the playlist is saved.
	 *
	 * @param filename The name of the target file.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent playlistResponse = new Intent();
		playlistResponse.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		playlistResponse.addCategory(Intent.CATEGORY_DEFAULT);
		playlistResponse.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(playlistResponse);
	}

	/**
	 * Broadcasts an error.
	 *
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell failures apart by this status name.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Creates a new IntentService.
	 */
	public Audioplayer_1604227747_053f91d399_PlaylistManager() {
		super("Audioplayer_1604227747_053f91d399_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {
		// A running save is left to finish. Loads and expansions are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker
	 * thread with a request to process. Only one Intent is processed at a time, but the
	 * processing happens on a worker thread that runs independently from other application
	 * logic. So, if this code takes a long time, it will hold up other requests to the same
	 * IntentService, but it will not hold up anything else. When all requests have been
	 * handled, the IntentService stops itself, so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		Playlist playlist = null;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			// The default of one day applies only when the extra is absent. createLoadIntent
			// always sets it to 0.
			long playlistMaxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS
			);

			if (playlistFilename == null || "".equals(playlistFilename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFilename, null);
				return;
			}

			playlist = loadPlaylist(playlistFilename, playlistMaxAgeMillis);

			// A cancel arrives on the main thread while loading runs here, so it is checked after
			// loading. An expander cancelled earlier in this instance also blocks the result.
			boolean canProceed = !cancelled
					&& (loader == null || !loader.isCancelled())
					&& (expander == null || !expander.isCancelled());
			if (!canProceed) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFilename, null);
				return;
			}

			if (playlist != null) {
				// send broadcast intent to replace refs to old playlist
				Intent playlistResponse = new Intent();
				playlistResponse.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
				playlistResponse.addCategory(Intent.CATEGORY_DEFAULT);
				// The current playlist is replaced before broadcasting, so receivers calling
				// getCurrentPlaylist see the new one.
				currentPlaylist = playlist;
				playlistResponse.putExtra(EXTRA_FILENAME, playlistFilename);
				playlistResponse.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(playlistResponse);
			} else {
				Intent playlistResponse = new Intent();
				playlistResponse.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
				playlistResponse.addCategory(Intent.CATEGORY_DEFAULT);
				playlistResponse.putExtra(EXTRA_STATUS, status.name());
				playlistResponse.putExtra(EXTRA_FILENAME, playlistFilename);
				broadcastManager.sendBroadcast(playlistResponse);
			}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Expansion works on the current playlist, so a load or setCurrentPlaylist must happen
			// first. If there is none, ERROR_EXPANDING is reported with no playlist id.
			Playlist toExpand = currentPlaylist;
			playlist = null;

			if (toExpand != null) {
				String playlistId = toExpand.id;

				// A missing extra yields id 0. All four array ids must name existing array
				// resources.
				int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);

				String toSave = intent.getStringExtra(
						EXTRA_FILENAME);

				// A null filename passes this test. savePlaylist then rejects it and reports
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(toSave)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


				// The cancel flag is checked once here. A cancel during expansion is detected
				// through expander.isCancelled below.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, toExpand.id);
					return;
				} else {
					if (toExpand != null) {
						// get the items to expand from array resources
						Resources r = getResources();
						if (r != null) {
							this.expander = new Playlist.PlaylistExpander(
									toExpand.id,
									toExpand.title);
							if (expander != null) {

								String[] files =
										r.getStringArray(filenamesResId);

								String[] titles =
										r.getStringArray(titlesResId);

								String[] descriptions =
										r.getStringArray(descriptionsResId);

								String[] trackTypes =
										r.getStringArray(trackTypesResId);

								// The expanded playlist inherits source, directories and options
								// from the playlist being expanded.
								expander.source = toExpand.source;

								expander.remoteDir = toExpand.remoteDir;
								expander.mediaDir = toExpand.mediaDir;
								expander.options = toExpand.options;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}

				// stop here if cancel was called
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);

					// replace references to the current playlist
					if (playlist != null) {
						Intent playlistResponse = new Intent();
						playlistResponse.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						playlistResponse.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						playlistResponse.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(playlistResponse);
					}

					// optionally save the playlist
					if (saveAfterExpanding) {
						// Saving overwrites the status with SAVED or ERROR_SAVING, so after
						// expand-and-save the final status is the save's.
						savePlaylist(playlist, toSave);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// If there is no current playlist, this ends in ERROR_SAVING.
			savePlaylist(
					currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here on the main thread because the worker thread would only reach
			// it after earlier queued intents. The flag stays set for the rest of this instance's
			// life.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf without an id stops the service, so intents still queued are not
				// handled.
				stopSelf();
			}
		}
		// The cancel intent is queued too, and reaches onHandleIntent as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
