/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the named private cache
 * file with AudioCacheMap.load, passes the new map to AudioCacheService.putCacheMap, and sends a
 * local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR. The file name and the
 * MERGE_AND_DELETE flag go back on the broadcast, so the receiver can tell which load finished and
 * what it asked for.
 */
package com.moe.anasheed;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a new AudioCacheMap and hands it to AudioCacheService.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.moe.anasheed.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.moe.anasheed.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService passes a null intent when the system restarts the service; there is
        // nothing to load then.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String event;
        try {
            // If load throws, putCacheMap is never called.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
            event = "LOADED";
        } catch (FileNotFoundException e) {
            event = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            event = "ERROR";
        }
        Intent result = new Intent("com.moe.anasheed.AudioCacheLoader.broadcast." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
