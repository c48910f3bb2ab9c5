/*
 * Mutable record of one cached file, holding its name, status, a retained flag and a progress
 * number. empty() returns one shared instance on every call, while copy() makes a separate object
 * with the same four values.
 */
package com.mivorio.dev902825.app1033807;

/**
 * One entry of an AudioCacheMap: the cached file's name in the cache directory, the entry's
 * status, whether the file is retained (kept as a download) and the stored play position in ms.
 */
public final class CacheItem {
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    /**
     * Empty string, not null, until a name is set.
     */
    String fileName = "";
    CacheStatus status = CacheStatus.NONE;
    boolean downloaded;
    int progress;

    public static CacheItem empty() {
        return EMPTY;
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.status = status;
        item.downloaded = downloaded;
        item.progress = progress;
        return item;
    }
}
