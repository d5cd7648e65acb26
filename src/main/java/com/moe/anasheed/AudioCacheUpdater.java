/*
 * Sets a key as downloaded at a given path in one named cache file, then saves that file. It works
 * on the map AudioCacheService already holds under that name, or else reads the file into a new
 * map. The work runs in the foreground on the IntentService worker thread. The result goes out as
 * a local broadcast ending in SAVED or ERROR; on SAVED the path and the autoplay extras of the
 * request are passed on.
 */
package com.moe.anasheed;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Marks a download in a cache file other than the active one: the map that AudioCacheService
 * holds for it, else the one read from the file.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.moe.anasheed.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_PREFIX = "com.moe.anasheed.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes to the foreground first on every start, as AudioCacheSaver does.
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
        Intent result;
        try {
            // A held map is changed in place, so whoever holds it sees the new flag at once; a map
            // read from the file exists only for this save.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = AudioCacheMap.load(this, filename);
            }
            // setFlag comes first because itemOf adds the key if absent; only then does getItem
            // return the stored item, so the path assignment sticks.
            map.setFlag(key, true);
            map.getItem(key).path = path;
            map.save(this, filename);
            result = new Intent("com.moe.anasheed.AudioCacheUpdater.broadcast.SAVED");
            result.putExtra(EXTRA_PREFIX + "PATH", path);
            result.putExtra(EXTRA_PREFIX + "AUTOPLAY", intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
            // The cast picks the Parcelable overload of putExtra; a missing extra is passed on as
            // null.
            result.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT"));
        } catch (IOException e) {
            e.printStackTrace();
            // Covers a missing file too, since FileNotFoundException is an IOException; this
            // broadcast carries only KEY.
            result = new Intent("com.moe.anasheed.AudioCacheUpdater.broadcast.ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_PREFIX + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
