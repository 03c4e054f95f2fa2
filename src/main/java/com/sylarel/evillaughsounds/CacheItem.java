package com.sylarel.evillaughsounds;

/**
 * One entry of the audio cache: whether its file is on storage, its status, where its file is and
 * the position its playback reached.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /** True once the file has been downloaded to filePath; cleared when it is deleted or gone. */
    boolean cached;
    CacheStatus status = CacheStatus.NONE;
    /** Empty until the cache gives the item a path. */
    String filePath = "";
    int position;

    /** A fresh item each time, so a caller changing it changes no other. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
