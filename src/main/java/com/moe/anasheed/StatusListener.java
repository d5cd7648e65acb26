/*
 * Notified with an item's key and its new cache status.
 */
package com.moe.anasheed;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.ItemStatus status);
}
