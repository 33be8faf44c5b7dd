/*
 * Gets the item's file key together with its new `CacheItemStatus`, once for each change.
 */
package com.pridania.ramadhan_playstore1;

import com.pridania.ramadhan_playstore1.CacheItem.CacheItemStatus;

/**
 * Told of each change of a cache item's status.
 */
public interface StatusListener {
    void onStatusChanged(String file, CacheItemStatus status);
}
