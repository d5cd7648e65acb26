/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. LOAD reads a file through Playlist.PlaylistLoader, EXPAND builds a new playlist from
 * four string-array resources through Playlist.PlaylistExpander, and SAVE writes the current
 * playlist. setStatus records each stage both in a volatile field and in private
 * SharedPreferences, so the static helpers can query progress from any ContextWrapper without a
 * service instance. The working playlist lives in a static field shared across instances, and
 * CANCEL is acted on in onStartCommand before it is queued.
 */
package com.moe.anasheed;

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
 * An {@link IntentService} subclass for loading, saving, and expanding 
 * playlists asynchronously on a background thread.
 */

public class Audioplayer_1604223868_617659dc46_PlaylistManager extends IntentService {
	// Prefix shared by actions and broadcasts
	private static final String ACTION_PREFIX =
		"com.moe.anasheed.Audioplayer_1604223868_617659dc46.PlaylistManager.";

	/**
	 * Lets receivers outside this class build or match the action and broadcast names, which all
	 * start with this prefix.
	 */
	public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
	// LOAD Action
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	// SAVE Action
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	// EXPAND Action
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	// CANCEL Action
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Extra parameters
	public static final String EXTRA_FILENAME = 
		"com.moe.anasheed.PlaylistManager.extra.FILENAME"; // String 
	/**
	 * Read only by LOAD, where it defaults to one day when absent; a value of zero or less turns
	 * off the staleness check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.moe.anasheed.PlaylistManager.extra.MAX_AGE_MILLISECS"; // long
	/**
	 * Honored only by EXPAND, and only when EXTRA_FILENAME is not the empty string; the expanded
	 * playlist is then written to that file.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.moe.anasheed.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // boolean
	/**
	 * Holds PlaylistStatus.name(), so a receiver can rebuild the enum with valueOf.
	 */
	public static final String EXTRA_STATUS =
		"com.moe.anasheed.PlaylistManager.extra.STATUS"; // PlaylistStatus name
	/**
	 * This and the next three ids must name string-array resources; EXPAND reads each one with
	 * getStringArray and uses 0 when the extra is absent.
	 */
	public static final String EXTRA_FILES_RES_ID = 
		"com.moe.anasheed.PlaylistManager.extra.FILES_RES_ID"; // int -> String[] (resource array)
	public static final String EXTRA_TITLES_RES_ID = 
		"com.moe.anasheed.PlaylistManager.extra.TITLES_RES_ID"; // int -> String[] (resource array)
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.moe.anasheed.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; // int -> String[] (resource array)
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.moe.anasheed.PlaylistManager.extra.TRACK_TYPES_RES_ID"; // int -> String[] (resource array)
	public static final String EXTRA_PLAYLIST_ID = 
		"com.moe.anasheed.PlaylistManager.extra.PLAYLIST_ID"; // String
    
	
	// BROADCAST Actions
	public static final String BROADCAST_PLAYLIST_LOADED = 
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when a load finishes without a playlist; EXTRA_STATUS gives the reason.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Used for failures and cancellations; it always carries EXTRA_STATUS, plus the filename or
	 * playlist id when the caller has one.
	 */
	public static final String BROADCAST_ERROR = 
        ACTION_PREFIX + "broadcast.ERROR";
	
	// Durations
	public static final long DURATION_MILLISECS_ONE_DAY = 24 * 60 * 60 * 1000;
	
	// Instance variables
	private LocalBroadcastManager broadcastManager;
    
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and change the cancel
     * state of the loader or expander that the worker thread is using.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    /**
     * The latest stage reached by this instance; broadcastError and the not-loaded broadcast read
     * it, so setStatus must run before they do.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives a single service instance; EXPAND and SAVE work on whatever
     * LOAD, an earlier EXPAND or setCurrentPlaylist stored here.
     */
    private static Playlist currentPlaylist;
    
