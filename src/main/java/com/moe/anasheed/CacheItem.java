/*
 * The mutable state of one cache entry, with its key fixed and everything else written by
 * AudioCacheMap and its callers.
 */
package com.moe.anasheed;

/**
 * One file of the audio cache; its key is the URL it is downloaded from.
 */
public class CacheItem {
    public enum ItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String key;
    public String path;
    public String tempPath;
    public int progress;
    /**
     * A new item starts READY, not downloaded, with progress 0 and no tempPath.
     */
    public ItemStatus status = ItemStatus.READY;
    public boolean downloaded;

    public CacheItem(String key, String path) {
        this.key = key;
        this.path = path;
    }

    public static CacheItem empty() {
        // A new object on every call, with empty key and path, so changes made to one never reach
        // another.
        return new CacheItem("", "");
    }
}
