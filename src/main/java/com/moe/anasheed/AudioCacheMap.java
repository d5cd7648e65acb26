/*
 * Keeps the cache's items in a LinkedHashMap in access order, so every get or put moves an entry
 * to the end and the front is the least recently used. Setters go through itemOf, which creates a
 * missing item with a path made from its key, while getItem returns a throwaway empty item
 * instead. Every touch of the map holds this object's lock; snapshot copies the values under that
 * lock, so save and merge can work without holding it. Status changes are reported to
 * statusListener and evictions to deleteCallback.
 */
package com.moe.anasheed;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache's items by key, least recently used first. Past maxItems the eldest item is dropped,
 * and its file deleted if it was downloaded. A cache file holds one CSV record an item: key, path,
 * downloaded.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDelete(String key, String path, boolean ok);
    }

    /**
     * With maxItems 0, any item put into it is evicted straight after, so it stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final String DIRECTORY_NAME = "AudioCache";

    public StatusListener statusListener;
    public DeleteCallback deleteCallback;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxItems, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each put. With maxItems 2, a third distinct key makes the size 3,
                // so the least recently used entry is dropped.
                if (size() <= maxItems) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                if (item.downloaded) {
                    // Runs inside the put, so under the map's lock. The callback is told whether
                    // File.delete succeeded.
                    boolean ok = new File(item.path).delete();
                    if (AudioCacheMap.this.deleteCallback != null) {
                        AudioCacheMap.this.deleteCallback.onDelete(item.key, item.path, ok);
                    }
                }
                return true;
            }
        };
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A fresh empty item with empty key and path, READY and not downloaded; writing to it
        // changes nothing in the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // For an unknown key the path is derived, not stored: a key whose last path segment is
        // song.mp3 gives <Music>/AudioCache/song.mp3.
        return item != null ? item.path : pathOf(key);
    }

    public String getKey(String key) {
        return getItem(key).key;
    }

    public CacheItem.ItemStatus getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized void setProgress(String key, int progress) {
        itemOf(key).progress = progress;
    }

    /**
     * Each half takes the lock on its own, so the status listener fires after the new progress is
     * already in place.
     */
    public void setProgressAndStatus(String key, int progress, CacheItem.ItemStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public void setStatus(String key, CacheItem.ItemStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = itemOf(key);
            changed = item.status != status;
            item.status = status;
        }
        StatusListener listener = statusListener;
        // The listener is called outside the lock, and only on a real change, so setting
        // DOWNLOADING twice reports it once.
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setFlag(String key, boolean downloaded) {
        itemOf(key).downloaded = downloaded;
    }

    public synchronized void setTempPath(String key, String tempPath) {
        itemOf(key).tempPath = tempPath;
    }

    public String generateTempPath(String key) {
        return FileDownloader.tempPathOf(getPath(key));
    }

    /**
     * A folder of the shared Music directory.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), DIRECTORY_NAME).getPath();
    }

    /**
     * Adds the other map's items that this one lacks.
     */
    public void merge(AudioCacheMap other) {
        // The other map's snapshot is taken under its own lock and this map's lock is taken per
        // item, so the two locks are never held together. Merged items are the same objects, now
        // held by both maps, and they can evict this map's eldest entries.
        for (CacheItem item : other.snapshot()) {
            synchronized (this) {
                if (!items.containsKey(item.key)) {
                    items.put(item.key, item);
                }
            }
        }
    }

    public void save(Context context, String filename) throws IOException {
        try (Writer out = new BufferedWriter(new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8"))) {
            // Only key, path and downloaded are written, so progress, status and tempPath are
            // lost. Records go least recently used first, so load rebuilds the same order.
            for (CacheItem item : snapshot()) {
                Csv.writeRecord(out, item.key, item.path, Boolean.toString(item.downloaded));
            }
        }
    }

    public static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
            for (List<String> record = Csv.readRecord(in); record != null; record = Csv.readRecord(in)) {
                // Every line must have exactly three fields; any other count aborts the whole
                // load.
                if (record.size() != 3) {
                    throw new IOException("Malformed cache record: " + record);
                }
                CacheItem item = map.itemOf(record.get(0));
                item.path = record.get(1);
                item.downloaded = Boolean.parseBoolean(record.get(2));
            }
        }
        return map;
    }

    private synchronized List<CacheItem> snapshot() {
        return new ArrayList<>(items.values());
    }

    private synchronized CacheItem itemOf(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key, pathOf(key));
            items.put(key, item);
        }
        return item;
    }

    private String pathOf(String key) {
        return new File(getDirectory(), Uri.parse(key).getLastPathSegment()).getPath();
    }
}
