/*
 * Runs an Android service that owns the active audio cache map and coordinates the background
 * workers around it. FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver read and
 * write named cache files, AudioCacheUpdater records a download in a cache file that is not
 * active, and FileDeleter removes files. Commands arrive as onStartCommand intents or as
 * AudioCacheApi calls on the bound instance. Workers answer by local broadcasts, which the four
 * inner receivers turn into cache updates and re-broadcast as AudioCache actions. Shared state
 * includes the active map, currentFilename, the static cacheMaps registry, the pending-download
 * set with its counter, and the change and save timestamps; onCreate must run first because it
 * creates broadcastManager and registers the receivers.
 */
package com.moe.anasheed;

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
 * Implements AudioCacheApi by delegating to the active map in cache. Every result from a worker
 * comes back through a receiver registered in onCreate, so all state changes below happen either
 * in an API call, in onStartCommand or in one of those receivers.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Assigned in onCreate and used for every registration and broadcast, so it is null until
     * onCreate has run.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Name of the cache file the active map belongs to; empty means no file selected yet. It is
     * the default target for SAVE_CACHE and LOAD_CACHE, and it is written into download and cancel
     * intents so that the receivers can tell whether a result belongs to the active map.
     */
    private String currentFilename = "";
    /**
     * File whose load is in progress; startLoader refuses to start the same name again. The loader
     * receiver clears it when the load ends for the current file, is cancelled or fails.
     */
    private String loadingFilename;
    /**
     * A load waiting to be started; it is cleared once its load starts, and each saver result
     * starts the load when it is non-empty.
     */
    private String queuedFilename = "";
    /**
     * File whose save is in progress. startSaver refuses a second save of the same name, and the
     * saver receiver acts only on results whose filename equals it.
     */
    private String savingFilename;
    /**
     * Wall-clock milliseconds of the last status change or completed load or merge;
     * hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Taken from savingStartTime when a matching SAVED arrives, never from the time SAVED itself
     * is received.
     */
    private long lastSaveTime;
    /**
     * When the save in progress started; its SAVED makes this lastSaveTime, so changes made while
     * it runs stay unsaved.
     */
    private long savingStartTime;
    /**
     * Clamped back to zero by the receivers whenever it drops to zero or below, so surplus end
     * broadcasts cannot leave it negative.
     */
    private int activeDownloads;

    /**
     * Keys handed to FileDownloader whose end has not been reported yet. The set is created lazily
     * and set back to null once emptied, so null means none; startDownload returns early for any
     * key in it.
     */
    private Set<String> pendingDownloads;
    /**
     * Optional extra observer; statusListener forwards each change to it after broadcasting, and
     * only when it is non-null.
     */
    private StatusListener listener;

    /**
     * Each receiver field is null while that receiver is unregistered; onCreate registers each one
     * only when its field is null, and onDestroy unregisters it and nulls the field.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Built once and reused, so progress updates change the same notification instead of creating
     * new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Process-wide registry of cache maps keyed by cache filename, shared by every instance of
     * this service. The saver intent carries only the filename, so startSaver registers the map
     * here first. The loader receiver and switchCache look maps up here by name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Reports a deletion that the map itself carried out: DELETED on success, otherwise an ERROR
     * broadcast whose message is the unable_to_delete_file string formatted with the path.
     */
    private AudioCacheMap.DeleteCallback mapDeleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String key, String path, boolean ok) {
            // ok is the deletion result; key and path are passed unchanged to the broadcast.
            if (ok) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorWithMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created at construction with capacity 1024, before onCreate runs; onCreate replaces it only
     * when it is null or the EMPTY instance.
     */
    private AudioCacheMap cache = new AudioCacheMap(1024, mapDeleteCallback);

    /**
     * Wired into each map that becomes active. Stamping lastChangeTime first makes every status
     * change count as unsaved for hasUnsavedChanges, before STATUS_CHANGE is broadcast and the
     * optional listener is told.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.ItemStatus newStatus) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, newStatus);
            if (listener != null) {
                listener.onStatusChanged(key, newStatus);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive this instance wrapped in a ServiceBinder, so they call the
        // AudioCacheApi methods directly instead of sending intents.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Sets up notifications, makes sure there is a usable active map, and registers the four
        // receivers.
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On Android O and later a notification needs a channel. The id audio_cache must match the
        // one passed to the builder in getNotificationBuilder; the channel is low importance,
        // hidden on the lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer normally has already created a map, so this only replaces a
        // missing map or the EMPTY instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), mapDeleteCallback);
        }
        // Status changes of the active map must reach statusListener, or lastChangeTime and
        // STATUS_CHANGE broadcasts stop updating.
        cache.statusListener = statusListener;
        // register to receive broadcasts
        if (downloaderReceiver == null) {
            // Downloader results: start, progress, completion, cancellation and error, all handled
            // in FileDownloaderReceiver.
            IntentFilter intentFilter = new IntentFilter("com.moe.anasheed.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.moe.anasheed.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.moe.anasheed.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.moe.anasheed.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.moe.anasheed.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.moe.anasheed.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.moe.anasheed.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.moe.anasheed.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // An empty name means no save in progress, so the first startSaver call for any
                // file is accepted.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.moe.anasheed.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.moe.anasheed.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.moe.anasheed.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.moe.anasheed.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // An empty name means no load in progress.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            // Results of AudioCacheUpdater, which records downloads in cache files that are not
            // active.
            IntentFilter intentFilter = new IntentFilter("com.moe.anasheed.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.moe.anasheed.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.moe.anasheed.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects a non-null intent with an action. START_NOT_STICKY at the end means the system
        // does not restart the service with a null intent after it is killed.
        String action = intent.getAction();
        if (action.equals("com.moe.anasheed.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.moe.anasheed.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.moe.anasheed.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFilename; when both are empty the
            // name stays empty and startSaver ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless lastChangeTime is later than
            // lastSaveTime.
            boolean onlyIfChanged = intent.getBooleanExtra("com.moe.anasheed.extra.ONLY_IF_CHANGED", false);
            if (onlyIfChanged && !hasUnsavedChanges()) {
                // skip this save
            } else {
                saveCache(filename);
            }
        } else if (action.equals("com.moe.anasheed.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.moe.anasheed.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Same fallback as for saving; startLoader also ignores an empty name and a file that
            // is already loading.
            startLoader(filename);
        } else if (action.equals("com.moe.anasheed.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.moe.anasheed.AudioCache.action.DOWNLOAD")) {
            // The download key is the source URI; the boolean returned by startDownload is
            // discarded here.
            String key = intent.getStringExtra("com.moe.anasheed.extra.FROM_URI");
            startDownload(
                    key,
                    intent.getBooleanExtra("com.moe.anasheed.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.moe.anasheed.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.moe.anasheed.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.moe.anasheed.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.moe.anasheed.extra.FROM_URI");
            // Deletes the cached file for the key; the boolean result is discarded.
            deleteCacheItem(key);
        }
        // if killed, don't restart
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after every
        // client has unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the cache is cleared, so no worker result can reach
        // the receivers after cache becomes null.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a final save of the active map to currentFilename when it has unsaved changes.
        // startSaver registers the map in cacheMaps, so the map stays reachable by name after the
        // field is cleared below.
        saveIfChanged();

        if (cache != null) {
            // Detaches the map from this service so that a map still held in cacheMaps no longer
            // calls back into the destroyed instance.
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;

        super.onDestroy();
    }

    static int getDefaultCacheSize() {
        // Same capacity as the field initializer of cache.
        return 1024;
    }

    private void startSaver(String filename, AudioCacheMap cache) {
        // Rejects an empty name, a null map and a file that is already saving. A save for a
        // different file is accepted while another runs; it replaces savingFilename, so only the
        // newest save's result is matched by the saver receiver.
        if (filename == null || filename.length() == 0 ||
                cache == null || filename.equals(savingFilename)) {
            // invalid filename or file already saving
            return;
        }
        // save cache to file
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // Registered before the saver starts, because the intent holds only the filename and the
        // map is found by that name.
        putCacheMap(filename, cache);
        intent.putExtra("com.moe.anasheed.extra.FILENAME", filename);
        savingFilename = filename;
        // Becomes lastSaveTime when this save's SAVED arrives.
        savingStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    final void startLoader(String filename) {
        // Starting a load for a different file while another is loading replaces loadingFilename,
        // so the earlier load's CANCELLED, FILE_NOT_FOUND or ERROR no longer matches.
        if (filename == null || filename.length() == 0 || filename.equals(loadingFilename)) {
            // invalid filename or file already loading
            return;
        }
        // The result arrives as an AudioCacheLoader broadcast; a LOADED for the file that is
        // current then goes through switchCache with saveActive true.
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.moe.anasheed.extra.FILENAME", filename);
        // load cache from file
        loadingFilename = filename;
        startService(intent);
        if (filename.equals(queuedFilename)) {
            // started loading, so reset queued filename
            queuedFilename = "";
        }
    }

    final boolean isPendingDownload(String key) {
        // Null-safe: false when the set was never created or was emptied back to null, and false
        // for a null key.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            // ArraySet keeps this small set compact; a duplicate key is stored once.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Example: a save starts at 1000 and a status changes at 1005; SAVED sets lastSaveTime to
     * 1000, and 1005 > 1000, so the change is still reported as unsaved.
     */
    private boolean hasUnsavedChanges() {
        // Strictly greater, so a change in the same millisecond as the save's start counts as saved.
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is shared, and callers set their content text on it before build, so each
        // notification shows only what the last caller set.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    private static String fileNameOf(String filePath) {
        // Returns the part after the last '/', or after the last '\' when there is no '/', else
        // the whole string. Examples: "a/b/c.mp3" gives "c.mp3", "x\\y.mp3" gives "y.mp3", "song"
        // stays "song", and null gives "".
        if (filePath == null) {
            return "";
        }
        int pathOffset = filePath.lastIndexOf('/');
        if (pathOffset < 0) {
            pathOffset = filePath.lastIndexOf('\\');
        }
        if (pathOffset >= 0) {
            return filePath.substring(pathOffset + 1);
        }
        return filePath;
    }

    private void saveIfChanged() {
        // Saves to currentFilename; when no file is selected the name is empty and startSaver does
        // nothing.
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    private void saveCache(String filename) {
        // Always starts the save for the given file, whether or not there are unsaved changes.
        startSaver(filename, cache);
    }

    public static void putCacheMap(String filename, AudioCacheMap map) {
        // An empty or null filename is ignored. A null map removes the entry, so callers can
        // unregister a name by passing null.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for an empty name, for an empty registry and for a name that has no map.
        return (filename != null && filename.length() > 0 && cacheMaps != null) ?
                cacheMaps.get(filename) :
                null;
    }

    private static void markNotFound(Context context, String filename) {
        // Persists the flag notfound_ plus the filename in the AudioCacheService preferences;
        // mergeAndDeleteCache reads it and from then on skips that file. apply writes the change
        // asynchronously.
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService",
                    MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    private boolean completeMergeAndDelete(String filename) {
        // Runs when a merge-and-delete load has finished. It takes the map registered under
        // filename, merges the active data into it, makes it the active map under currentFilename,
        // deletes the file, marks it not found and drops its registry entry. It returns false,
        // changing nothing, when the name is empty, is the current file, or has no registered map.
        if (filename == null || filename.length() == 0 || filename.equals(currentFilename)) {
            // invalid filename or Current file also should not be deleted
            return false;
        }
        AudioCacheMap otherCache = getCacheMap(filename);
        if (otherCache != null) {
            if (otherCache != null) {
                // merge current cache data into the loaded cache and make it current
                otherCache.deleteCallback = mapDeleteCallback;
                otherCache.statusListener = statusListener;
                // Merging a map into itself is skipped; the active data goes into the loaded map,
                // which then replaces it.
                if (otherCache != cache && cache != null) {
                    otherCache.merge(cache);
                }
                cache = otherCache;
                // Registers the merged map under the current file name so later saves and lookups
                // find it; with no current file the call is ignored.
                putCacheMap(currentFilename, cache);
            }
            // delete Cache file
            File file = getFileStreamPath(filename);
            String filePath = file.getAbsolutePath();
            if (file.exists()) {
                // Deletion runs asynchronously and its result is discarded; the file is marked not
                // found right away whether or not it existed, so it is never merged twice.
                FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteResultListener() {
                    @Override
                    public void onDeleteResult(boolean ok) {
                        // result is ignored
                    }
                });
                deleter.execute(filePath);
                markNotFound(this, filename);
            } else {
                markNotFound(this, filename);
            }
            if (filename != null && filename.length() > 0 && cacheMaps != null) {
                // Drops the registry entry for the deleted file; the merged map stays registered
                // under currentFilename.
                cacheMaps.remove(filename);
            }
            return true;
        }
        return false;
    }

    private void broadcastAlreadyInCache(String key, String path) {
        // Reports that startDownload found the file already on disk, with the key as FROM_URI and
        // the local path as TO_PATH.
        Intent intent = new Intent();
        intent.setAction("com.moe.anasheed.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.moe.anasheed.extra.FROM_URI", key);
        intent.putExtra("com.moe.anasheed.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String key, CacheItem.ItemStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.moe.anasheed.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name string, with the key in FILE.
        intent.putExtra("com.moe.anasheed.extra.STATUS", status.name());
        intent.putExtra("com.moe.anasheed.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.moe.anasheed.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.moe.anasheed.extra.FROM_URI", key);
        intent.putExtra("com.moe.anasheed.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE and no ERROR_MESSAGE extra; used for saver and loader
     * failures and for download errors that carry no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.moe.anasheed.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.moe.anasheed.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as broadcastError, with the key in FILE and a readable message.
     */
    final void broadcastErrorWithMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.moe.anasheed.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.moe.anasheed.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.moe.anasheed.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.moe.anasheed.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.moe.anasheed.extra.FROM_URI", key);
        intent.putExtra("com.moe.anasheed.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a load has been merged into the active cache or a merge-and-delete has completed.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.moe.anasheed.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.moe.anasheed.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a matching save or load is cancelled, carrying the file name.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.moe.anasheed.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.moe.anasheed.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /*
     · public implementations
     "·•·._.•¯`•·.·•·._.·•`~*^*~`•·.·•·._.·•´¯`•·.·•·.
     */
    @Override
    public final CacheItem getCacheItem(String key) {
        // Every getter falls back to an empty result once onDestroy has cleared cache:
        // CacheItem.empty(), false or an empty string.
        return cache != null ?
                cache.getItem(key) :
                CacheItem.empty();
    }

    @Override
    public final boolean containsItem(String key) {
        return cache != null ?
                cache.contains(key) :
                false;
    }

    @Override
    public final boolean isDownloaded(String key) {
        return cache != null ?
                cache.isDownloaded(key) :
                false;
    }

    @Override
    public final String getItemPath(String key) {
        return cache != null ?
                cache.getPath(key) :
                "";
    }

    @Override
    public final String getItemKey(String key) {
        return cache != null ?
                cache.getKey(key) :
                "";
    }

    @Override
    public final void setItemProgress(String key, int progress) {
        // Setters do nothing after onDestroy; while a map is active, a status change inside the
        // map reaches statusListener, which stamps lastChangeTime.
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    @Override
    public final void setItemProgressAndStatus(String key, int progress, CacheItem.ItemStatus status) {
        if (cache != null) {
            cache.setProgressAndStatus(key, progress, status);
        }
    }

    @Override
    public final void setItemStatus(String key, CacheItem.ItemStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    @Override
    public final void setItemFlag(String key, boolean isDownloaded) {
        if (cache != null) {
            cache.setFlag(key, isDownloaded);
        }
    }

    @Override
    public final String getCacheDirectory() {
        return cache != null ?
                cache.getDirectory() :
                "";
    }

    @Override
    public final boolean startDownload(String key, boolean shouldOverwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // A key already handed to the downloader counts as success without starting anything, so
        // repeated requests don't start parallel downloads.
        if (isPendingDownload(key)) {
            // already downloading this, skip
            return true;
        }
        // Returns false without changes for a null or empty key, for a missing map and when the
        // network check fails; it returns true when the download was already pending, the file was
        // already on disk, or the download was handed to the downloader.
        if (cache != null && key != null && key.length() > 0) {
            // An item flagged as downloaded whose file is gone from disk falls through and is
            // downloaded again.
            if (!shouldOverwrite && cache.isDownloaded(key)) {
                String path = cache.getPath(key);
                if ((new File(path)).exists()) {
                    // already downloaded, skip
                    cache.setStatus(key, CacheItem.ItemStatus.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }
            if (NetworkUtils.isNetworkAvailable()) {
                // QUEUED goes through statusListener, so it updates lastChangeTime and is
                // broadcast as STATUS_CHANGE.
                cache.setStatus(key, CacheItem.ItemStatus.QUEUED);
                (new File(cache.getDirectory())).mkdirs();
                // The temporary path is stored on the item, while TO_PATH below carries the final
                // path.
                String tempPath = cache.generateTempPath(key);
                cache.setTempPath(key, tempPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.moe.anasheed.extra.FROM_URI", key);
                intent.putExtra("com.moe.anasheed.extra.TO_PATH", cache.getPath(key));
                intent.putExtra("com.moe.anasheed.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.moe.anasheed.extra.AUTOPLAY", autoPlay);
                // Records which cache file was active at request time; when the result arrives
                // after a switch, the receiver sends it to AudioCacheUpdater for that file
                // instead.
                intent.putExtra("com.moe.anasheed.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.moe.anasheed.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra("com.moe.anasheed.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                intent.putExtra("com.moe.anasheed.extra.OVERWRITE", shouldOverwrite);
                // Responses typed text/html are listed as unacceptable, so an HTML page returned
                // in place of audio is not accepted as a download.
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.moe.anasheed.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                // foreground notification while downloading
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // activeDownloads goes up only for a download handed to FileDownloader. The
                // receivers count it down as downloads end and remove the foreground
                // notification when it reaches zero.
                showForegroundNotification(notification);
                startService(intent);
                // Added after the service has started; the DOWNLOADING receiver adds the key
                // again, which the set stores only once.
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean enqueueDownload(String key) {
        // Plain download: no overwrite, no autoplay and no autoplay intent.
        return startDownload(key, false, false, null);
    }

    @Override
    public final void cancelDownload(String key) {
        // Only QUEUED or DOWNLOADING items are cancelled; the status changes to CANCELLED only
        // when FileDownloader answers with its CANCELLED broadcast.
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.ItemStatus status = cache.getStatus(key);
            if (status == CacheItem.ItemStatus.QUEUED || status == CacheItem.ItemStatus.DOWNLOADING) {
                Intent intent = new Intent("com.moe.anasheed.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.moe.anasheed.extra.FROM_URI", key);
                intent.putExtra("com.moe.anasheed.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.moe.anasheed.extra.AUDIO_CACHE_FILENAME", currentFilename);
                // ask the FileDownloader service to cancel
                startService(intent);
            }
        }
    }

    @Override
    public final boolean deleteCacheItem(String key) {
        // Acts only when the key is non-empty, the network check passes and the item is flagged
        // downloaded; otherwise it returns false.
        if (cache != null && key != null && key.length() > 0 && NetworkUtils.isNetworkAvailable()
                && cache.isDownloaded(key)) {
            String path = cache.getPath(key);
            if (path != null && path.length() > 0) {
                // check if file exists
                if ((new File(path)).exists()) {
                    // The callback runs later; only then are the flag and status reset, in the map
                    // that held the item, and DELETED or an error broadcast.
                    AudioCacheMap deletingFrom = cache;
                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteResultListener() {
                        @Override
                        public void onDeleteResult(boolean ok) {
                            if (ok) {
                                deletingFrom.setFlag(key, false);
                                deletingFrom.setStatus(key, CacheItem.ItemStatus.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorWithMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleter.execute(path);
                } else {
                    // The file is already gone, so flag and status are reset at once without a
                    // DELETED broadcast, though the status change still sends STATUS_CHANGE.
                    cache.setFlag(key, false);
                    cache.setStatus(key, CacheItem.ItemStatus.READY);
                }
            }
            // True means the deletion was started or the item was reset, not that a file has been
            // removed; an empty path also returns true and changes nothing.
            return true;
        }
        return false;
    }

    @Override
    public final void mergeAndDeleteCache(String filename) {
        // filename must be non-null. Files marked not found by markNotFound are skipped, and so is
        // the active file.
        if (filename.length() > 0) {
            boolean skip = false;
            if (filename.length() > 0) {
                SharedPreferences sp = getSharedPreferences("AudioCacheService",
                        MODE_PRIVATE);
                if (sp != null) {
                    skip = sp.getBoolean("notfound_" + filename, false);
                }
            }
            if (!skip && !filename.equals(currentFilename)) {
                // do not merge and delete the active cache
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.moe.anasheed.extra.FILENAME", filename);
                intent.putExtra("com.moe.anasheed.extra.MERGE_AND_DELETE", true);
                // load cache and then merge it with the current cache
                startService(intent);
            }
        }
    }

    @Override
    public final void selectCache(String filename) {
        // filename must be non-null; an empty name does nothing. Reselecting the current file
        // returns at once.
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    // already selected
                    return;
                }
                // With no file selected yet, the data gathered so far is kept and becomes the new
                // file's data.
                if (currentFilename == null || currentFilename.length() <= 0) {
                    // no file selected yet: keep the current cache data
                    switchCache(filename, true);
                    return;
                }
                // save active cache to its file first
                putCacheMap(currentFilename, cache);
                saveCache(currentFilename);
            }
            // prepare to load selected preset
            switchCache(filename, false);
        }
    }

    /**
     * Makes filename the active cache. A map already in cacheMaps is reused, with the active data
     * merged into it when saveActive is true. Without one, the active map when saveActive is true,
     * else a fresh empty map, is registered under filename and its load is started.
     * currentFilename is updated last in both paths.
     */
    private void switchCache(String filename, boolean saveActive) {
        // The registry decides the path: with no map registered under filename a load is needed,
        // with one the existing map is reused.
        AudioCacheMap lookupCache = getCacheMap(filename);
        if (lookupCache == null) {
            // When saveActive is false the old map is left behind; selectCache has already
            // registered it under the old name.
            cache = saveActive && cache != null ? cache : new AudioCacheMap(getDefaultCacheSize(), mapDeleteCallback);
            cache.statusListener = statusListener;
            // start loading of new preset
            putCacheMap(filename, cache);
            // The loader starts before currentFilename changes, but LOADED arrives later, when
            // filename is current. The receiver then calls this method with saveActive true and
            // merges the active data into whatever map is registered under that name, unless it is
            // the active map itself.
            startLoader(filename);
        } else {
            lookupCache.deleteCallback = mapDeleteCallback;
            lookupCache.statusListener = statusListener;
            if (saveActive && cache != null && lookupCache != cache) {
                lookupCache.merge(cache);
            }
            cache = lookupCache;
        }
        // Set last, so the lookups and comparisons above still see the previous file name.
        currentFilename = filename;
    }

    private void showForegroundNotification(Notification notification) {
        // Each call posts under the same id that PROGRESS updates use with notify, so those
        // updates change this foreground notification.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /*
     · Broadcast Receivers
     "·•·._.•¯`•·.·•·._.·•`~*^*~`•·.·•·._.·•´¯`•·.·•·.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean isCurrentFile = false;
            String filename = intent.getStringExtra("com.moe.anasheed.extra.AUDIO_CACHE_FILENAME");
            if (filename != null && filename.equals(currentFilename)) {
                isCurrentFile = true;
            }
            if ("com.moe.anasheed.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // downloading started
                String key = intent.getStringExtra("com.moe.anasheed.extra.FROM_URI");
                // Marks the item as DOWNLOADING, records it as pending, and re-broadcasts the
                // start with the source and target path.
                if (key != null && key.length() > 0 &&
                        (isCurrentFile || cache.contains(key))) {
                    String path = intent.getStringExtra("com.moe.anasheed.extra.TO_PATH");
                    cache.setStatus(key, CacheItem.ItemStatus.DOWNLOADING);
                    addPendingDownload(key);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.moe.anasheed.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.moe.anasheed.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.moe.anasheed.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.moe.anasheed.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // downloading complete
                String key = intent.getStringExtra("com.moe.anasheed.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cache.contains(key)) {
                        String path = intent.getStringExtra("com.moe.anasheed.extra.TO_PATH");
                        // Flags the item downloaded and sets DOWNLOADED before the autoplay intent
                        // fires, so whatever it starts finds the item ready.
                        cache.setFlag(key, true);
                        cache.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.moe.anasheed.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.moe.anasheed.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // intent no longer valid, ignore
                                }
                            }
                        }
                        // Worked out before the key is removed; only pending or current-file
                        // downloads decrease the counter, since only those were counted when
                        // started.
                        boolean pending = isCurrentFile || isPendingDownload(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (pending) {
                            activeDownloads--;
                            // Once the last counted download ends, unsaved changes are saved and
                            // the foreground notification is removed, in that order.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result for another cache file is handed to AudioCacheUpdater to record in
                    // that file. All original extras are copied, so the autoplay settings reach
                    // the updater's SAVED broadcast, and the file, key and path are set
                    // explicitly.
                    if (!isCurrentFile) {
                        // set downloaded in a different cache file
                        String path = intent.getStringExtra("com.moe.anasheed.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                                key != null && !key.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent(
                                    "com.moe.anasheed.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.moe.anasheed.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.moe.anasheed.extra.KEY", key);
                            updaterIntent.putExtra("com.moe.anasheed.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.moe.anasheed.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // downloading progress
                String key = intent.getStringExtra("com.moe.anasheed.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentFile || cache.contains(key))) {
                    // The byte counts are narrowed to int for setProgress; the file name from the
                    // target path becomes the notification text.
                    long progress = intent.getLongExtra("com.moe.anasheed.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.moe.anasheed.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.moe.anasheed.extra.TO_PATH");
                    String fileName = path != null ? fileNameOf(path) : "";
                    // update foreground notification
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Posting under the foreground id replaces the notification shown by
                    // startForeground instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.moe.anasheed.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // downloading cancelled
                String key = intent.getStringExtra("com.moe.anasheed.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentFile || cache.contains(key))) {
                    // Sets the status to CANCELLED and then does the same pending and counter
                    // bookkeeping as a completed download, without a download broadcast.
                    cache.setStatus(key, CacheItem.ItemStatus.CANCELLED);
                    if (isCurrentFile || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.moe.anasheed.FileDownloader.broadcast.ERROR".equals(action)) {
                // downloading error
                String key = intent.getStringExtra("com.moe.anasheed.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentFile || cache.contains(key))) {
                    // Sets the status to ERROR and forwards the downloader's message when it has
                    // one, else a generic error; the counter bookkeeping is the same as for
                    // cancellation.
                    cache.setStatus(key, CacheItem.ItemStatus.ERROR);
                    String message = intent.getStringExtra("com.moe.anasheed.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        broadcastErrorWithMessage(key, message);
                    } else {
                        broadcastError();
                    }
                    if (isCurrentFile || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheSaver, acting only on the file named in savingFilename. Every
     * outcome clears savingFilename and starts the queued load when there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.moe.anasheed.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // done saving
                String filename = intent.getStringExtra("com.moe.anasheed.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // saved file matches the file being saved
                    lastSaveTime = savingStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.moe.anasheed.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.moe.anasheed.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.moe.anasheed.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // saving cancelled
                String filename = intent.getStringExtra("com.moe.anasheed.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.moe.anasheed.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // error occured
                String filename = intent.getStringExtra("com.moe.anasheed.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheLoader. Merge-and-delete loads are told apart by their
     * MERGE_AND_DELETE extra and never touch loadingFilename, because they never set it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.moe.anasheed.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // done loading
                String filename = intent.getStringExtra("com.moe.anasheed.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.moe.anasheed.extra.MERGE_AND_DELETE", false)) {
                        // Stamping lastChangeTime makes the merged data count as unsaved, so the
                        // next saveIfChanged writes it out.
                        if (completeMergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // loaded file matches current file: merge it into the active cache
                        switchCache(filename, true);
                        if (filename.equals(queuedFilename)) {
                            // started loading, so reset queued filename
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.moe.anasheed.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // loading cancelled
                String filename = intent.getStringExtra("com.moe.anasheed.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.moe.anasheed.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // file not found
                String filename = intent.getStringExtra("com.moe.anasheed.extra.FILENAME");
                if (intent.getBooleanExtra("com.moe.anasheed.extra.MERGE_AND_DELETE", false)) {
                    // A missing merge source is marked so that later mergeAndDeleteCache calls
                    // skip it without reloading.
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.moe.anasheed.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // error occured
                String filename = intent.getStringExtra("com.moe.anasheed.extra.FILENAME");
                if (!intent.getBooleanExtra("com.moe.anasheed.extra.MERGE_AND_DELETE", false) &&
                        filename != null && filename.equals(loadingFilename)) {
                    // skip messages regarding merging of cache files
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that were recorded in a cache file other
     * than the active one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.moe.anasheed.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // done saving
                String key = intent.getStringExtra("com.moe.anasheed.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.moe.anasheed.extra.PATH");
                    // The autoplay extras were copied from the original download broadcast, so
                    // playback starts only after the other file has been updated.
                    if (intent.getBooleanExtra("com.moe.anasheed.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.moe.anasheed.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // intent no longer valid, ignore
                            }
                        }
                    }
                    // DOWNLOADED is broadcast either way; only a pending key also releases its
                    // slot in the counter and may end the foreground notification.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.moe.anasheed.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // updating cancelled
                String key = intent.getStringExtra("com.moe.anasheed.extra.KEY");
                // Cancellation and errors release the pending slot and the counter only; nothing
                // is broadcast for them.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.moe.anasheed.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // error occured
                String key = intent.getStringExtra("com.moe.anasheed.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
