/*
 * Lets a player screen point the cache at its own file, queue or delete downloads, and read an
 * item's state.
 */
package com.pridania.ramadhan_playstore1;

/**
 * What the screens call on the bound AudioCacheService.
 */
public interface AudioCacheApi {
    void switchToFile(String cacheKey);

    boolean enqueueDownload(String fromUri);

    boolean deleteItem(String fromUri);

    CacheItem getCacheItem(String key);

    boolean isCached(String key);

    String getFilePath(String key);
}
