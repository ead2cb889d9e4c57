/*
 * A plain mutable record of one download. A new item has an empty path, size 0, is not downloaded
 * and is READY, which AudioCacheMap treats as nothing cached.
 */
package com.velvavo.like;

/**
 * One entry of an audio cache: where the file is, how big it is, whether it has been downloaded,
 * and the state of its download.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public int size;
    public boolean downloaded;
    public Status status = Status.READY;

    static CacheItem empty() {
        return new CacheItem();
    }
}
