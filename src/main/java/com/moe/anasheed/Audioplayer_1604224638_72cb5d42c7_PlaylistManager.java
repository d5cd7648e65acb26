/*
 * Runs playlist work one request at a time on the IntentService worker thread. LOAD reads a
 * playlist file and checks its age, EXPAND builds a larger playlist from the static current
 * playlist and four string-array resources, and SAVE writes the current playlist to a file. Each
 * step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static helpers can query progress without a service instance. Results go out as
 * LocalBroadcastManager intents carrying the status name, filename or playlist id. CANCEL is acted
 * on in onStartCommand on the main thread, which marks the live loader and expander cancelled
 * before onHandleIntent checks them.
 */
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1604224638_72cb5d42c7_PlaylistManager extends IntentService
{
	/**
	 * Compared against the incoming action in onHandleIntent and onStartCommand to choose the
	 * work; CANCEL does nothing in onHandleIntent.
	 */
	private static final String ACTION_LOAD = "com.moe.anasheed.Audioplayer_1604224638_72cb5d42c7.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.moe.anasheed.Audioplayer_1604224638_72cb5d42c7.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.moe.anasheed.Audioplayer_1604224638_72cb5d42c7.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.moe.anasheed.Audioplayer_1604224638_72cb5d42c7.PlaylistManager.action.CANCEL";

	/**
	 * Actions of the local broadcasts; every broadcast helper also adds CATEGORY_DEFAULT, so
	 * receivers must match these exact strings.
	 */
	private static final String BROADCAST_ERROR = "com.moe.anasheed.Audioplayer_1604224638_72cb5d42c7.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.moe.anasheed.Audioplayer_1604224638_72cb5d42c7.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.moe.anasheed.Audioplayer_1604224638_72cb5d42c7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.moe.anasheed.Audioplayer_1604224638_72cb5d42c7.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.moe.anasheed.Audioplayer_1604224638_72cb5d42c7.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Extra keys use a shorter prefix than the action strings, so they do not begin with the value
	 * getPrefix returns.
	 */
	private static final String EXTRA_STATUS = "com.moe.anasheed.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.moe.anasheed.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.moe.anasheed.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.moe.anasheed.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.moe.anasheed.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.moe.anasheed.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.moe.anasheed.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.moe.anasheed.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.moe.anasheed.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Private preferences file and key holding the name of the last status; readStatus parses it
	 * back with valueOf, so stored values must be PlaylistStatus constant names.
	 */
	private static final String PREFS_SHARED_PREF_NAME = "com.moe.anasheed.Audioplayer_1604224638_72cb5d42c7.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL request on the main thread and read by LOAD and EXPAND after their work has
	 * run.
	 */
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives each service instance; EXPAND and SAVE take their input from it, and
	 * successful load and expand broadcasts replace it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Assigned in onCreate; all broadcast helpers depend on it being set before any intent is
	 * handled.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1604224638_72cb5d42c7_PlaylistManager()
	{
		// Names the worker thread that IntentService creates.
		super("Audioplayer_1604224638_72cb5d42c7_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the given playlist file
	 * without any limit on its age.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(final Context context,
			String filename) {
		// Explicit intent aimed at this service, so only it receives the LOAD request.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1604224638_72cb5d42c7_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a file of any age; leaving the extra out would
		// give the one-day default read in onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the persisted status from the PlaylistManager
	 * PREFS_SHARED_PREF_NAME SharedPreferences.
	 *
	 * @param contextWrapper
	 *            the ContextWrapper for the current run-time state of this
	 *            application and its enclosing objects.
	 * @return the PlaylistStatus object that represents persisted status of the
	 *         PlaylistManager.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus retStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPref = contextWrapper.getSharedPreferences(
				PREFS_SHARED_PREF_NAME, Context.MODE_PRIVATE);
		// A missing key leaves UNKNOWN; a stored string that is not a constant name makes valueOf
		// throw IllegalArgumentException.
		if ((sharedPref != null) && sharedPref.contains(PREF_KEY_STATUS)) {
			String statusString = sharedPref.getString(
					PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			retStatus = PlaylistStatus.valueOf(statusString);
		}
		return retStatus;
	}

	/**
	 * Ends with a dot and matches the leading part of the action and broadcast strings.
	 */
	public static String getPrefix() {
		return "com.moe.anasheed.Audioplayer_1604224638_72cb5d42c7.PlaylistManager.";
	}

	/**
	 * Replaces the playlist that later EXPAND and SAVE requests use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input sets ERROR_SAVING and broadcasts an error carrying only the
		// filename, which is left off when null.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Kept in the field so onDestroy and onStartCommand can reach it; onDestroy leaves it
		// alone while status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				// On IOException status becomes ERROR_SAVING and no SAVED broadcast is sent.
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Returns null for every outcome that is not fresh. status holds the reason: STALE, NOT_FOUND
	 * or ERROR_LOADING, or still LOADING if the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from this request time. Example: file stamped 10:00, now 10:30,
				// maxAge one hour gives age 30 minutes and passes; a timestamp later than now
				// gives a negative age and STALE whenever maxAge is positive.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled but not failed loader changes no status here, leaving LOADING, and
				// returns null; onHandleIntent then reports CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A non-positive maximum age accepts a playlist of any age.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						// AudioService is told about the playlist here, before onHandleIntent
						// checks for cancellation or broadcasts.
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Field and preferences are written together so the main thread and the static readers see the
	 * same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_KEY_STATUS, status);
	}

	private void putStatus(String key, PlaylistStatus status) {
		String value = status.name();
		final SharedPreferences sharedPref = getSharedPreferences(
				PREFS_SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(key, value);
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is not touched; otherwise a pending or running loader
		// is stopped by writing CANCELLED into its state directly.
		if ((status != PlaylistStatus.SAVING) && (loader != null) &&
				(loader.isPending() ||
				loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Cancel loading/saving the playlist.
		}
		if ((expander != null) && (expander.isPending() ||
				expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only to intents without the extra; createLoadIntent
				// always sets 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// LOADING was just stored, so an empty or null filename replaces it with
				// ERROR_LOADING.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAge);

				// Checked after loading because CANCEL arrives asynchronously; a cancellation wins
				// even if AudioService already received the loaded playlist. A still-cancelled
				// expander from an earlier EXPAND also triggers this branch.
				if ((cancelled) || ((loader != null) && loader.isCancelled()) ||
						((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					broadcastPlaylistLoaded(playlist, filename);
				}
				else {
					// The broadcast's status extra names the reason: STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastPlaylistNotLoaded(filename);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Local snapshot, so a setCurrentPlaylist call on another thread cannot change the
				// input mid-expansion.
				Playlist originalPlaylist = currentPlaylist;
				String playlistId;
				if (originalPlaylist != null) {
					playlistId = originalPlaylist.id;
					// Missing resource extras default to id 0, and getStringArray throws
					// Resources.NotFoundException for it.
					int filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check, since "".equals(null) is false, so
					// with the flag set savePlaylist still runs and reports ERROR_SAVING.
					boolean savePlaylist = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}
					else if (originalPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so onStartCommand and onDestroy can cancel a
							// running expansion.
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copy extra fields to the Expander.
								expander.author = originalPlaylist.author;
								expander.link = originalPlaylist.link;
								expander.description = originalPlaylist.description;
								expander.imageUrl = originalPlaylist.imageUrl;
								// The four arrays are passed side by side to expand, and build
								// yields the new playlist.
								expandedPlaylist = expander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// Broadcast cancellation in case expansion was cancelled.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) { // Expansion succeeded.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first, then the broadcast helper replaces
						// currentPlaylist, then the optional save writes the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						if (savePlaylist) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else { // Expansion failed.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				}
				else {
					// No current playlist, so the error carries neither filename nor playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and then ends in SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is replaced here, so only a load that produced a playlist
			// changes it.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS,
				status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These read the persisted status rather than the field, so they show the last value stored by
	 * any instance, even after the service is destroyed.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return ((playlistStatus == PlaylistStatus.LOADING) ||
				(playlistStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return ((playlistStatus == PlaylistStatus.SAVING) ||
				(playlistStatus == PlaylistStatus.EXPANDING));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread while onHandleIntent may be busy, which lets it stop work in
			// progress; the intent is still passed to super and later reaches onHandleIntent,
			// which ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Cancel loading the playlist.
				}
				if (expander != null) { // Cancel expanding the playlist.
					expander.cancel();
				}
				// Stopping the service also runs onDestroy, which repeats the cancellation checks.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
