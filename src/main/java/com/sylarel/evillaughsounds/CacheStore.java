package com.sylarel.evillaughsounds;

/**
 * The store of cached audio items, keyed by URI. AudioCacheMap holds the items; AudioCacheService
 * implements it by delegating to its map.
 */
public interface CacheStore {
    /** Told of every status change of an item. */
    interface CacheListener {
        void onStatusChanged(String uri, CacheItem.CacheStatus status);
    }

    void setListener(CacheListener listener);

    /** The position where the item's playback stands. */
    void setItemPosition(String uri, int position);

    /** Sets the position and the status of the item at atUri in one step. */
    void setItemStatusAt(String atUri, int toPosition, CacheItem.CacheStatus status);

    void setStatus(String uri, CacheItem.CacheStatus status);

    void setFilePath(String uri, String path);

    /** Whether the item's file is on storage. */
    void setItemCached(String uri, boolean cached);

    boolean contains(String uri);

    boolean isCached(String uri);

    CacheItem.CacheStatus getStatus(String uri);

    String getFilePath(String uri);

    String createPath(String uri);

    String getTempPath(String uri);

    String getCacheDirectory();

    CacheItem getItem(String uri);
}
