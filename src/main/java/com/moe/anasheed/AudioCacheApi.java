/*
 * Declares the calls a client of the cache service can make: read an item's state by key, set its
 * progress, status and downloaded flag, start, queue or cancel its download, delete it, and switch
 * to, merge or delete a whole cache file by name.
 */
package com.moe.anasheed;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService can call.
 */
public interface AudioCacheApi {
    CacheItem getCacheItem(String key);

    boolean containsItem(String key);

    boolean isDownloaded(String key);

    String getItemPath(String key);

    String getItemKey(String key);

    void setItemProgress(String key, int progress);

    void setItemProgressAndStatus(String key, int progress, CacheItem.ItemStatus status);

    void setItemStatus(String key, CacheItem.ItemStatus status);

    void setItemFlag(String key, boolean isDownloaded);

    String getCacheDirectory();

    boolean startDownload(String key, boolean shouldOverwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    boolean enqueueDownload(String key);

    void cancelDownload(String key);

    boolean deleteCacheItem(String key);

    void mergeAndDeleteCache(String filename);

    void selectCache(String filename);
}
