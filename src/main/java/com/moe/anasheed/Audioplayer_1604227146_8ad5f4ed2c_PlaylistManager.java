/*
 * Runs playlist loading, expanding and saving as queued jobs, one intent at a time on the
 * IntentService worker thread, while cancel requests are acted on at once from onStartCommand on
 * the main thread; that split is why the status, loader, expander and cancelled fields are
 * volatile. Each step records its PlaylistStatus both in the status field and in private
 * SharedPreferences, so the static status checks can read it from other components through any
 * ContextWrapper. Results go out as local broadcasts. A successful load or expand replaces the
 * static currentPlaylist, which a later save writes out, and AudioService is told of the new
 * playlist before the broadcast. An expand needs a playlist already in currentPlaylist, from an
 * earlier load or from setCurrentPlaylist.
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

public class Audioplayer_1604227146_8ad5f4ed2c_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.moe.anasheed.Audioplayer_1604227146_8ad5f4ed2c.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX+".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX+".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX+".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX+".action.CANCEL";

    private static final String EXTRA_FILENAME = "com.moe.anasheed.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = 
        "com.moe.anasheed.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = 
        "com.moe.anasheed.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = 
        "com.moe.anasheed.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
        "com.moe.anasheed.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
        "com.moe.anasheed.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = 
        "com.moe.anasheed.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = 
        "com.moe.anasheed.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
        "com.moe.anasheed.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The status is stored under the single key STATUS in this prefs file, as the name of an enum
     * constant.
     */
    private static final String PREFS_NAME = "com.moe.anasheed.Audioplayer_1604227146_8ad5f4ed2c.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Broadcast actions are built on the action prefix, and every broadcast also carries
     * CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PREFIX = 
        ACTION_PREFIX+".broadcast";
    private static final String BROADCAST_PLAYLIST_LOADED = 
        BROADCAST_PREFIX+".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
        BROADCAST_PREFIX+".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = 
        BROADCAST_PREFIX+".PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = 
        BROADCAST_PREFIX+".ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = 
        BROADCAST_PREFIX+".PLAYLIST_EXPANDED";

    /**
     * Set in onCreate, which runs before any intent is handled, so the handlers use it without a
     * null check.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Written only through setStatus on the worker thread; read by broadcastError, by the
     * NOT_LOADED broadcast and by onDestroy on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever loader was created last, by a load or by a save, so cancel and onDestroy act
     * on that one.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel intent and never cleared on this instance, so a later queued LOAD or EXPAND
     * handled by the same instance ends in its cancelled branch.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance; it changes only on a successful load or
     * expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1604227146_8ad5f4ed2c_PlaylistManager() {
        super("Audioplayer_1604227146_8ad5f4ed2c_PlaylistManager");
    }

    /**
     * With the trailing dot, getActionPrefix() + "action.LOAD" equals ACTION_LOAD.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, not the field, so they work without a running
     * instance; after a job ends the value stays at its last outcome, e.g. EXPANDED, until the
     * next job sets it.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist value) {
        Audioplayer_1604227146_8ad5f4ed2c_PlaylistManager.currentPlaylist = value;
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so the file is read however old
     * it is; an intent without this extra gets one day instead.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
            Intent i = new Intent(ctx, Audioplayer_1604227146_8ad5f4ed2c_PlaylistManager.class);
            i.setAction(ACTION_LOAD);
            i.putExtra(EXTRA_FILENAME,filename);
            i.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
            return i;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * This runs on the main thread even while onHandleIntent is busy, so a cancel takes effect
     * during the running job instead of waiting in the queue.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // The loader is cancelled by setting its state directly, the expander through
                    // cancel().
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels any pending or running loader or
                // expander again.
                stopSelf();
            }
        }
        // Every intent, cancel included, is still handed on to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish.
        if (status != PlaylistStatus.SAVING) {
            if(playlistLoader != null) {
                if(playlistLoader.isPending()
                        || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if(playlistExpander != null) {
            if (playlistExpander.isPending() || 
                    playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is LOADING before the filename is checked, so a bad name reports a change
                // from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING); 
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long max_age_millisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 
                        DateUtils.DAY_IN_MILLIS /* 1 day */);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename,max_age_millisecs);
                } else {
                    // Null and empty names both end here; the error broadcast carries the filename
                    // extra only when it is non-null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                    return;
                }
                // Any of three cancel signals wins over the outcome, even if a playlist was read:
                // the cancelled flag, the loader's state, or an expander left from an earlier
                // EXPAND on this instance.
                if (!cancelled
                        && (playlistLoader == null || !playlistLoader.isCancelled())
                        && (playlistExpander == null || !playlistExpander.isCancelled())) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast is sent, so a receiver
                        // calling getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(
                            EXTRA_FILENAME,
                            filename);
                        broadcastIntent.putExtra(
                            EXTRA_PLAYLIST_ID,
                            currentPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        // Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS,
                                status.name());
                        broadcastIntent.putExtra(
                            EXTRA_FILENAME,
                            filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // On cancel neither LOADED nor NOT_LOADED is sent; the error broadcast carries
                    // CANCELLED_LOADING.
                    setStatus(PlaylistStatus.CANCELLED_LOADING); 
                    broadcastError(filename,null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING); 
                Playlist playlist = null;
                // The old playlist is captured once, so its id is what every error broadcast for
                // this expand reports.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                    return;
                }
                String oldPlaylistId = oldPlaylist.id;
                // Callers must supply all four ids; the default 0 is not a valid resource id, and
                // getStringArray throws Resources.NotFoundException for it.
                final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                final String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty-string filename turns the save off here; a null filename still
                // passes and is then rejected by savePlaylist with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(saveToFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,oldPlaylistId);
                    return;
                } else if (oldPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander starts from the old playlist's id and title and copies its
                        // description, category, author and source before expand and build make
                        // the new playlist from the four arrays.
                        playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                        if (playlistExpander != null) {
                            String[] playlistFiles = res.getStringArray(files_res_id);
                            String[] playlistTitles = res.getStringArray(titles_res_id);
                            String[] playlistDescriptions = res.getStringArray(descriptions_res_id);
                            String[] playlistTrackTypes = res.getStringArray(track_types_res_id);
                            Playlist.PlaylistExpander expander = playlistExpander;
                            expander.description = oldPlaylist.description;
                            expander.category = oldPlaylist.category;
                            expander.author = oldPlaylist.author;
                            expander.source = oldPlaylist.source;
                            playlist = expander
                                .expand(playlistFiles,
                                        playlistTitles,
                                        playlistDescriptions,
                                        playlistTrackTypes)
                                .build();
                        }
                    }
                }
                // Checked before the result, so a cancel arriving while expand runs reports
                // CANCELLED_EXPANDING even if a playlist was built.
                if (playlistExpander != null
                        && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,oldPlaylistId);
                } else
                if (playlist != null) {
                    // Status becomes EXPANDED and AudioService is told before the broadcast; if a
                    // save follows, the status then moves on to SAVING and then SAVED or
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(
                            EXTRA_PLAYLIST_ID,
                            currentPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(playlist,saveToFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING); 
                    broadcastError(null,oldPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this point; a null playlist or filename
                // is reported by savePlaylist as ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the playlist read from the file when it opens without cancel or failure and passes
     * the age test; other paths return null with status STALE, NOT_FOUND or ERROR_LOADING, except
     * a cancel during open, which returns null and leaves status at LOADING.
     */
    private Playlist loadPlaylist(String filename, 
            long max_age_millisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before open, so time spent opening does not count toward the
                // age.
                final long current_time = System.currentTimeMillis();
                playlistLoader.open(this,filename);
                if (!playlistLoader.isCancelled()
                        && !playlistLoader.hasFailed()) {
                    long timestamp = playlistLoader.timestamp;
                    long age = current_time - timestamp;
                    // With the one-day default of 86,400,000 ms, a file stamped two days ago has
                    // age 172,800,000 and is STALE; a timestamp in the future gives a negative age
                    // and is STALE as well.
                    if (max_age_millisecs > 0
                            && (age < 0 || age > max_age_millisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // FRESH is set and AudioService told before onHandleIntent's cancel check, so
                    // a cancel landing after this point still leaves AudioService with the loaded
                    // playlist while the broadcast reports CANCELLED_LOADING.
                    playlist = playlistLoader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return playlist;
    }

    /**
     * Replaces playlistLoader with one wrapping the playlist, so a cancel during the write sets
     * this loader's state.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
            return;
        }
        // SAVING is set again here because the expand path arrives with status EXPANDED.
        setStatus(PlaylistStatus.SAVING); 
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.write(this,filename);
            setStatus(PlaylistStatus.SAVED); 
            // The saved broadcast carries only the filename, not the playlist id.
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
            return;
        }
    }

    /**
     * The field and the preference are updated together; broadcastError reads the field, so every
     * caller sets the status before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREFS_STATUS,status);
    }

    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, 
                Context.MODE_PRIVATE);
        if (prefs != null
                && prefs.contains(PREFS_STATUS)) {
            String statusName = prefs.getString(PREFS_STATUS,status.name());
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name; with no key stored the result is UNKNOWN.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    private void writeStatus(String key,
            PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key,status.name());
                // commit writes synchronously, so readStatus elsewhere sees the new value as soon
                // as this returns.
                editor.commit();
            }
        }
    }

    /**
     * The status extra is always present; filename and playlist id are added only when non-null,
     * so receivers must allow either to be missing.
     */
    private void broadcastError(String filename, 
            String oldPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS,status.name());
        if (filename != null) {
            broadcastIntent.putExtra(
                EXTRA_FILENAME,
                filename);
        }
        if (oldPlaylistId != null) {
            broadcastIntent.putExtra(
                EXTRA_PLAYLIST_ID,
                oldPlaylistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
            EXTRA_FILENAME,
            filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