    public Audioplayer_1604223868_617659dc46_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audioplayer_1604223868_617659dc46_PlaylistManager");
    }
    
    /**
     * Sets max age to 0, which switches off the staleness check, so the file is read whatever its
     * timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(
    			Audioplayer_1604223868_617659dc46_PlaylistManager.ACTION_LOAD,
				null,
				context,
				Audioplayer_1604223868_617659dc46_PlaylistManager.class);
    	intent.putExtra(
    			Audioplayer_1604223868_617659dc46_PlaylistManager.EXTRA_FILENAME,
    			filename);
    	intent.putExtra(
    			Audioplayer_1604223868_617659dc46_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
    			0l);
    	return intent;
    }
    
    /**
     * Loads playlist contents from a local file.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	// Kept in the field rather than a local so that a cancel arriving through onStartCommand
    	// or onDestroy can mark this loader CANCELLED during the load.
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null) {
    		try {
    			// The current time is taken before open, so the age is measured from the moment
    			// the request started.
    			long now = System.currentTimeMillis();
    			playlistLoader.open(this, filename);
    			// If open was cancelled, no status is set here and null is returned;
    			// onHandleIntent then sees the loader's cancel flag and reports CANCELLED_LOADING.
    			if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
    				boolean load = true;
    				// Example: with a max age of 86,400,000 ms (one day) and a file stamped
    				// 90,000,000 ms ago, the age exceeds the limit, so the status becomes STALE
    				// and nothing is read. A timestamp in the future gives a negative age and is
    				// treated the same way.
    				long age = now - playlistLoader.timestamp;
    				if (maxAgeMillisecs > 0) {
    					if ((age < 0) || (age > maxAgeMillisecs)) {
    						load = false;
    						setStatus(PlaylistStatus.STALE);
    					}
    				}
    				if (load) {
    					// Only this path returns a non-null playlist, and AudioService is told
    					// about it before the caller sends its broadcast.
    					playlist = playlistLoader.read(this);
    					setStatus(PlaylistStatus.FRESH);
    					AudioService.onPlaylistLoaded(playlist);
    				}
    			} else if (playlistLoader.hasFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		} catch (FileNotFoundException e) {
    			// This catch comes before IOException because FileNotFoundException is a subclass
    			// of it; a missing file is reported as NOT_FOUND rather than ERROR_LOADING.
    			setStatus(PlaylistStatus.NOT_FOUND);
		    } catch (IOException e) {
		    	e.printStackTrace();
		    	setStatus(PlaylistStatus.ERROR_LOADING);
		    }
    	}
    	return playlist;
    }
    
    /**
     * Saves playlist contents to a file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	// Starts as true, so any way out other than a successful write ends in ERROR_SAVING and an
    	// error broadcast: a null playlist, a null or empty filename, or an IOException.
    	boolean error = true;
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		playlistLoader = new Playlist.PlaylistLoader(playlist);
	    	if (playlistLoader != null) {
	    		try {
	    			// SAVED and the saved broadcast are reached only when write returns without
	    			// throwing.
	    			playlistLoader.write(this, filename);
	    			error = false;
	    			setStatus(PlaylistStatus.SAVED);
	    			broadcastPlaylistSaved(filename);
	    		} catch (IOException e) {
			    	e.printStackTrace();
			    }
	    	}
    	}
    	if (error) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    }

	/**
	 * Writes the field for this instance's broadcasts and the stored copy for readStatus, which
	 * other components call.
	 */
	private void setStatus(PlaylistStatus status) {
    	this.status = status;
		saveStatus("STATUS", status);
    }
	
	private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = 
        	getSharedPreferences("com.moe.anasheed.Audioplayer_1604223868_617659dc46.PlaylistManager", 
        							MODE_PRIVATE);
        if (preferences != null) {
	        SharedPreferences.Editor editor = preferences.edit();
	        if (editor != null) {
		        editor.putString(key, value.name());
		        // commit writes synchronously on the calling thread, so a readStatus call after
		        // this returns sees the new value.
		        editor.commit();
	        }
        }
    }

	/**
	 * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
	 * the stored string names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
     	SharedPreferences preferences = 
    		contextWrapper.getSharedPreferences("com.moe.anasheed.Audioplayer_1604223868_617659dc46.PlaylistManager", 
												 MODE_PRIVATE);
    	if (preferences != null) {
    		
    		// Same key and same preferences file name that setStatus writes through saveStatus.
    		String key = "STATUS";
    		if (preferences.contains(key)) {
    			String strValue = preferences.getString(key, PlaylistStatus.UNKNOWN.name());
    			status = PlaylistStatus.valueOf(strValue);
    		}
    	}
    	return status;
    }
    
    private void broadcastPlaylistSaved(String filename) {
    	Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // broadcastManager is set in onCreate, so the broadcast helpers can be used only after the
        // service has been created.
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status field, so the caller sets the failure status first to report the right
        // reason.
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
     * Not synchronized: the worker thread writes this field, and other threads may read it through
     * this getter.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	Audioplayer_1604223868_617659dc46_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Works from the stored status, so it reflects the last setStatus of any instance, even after
     * the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return ((status == PlaylistStatus.LOADING) ||
    			(status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return ((status == PlaylistStatus.SAVING) ||
    			(status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return (status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	// onCreate runs before any onHandleIntent call, so the manager is ready for every
    	// broadcast.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A loader that is saving is left to finish so the write is not cut short; otherwise a
    	// pending or running loader is marked CANCELLED. An active expander is cancelled in every
    	// case.
    	if (status != PlaylistStatus.SAVING) {
	    	if ((playlistLoader != null)
	    		 && (playlistLoader.isPending() || playlistLoader.isRunning())) {
	    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
    	}
    	if ((playlistExpander != null)
    		 && (playlistExpander.isPending() || playlistExpander.isRunning())) {
    		playlistExpander.cancel();
    	}
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// Set before anything is read, so isLoadingOrExpanding returns true for the whole
            	// load.
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A missing extra means a one-day limit; createLoadIntent passes 0 to disable the
            	// check.
            	final long maxAgeMillisecs = 
            		intent.getLongExtra(
            			EXTRA_MAX_AGE_MILLISECS,
            			DURATION_MILLISECS_ONE_DAY); 
            	if (filename == null || "".equals(filename)) {
                   	setStatus(PlaylistStatus.ERROR_LOADING);
                   	broadcastError(filename, null);
            	} else {
	            	Playlist playlist = 
	            		loadPlaylist(filename, maxAgeMillisecs);
	            	// Any one of three flags counts: the instance-wide flag set by onStartCommand,
	            	// the loader's own state, or an expander left from an earlier EXPAND in this
	            	// instance. A playlist already read is then discarded.
	            	if (cancelled
	            		|| ((playlistLoader != null) && playlistLoader.isCancelled())
	            		|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filename, null);
	            	} else if (playlist != null) {
	                    if (playlist != null) {
	                    	Intent broadcastIntent = new Intent();
	                	    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    	// Stored before the broadcast, so a receiver that calls
	                    	// getCurrentPlaylist gets the new playlist.
	                    	setCurrentPlaylist(playlist);
	                    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id); 
	                    	broadcastManager.sendBroadcast(broadcastIntent);
	                    }
	            	} else {
	            		Intent broadcastIntent = new Intent();
	            		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                	// The status here is STALE, NOT_FOUND or ERROR_LOADING.
	                	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	                	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	            		broadcastManager.sendBroadcast(broadcastIntent);
	            	}
            	}
            	
            } else if (ACTION_EXPAND.equals(action)) {
               	// EXPAND works only on the static current playlist; without one it ends in
               	// ERROR_EXPANDING with neither a filename nor a playlist id.
               	setStatus(PlaylistStatus.EXPANDING);
               	Playlist playlist = null;
               	Playlist currentPlaylist = getCurrentPlaylist();
               	if (currentPlaylist != null) {
               		String currentPlaylistId = currentPlaylist.id;
               		// All four ids are passed to getStringArray below; each falls back to 0 when
               		// its extra is absent.
               		int filesResID = 
               			intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               		int titlesResID = 
               			intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               		int descriptionsResID = 
               			intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               		int trackTypesResID = 
               			intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               		String filename = intent.getStringExtra(EXTRA_FILENAME);
               		boolean save = false;
               		// Saving is considered only when the filename is not the empty string;
               		// savePlaylist later turns a null or empty name into ERROR_SAVING.
               		if (!("".equals(filename))) {
               			save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               		}

               		// A cancel seen before expansion starts ends the request at once, before any
               		// resources are read.
               		if (cancelled) {
               			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, currentPlaylist.id);
               			return;
               		} else if (currentPlaylist != null) {
               			Resources resources = getResources();
                   		if (resources != null) {
	                   		// Kept in the field so a cancel can reach it. It takes the current
	                   		// playlist's id and title, and the following lines copy the
	                   		// description, image URL, author and link onto it.
	                   		playlistExpander = 
	                   			new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
	                   		if (playlistExpander != null) {
	                        	String[] itemUrls = 
	                   				resources.getStringArray(filesResID);
	                        	String[] itemTitles =
	                   				resources.getStringArray(titlesResID);
	                        	String[] itemDescriptions = 
	                   				resources.getStringArray(descriptionsResID);
	                        	String[] itemTypes = 
	                   				resources.getStringArray(trackTypesResID);
	                        	playlistExpander.description = currentPlaylist.description;
	                        	playlistExpander.imageUrl = currentPlaylist.imageUrl;
	                        	playlistExpander.author = currentPlaylist.author;
	                        	playlistExpander.link = currentPlaylist.link;
	                        	// build() produces the replacement playlist under the same id and
	                        	// metadata as the current one.
	                        	playlist = playlistExpander.expand(itemUrls,	itemTitles, itemDescriptions, itemTypes).build();
	                   		}
                   		}
               		}
               		// Checked before the result, so a cancelled expansion is reported as
               		// CANCELLED_EXPANDING even if build returned a playlist.
               		if ((playlistExpander != null) && playlistExpander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, currentPlaylistId);
               		} else if (playlist != null) {
               			// The order is: EXPANDED, AudioService notified, current playlist replaced
               			// and broadcast, then the optional save. The file therefore holds the
               			// expanded playlist, and the status moves on to SAVED or ERROR_SAVING.
               			setStatus(PlaylistStatus.EXPANDED);
               			AudioService.onPlaylistExpanded(playlist);
	                    if (playlist != null) {
	                    	Intent broadcastIntent = new Intent();
	                	    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    	setCurrentPlaylist(playlist);
	                    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id); 
	                    	broadcastManager.sendBroadcast(broadcastIntent);
	                    }
               			if (save) {
               				savePlaylist(playlist, filename);
	                   	}
               		} else {
                    	// Reached when getResources returned null or expansion produced no
                    	// playlist.
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, currentPlaylistId);
               		}
               	} else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
               		broadcastError(null, null);
               	}
               	
            } else if (ACTION_SAVE.equals(action)) {
            	// Saves whatever getCurrentPlaylist holds; when nothing is set, savePlaylist
            	// reports ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = getCurrentPlaylist();
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            	
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while
     * onHandleIntent is still busy with an earlier request instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	if ((intent != null) 
    	    && ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
    		if (playlistLoader != null) {
    			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		if (playlistExpander != null) {
    			playlistExpander.cancel();
    		}
    		// After stopSelf, the CANCEL intent is still passed to super below and queued, and
    		// onHandleIntent does nothing with it.
    		stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
}
