/*
 * Runs one save at a time on the IntentService worker thread. Each start first puts the service in
 * the foreground with the shared cache notification. The worker then asks AudioCacheService for
 * the map held under FILENAME, writes it to the private file of that name, and sends a local
 * broadcast ending in SAVED or ERROR that carries the file name.
 */
package com.moe.anasheed;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService holds for FILENAME to that file. It is started with
 * startForegroundService, so it goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.moe.anasheed.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Shared with AudioCacheUpdater. A service begun with startForegroundService must call
     * startForeground shortly after, so both call this on every start, before any work.
     */
    static void startForeground(Service service) {
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setOngoing(true)
                        .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before super queues the intent, so it happens even while the
        // worker is busy with an earlier save.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR is the default, so a missing map and a failed write report the same way.
        String event = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                event = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent("com.moe.anasheed.AudioCacheSaver.broadcast." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
