/*
 * Declares what a bound client may ask of the audio cache, with every item keyed by the URI it is
 * downloaded from. It also declares a listener that is told when an item's status changes.
 */
package com.velvavo.like;

import android.app.PendingIntent;

/**
 * The cache operations that a bound client can ask of the audio cache.
 */
public interface AudioCacheManager {
    interface StatusListener {
        /**
         * AudioCacheMap.setStatus passes the item's source URI as filename, while still holding
         * the map's lock.
         */
        void onStatusChanged(String filename, CacheItem.Status status);
    }

    String getCacheDirectory();

    boolean hasItem(String fromUri);

    CacheItem getItem(String fromUri);

    void setItemFlag(String fromUri, boolean flagged);

    void setItemSize(String fromUri, int size);

    void setItemStatusWithSize(String fromUri, int size, CacheItem.Status statusCode);

    void setItemStatus(String fromUri, CacheItem.Status statusCode);

    boolean isItemCached(String fromUri);

    String getItemPath(String fromUri);

    String getItemDownloadPath(String fromUri);

    boolean downloadItem(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteItem(String fromUri);
}
