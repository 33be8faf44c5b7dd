/*
 * Plain holder for the state of one cache entry, with public fields that any caller can change.
 */
package com.pridania.ramadhan_playstore1;

/**
 * One cached URI: where its file is, whether the file holds the whole download, and how far its
 * download has come.
 */
public class CacheItem {
    public enum CacheItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * Empty strings rather than null, so a new item's name and path can be used without null
     * checks.
     */
    public String name = "";
    public String path = "";
    public boolean cached;
    /**
     * Every new item starts as `READY`.
     */
    public CacheItemStatus status = CacheItemStatus.READY;
    public int progress;

    /**
     * A new item each call, so a caller that changes it changes no other item.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
